/*
 * A feed post that is both a Firestore model, since every field has a default, and a Parcelable.
 * The author and the comments are nested Parcelables written through their own classes.
 * writeToParcel and the Parcel constructor must list the fields in the same order, because the
 * Parcel holds only values.
 */
package com.talvovo.myapplication.models

import android.os.Parcel
import android.os.Parcelable

/**
 * A post of the "feed" collection, with its author, link preview, likes (user ids) and comments.
 */
data class FeedMessage(
    var id: String? = null,
    var message: String? = null,
    var timeStamp: String? = null,
    var user: UserPreference? = null,
    var attachment: String? = null,
    var url: String? = null,
    var urlImage: String? = null,
    var urlTitle: String? = null,
    var urlDescription: String? = null,
    var likes: List<String> = emptyList(),
    var comments: List<ChatObject.ChatMessage> = emptyList(),
    var promoted: Boolean? = null
) : Parcelable {

    /**
     * Null lists read back as empty lists, matching the non-null list types. promoted goes through
     * readValue, so null stays null rather than becoming false.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readParcelable<UserPreference>(UserPreference::class.java.classLoader),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.createStringArrayList() ?: emptyList<String>(),
        parcel.createTypedArrayList(ChatObject.ChatMessage.CREATOR) ?: emptyList<ChatObject.ChatMessage>(),
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(message)
        parcel.writeString(timeStamp)
        parcel.writeParcelable(user, flags)
        parcel.writeString(attachment)
        parcel.writeString(url)
        parcel.writeString(urlImage)
        parcel.writeString(urlTitle)
        parcel.writeString(urlDescription)
        parcel.writeStringList(likes)
        // Each comment is written by ChatMessage.writeToParcel, and the constructor reads them
        // back with ChatMessage.CREATOR; an empty list round-trips as empty.
        parcel.writeTypedList(comments)
        parcel.writeValue(promoted)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FeedMessage> {
        override fun createFromParcel(parcel: Parcel): FeedMessage {
            return FeedMessage(parcel)
        }

        override fun newArray(size: Int): Array<FeedMessage?> {
            return arrayOfNulls(size)
        }
    }
}
