/*
 * Reads and writes single values in one private SharedPreferences file, and stores a UserQuery
 * there as Gson JSON under a fixed key. Every call looks the file up again. Writes use apply,
 * which updates the in-memory values at once and saves to disk asynchronously.
 */
package com.talvovo.myapplication.utils

import android.content.Context

import com.google.gson.Gson
import com.talvovo.myapplication.models.UserQuery

class PreferenceHelper constructor(private val context: Context) {

    private val gson = Gson()

    fun getStringOrEmpty(key: String): String {
        val sharedPref = context.getSharedPreferences(
            FILE_KEY,
            Context.MODE_PRIVATE
        )
        // A missing key gives an empty string. The elvis covers the nullable return type of
        // getString.
        return sharedPref.getString(key, "") ?: ""
    }

    fun saveString(key: String, value: String) {
        with(
            context.getSharedPreferences(
                FILE_KEY,
                Context.MODE_PRIVATE
            ).edit()
        ) {
            this.putString(key, value)
            this.apply()
        }
    }

    fun saveBoolean(key: String, value: Boolean) {
        with(
            context.getSharedPreferences(
                FILE_KEY,
                Context.MODE_PRIVATE
            ).edit()
        ) {
            this.putBoolean(key, value)
            this.apply()
        }
    }

    fun getBoolean(key: String): Boolean {
        val sharedPref = context.getSharedPreferences(
            FILE_KEY,
            Context.MODE_PRIVATE
        )
        // A missing key reads as false.
        return sharedPref.getBoolean(key, false)
    }

    fun saveUserQuery(query: UserQuery) {
        with(
            context.getSharedPreferences(
                FILE_KEY,
                Context.MODE_PRIVATE
            ).edit()
        ) {
            // The whole query is replaced on each save, so the latest save wins.
            this.putString(USER_QUERY_KEY, gson.toJson(query))
            apply()
        }
    }

    fun getUserQuery(): UserQuery {
        val sharedPref = context.getSharedPreferences(
            FILE_KEY,
            Context.MODE_PRIVATE
        )
        // With no saved query the stored string is empty, and Gson parses that to null, so a
        // default UserQuery is returned instead.
        return gson.fromJson(sharedPref.getString(USER_QUERY_KEY, ""), UserQuery::class.java)
            ?: UserQuery()
    }

    companion object {
        const val FILE_KEY = "com.talvovo.myapplication_PREFERENCE"
        const val USER_QUERY_KEY = "USER_QUERY_KEY"
    }
}
