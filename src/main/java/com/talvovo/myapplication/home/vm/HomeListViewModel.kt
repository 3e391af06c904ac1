/*
 * Drives the home user list by asking HomeListRepository for queries and publishing users through
 * usersLiveData. requestAllUsers loads the whole collection and posts it as is. handleUserResponse
 * keeps only users who share a country code with the current user and are not that user, and adds
 * them to filteredUsers. findSimilarUsers clears filteredUsers before each new search. Firestore
 * errors go to onError, and the device's last known location is passed to a caller's callback.
 */
package com.talvovo.myapplication.home.vm

import android.location.Location
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.talvovo.myapplication.home.repository.HomeListRepository
import com.talvovo.myapplication.models.UserPreference
import com.talvovo.myapplication.models.UserQuery
import com.talvovo.myapplication.parents.ParentViewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class HomeListViewModel(
    val handle: SavedStateHandle,
    val repo: HomeListRepository,
    val locationProvider: FusedLocationProviderClient, val firebaseAnalytics: FirebaseAnalytics
) : ParentViewModel() {


    /**
     * Receives either the full collection or the accumulated filtered list, depending on which
     * path posted last.
     */
    val usersLiveData = MutableLiveData<List<UserPreference>>()
    /**
     * Grows across responses until findSimilarUsers clears it; each response replaces it with a
     * new deduplicated list.
     */
    var filteredUsers: MutableList<UserPreference> = mutableListOf()


    fun requestAllUsers() {
        viewModelScope.launch {
            try {
                // await suspends until the Task finishes and rethrows its failure, which the catch
                // below handles for Firestore errors.
                val querySnapshot = repo.getAllUserListAsync().await() // await the Task
                val users = querySnapshot.toObjects(UserPreference::class.java)
                usersLiveData.postValue(users)
            } catch (e: FirebaseFirestoreException) {
                onError(e)
            }
        }
    }

    fun findSimilarUsers(preference: UserPreference): Query? {
        // Cleared first so results from an earlier search are not merged into the new one.
        filteredUsers.clear()

        // Returns null when the preference has neither localities nor sublocalities.
        return repo.findSimilarUsersBySubLocalities(
            preference.locationLocalities,
            preference.locationSubLocalities
        )

    }

    fun findAllUsers(user: UserPreference, savedQuery: UserQuery?): Query {
        return repo.findAllUsers(user, savedQuery)
    }


    fun findUsersByLocalities(
        preference: UserPreference,
        locality: String?,
        sublocality: String?,
        savedQuery: UserQuery?
    ): Query? {

        return repo.findSimilarUsersBySubLocality(
            locality, sublocality,
            savedQuery
        )

    }

    fun getUserLocation(callback: (Location?) -> Unit) {
        viewModelScope.launch {
            val task = locationProvider.lastLocation
            // A failed lookup counts as no location.
            val location = try { task.await() } catch (e: Exception) { if (e is CancellationException) throw e else null }

            // The callback can receive null even on success, since lastLocation may have no cached
            // fix.
            callback(location)
        }
    }


    private fun handleUserResponse(
        currentUser: UserPreference,
        result: QuerySnapshot?,
        ex: FirebaseFirestoreException?
    ) {
        // On error, filteredUsers and usersLiveData are left unchanged.
        if (ex != null) {
            onError(ex)
            return
        }

        // Example: the current user has ["FR"], and the result holds A ["FR","BE"], B ["DE"] and
        // the current user; only A remains. A duplicate id keeps its first document.
        val users = result?.toObjects(UserPreference::class.java)?.distinctBy { it.id }
            ?.filter { user ->
                currentUser.locationCountriesCodes.any { countryCode ->
                    user.locationCountriesCodes.contains(
                        countryCode
                    )
                }
            }
            ?.filter { user -> user.id != currentUser.id }

        filteredUsers.addAll(users as List<UserPreference>)
        // Deduplicates across batches, so a user returned by two responses appears once, at their
        // first position.
        filteredUsers = filteredUsers.distinctBy { it.id }.toMutableList()

        // Posts the whole accumulated list, not just this batch.
        usersLiveData.postValue(filteredUsers)
    }
}
