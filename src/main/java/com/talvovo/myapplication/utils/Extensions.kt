/*
 * Helpers for RecyclerView snapping, dp/px conversion and writing maps to a Parcel. Each write
 * function emits the map size and then its key/value pairs. The matching build function reads that
 * same layout back, so each pair must be used together and in the same position in the parcel.
 */
package com.talvovo.myapplication.utils

import android.os.Parcel

import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

import com.talvovo.myapplication.models.UserPreference

fun RecyclerView.smoothSnapToPosition(position: Int, snapMode: Int = LinearSmoothScroller.SNAP_TO_START) {
    // Both snap preferences return snapMode, so the target item aligns to the start (by default)
    // on either axis. If no layout manager is attached, the scroll is not started.
    val smoothScroller = object : LinearSmoothScroller(this.context) {
        override fun getVerticalSnapPreference(): Int = snapMode
        override fun getHorizontalSnapPreference(): Int = snapMode
    }
    smoothScroller.targetPosition = position
    layoutManager?.startSmoothScroll(smoothScroller)
}

/**
 * Divides by the system display density and truncates, e.g. 30 px at density 2.0 gives 15.
 */
fun Int.getDp(): Int {
    val density = android.content.res.Resources.getSystem().displayMetrics.density
    return (this / density).toInt()
}

/**
 * Multiplies and truncates, e.g. 15 dp at density 2.5 gives 37.
 */
fun Int.getPx(): Int {
    val density = android.content.res.Resources.getSystem().displayMetrics.density
    return (this * density).toInt()
}

fun buildTheMap(parcel: Parcel): MutableMap<String, UserPreference> {
    val size = parcel.readInt()
    // The size read from the parcel is used only as the initial capacity.
    val map = HashMap<String, UserPreference>(size)
    for (i in 1..size) {
        val key = parcel.readString()
        val value = parcel.readParcelable<UserPreference>(UserPreference::class.java.classLoader)
        // An entry whose key or value reads back null is skipped, so the map can hold fewer than
        // size entries.
        if (key != null && value != null) {
            map[key] = value
        }
    }
    return map
}

fun writeToMap(parcel: Parcel, map: MutableMap<String, UserPreference>, flags: Int) {
    parcel.writeInt(map.size)
    for ((key, value) in map) {
        parcel.writeString(key)
        parcel.writeParcelable(value, flags)
    }
}

fun buildTheBooleanMap(parcel: Parcel): MutableMap<String, Boolean> {
    val size = parcel.readInt()
    val map = HashMap<String, Boolean>(size)
    for (i in 1..size) {
        val key = parcel.readString()
        // readValue reads the type tag that writeValue wrote. The as? cast turns any non-Boolean
        // into null, which drops that entry.
        val value = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        if (key != null && value != null) {
            map[key] = value
        }
    }
    return map
}

fun writeToBooleanMap(parcel: Parcel, map: MutableMap<String, Boolean>, flags: Int) {
    parcel.writeInt(map.size)
    for ((key, value) in map) {
        parcel.writeString(key)
        parcel.writeValue(value)
    }
}

fun buildTheStringListMap(parcel: Parcel): HashMap<String, List<String>> {
    val size = parcel.readInt()
    val map: HashMap<String, List<String>> = HashMap(size)
    for (i in 1..size) {
        val key = parcel.readString()
        // Reads the list in the layout writeStringList produces, and gives null for a list that
        // was written as null.
        val value = parcel.createStringArrayList()
        if (key != null && value != null) {
            map[key] = value
        }
    }
    return map
}

fun writeToStringListMap(parcel: Parcel, map: Map<String, List<String>>, flags: Int) {
    parcel.writeInt(map.size)
    for ((key, value) in map) {
        parcel.writeString(key)
        parcel.writeStringList(value)
    }
}
