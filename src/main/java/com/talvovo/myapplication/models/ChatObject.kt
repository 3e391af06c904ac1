/*
 * Chat models stored in Firestore that also travel in Parcels, such as the notification message
 * MainActivity reads from an intent. ChatObject nests a ChatMessage as lastMessage. For each
 * class, writeToParcel writes the fields in exactly the order its Parcel constructor reads them
 * back. The map fields go through the buildTheMap/writeToMap helper pairs. Adding, removing or
 * reordering a field means changing both sides together, or every later field is misread.
 */
package com.talvovo.myapplication.models

import android.os.Parcel
import android.os.Parcelable
import com.talvovo.myapplication.utils.buildTheBooleanMap
import com.talvovo.myapplication.utils.buildTheMap
import com.talvovo.myapplication.utils.writeToBooleanMap
import com.talvovo.myapplication.utils.writeToMap

/**
 * A chat document of the "chat" collection: its members (idOfUsers maps each member id to true for
 * queries) and the last message sent.
 */
data class ChatObject(
    var id: String? = null,
    var idOfUsers: MutableMap<String, Boolean> = mutableMapOf(),
    var users: Map<String, UserPreference> = mapOf(),
    var lastMessage: ChatMessage? = null
) : Parcelable {

    /**
     * Reads in writeToParcel's order: id, the boolean member map, the users map, then lastMessage.
     * ChatMessage's class loader is passed so readParcelable can find its creator.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        buildTheBooleanMap(parcel),
        buildTheMap(parcel),
        parcel.readParcelable<ChatMessage>(ChatMessage::class.java.classLoader)
    )

    /**
     * The members other than myId, in the map's order.
     */
    fun getAllUsersExceptMyUser(myId: String): List<UserPreference> =
        users.values.filter { it.id != myId }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        writeToBooleanMap(parcel, idOfUsers, flags)
        // Passes a mutable copy, so the read-only users map is never handed out for writing.
        writeToMap(parcel, users.toMutableMap(), flags)
        // A null lastMessage is written as a null marker, and readParcelable returns null for it.
        parcel.writeParcelable(lastMessage, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds a Parcelable's creator through a field named CREATOR, which this companion's
     * name provides.
     */
    companion object CREATOR : Parcelable.Creator<ChatObject> {
        override fun createFromParcel(parcel: Parcel): ChatObject {
            return ChatObject(parcel)
        }

        override fun newArray(size: Int): Array<ChatObject?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * One message of a chat (also a feed comment). chatId is the message's own document id and id
     * is the sender's user id; users holds the chat's members at sending time.
     */
    data class ChatMessage(
        var chatId: String = "",
        var id: String = "",
        var message: String? = null,
        var timeStamp: String? = null,
        var attachment: String? = null,
        var walkingNowRequest: Boolean? = null,
        var walkingNowUsers: List<String>? = null,
        var users: MutableMap<String, UserPreference> = mutableMapOf(),
        var currentMessageUser: String? = null,
        var changeVersion: Long = 0
    ) : Parcelable {

        /**
         * Nulls read for chatId or id become "" to fit their non-null types. readValue with as?
         * Boolean keeps a null walkingNowRequest null instead of false.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
            parcel.createStringArrayList(),
            buildTheMap(parcel),
            parcel.readString(),
            parcel.readLong()
        )

        /**
         * Must mirror the Parcel constructor field by field; the Parcel carries no field names.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(chatId)
            parcel.writeString(id)
            parcel.writeString(message)
            parcel.writeString(timeStamp)
            parcel.writeString(attachment)
            parcel.writeValue(walkingNowRequest)
            // A null walkingNowUsers is written as a null list, and createStringArrayList gives
            // back null for it.
            parcel.writeStringList(walkingNowUsers)
            writeToMap(parcel, users, flags)
            parcel.writeString(currentMessageUser)
            parcel.writeLong(changeVersion)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<ChatMessage> {
            override fun createFromParcel(parcel: Parcel): ChatMessage {
                return ChatMessage(parcel)
            }

            override fun newArray(size: Int): Array<ChatMessage?> {
                return arrayOfNulls(size)
            }
        }
    }
}
