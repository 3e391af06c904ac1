/*
 * Reads and writes chats in Firestore: one document per chat under "chat", keyed by an id derived
 * from the participant map, with message documents in its "messages" subcollection and user
 * documents under "user". sendChatMessage either writes a whole new chat document or updates an
 * existing one's user fields, last message and message subcollection. joinCreatedWalk toggles a
 * user in a message's walking list, writes it back with a raised changeVersion, then adjusts
 * walksTogether counters on user documents. Writes are started without waiting, and the returned
 * references let callers follow them up.
 */
package com.talvovo.myapplication.chat.repository

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.Query
import com.talvovo.myapplication.models.ChatObject
import com.talvovo.myapplication.models.UserPreference
import com.talvovo.myapplication.parents.ParentRepo
import com.talvovo.myapplication.utils.Utils
import timber.log.Timber
import java.util.HashMap
import java.util.UUID

class ChatRepository : ParentRepo() {

    fun findChat(users: Map<String, UserPreference>): DocumentReference =
        firestore.collection("chat")
            .document(Utils.getChatId(users))

    fun findAllCurrentUsersChats(currentUser: UserPreference): Query? {
        // An empty id returns null instead of building a query on the bare "idOfUsers." path.
        // Results are capped at 25 chats.
        return if (currentUser.id.isEmpty()) null
        else
            firestore.collection("chat")
                .whereEqualTo("idOfUsers.${currentUser.id}", true)
                .limit(25)
    }

    fun findUserById(id: String): Query =
        firestore.collection("user").whereEqualTo("id", id)

    fun sendChatMessage(
        message: ChatObject.ChatMessage, users: Map<String,
                UserPreference>,
        createNewChat: Boolean
    ): DocumentReference {
        // users are stored inside the message without their descriptions and locations
        val mappedUsers: MutableMap<String, UserPreference> = mutableMapOf()
        // Users are copied before their description and location fields are cleared, so the
        // caller's objects keep those values. The chat document written below still receives the
        // untrimmed users map.
        for (entry in users) {
            val copyVal = entry.value.copy()
            copyVal.description = null
            copyVal.locationCountriesCodes = mutableListOf()
            copyVal.locationPostalCodes = mutableListOf()
            copyVal.locationLocalities = mutableListOf()
            copyVal.locationSubLocalities = mutableListOf()
            copyVal.locations = mutableListOf()
            mappedUsers[entry.key] = copyVal
        }
        message.users = mappedUsers
        val chatId = Utils.getChatId(users)
        val chatRef = firestore.collection("chat").document(chatId)

        // For a new chat only the chat document is written, with the message as its last message.
        // The messages subcollection is not written in this branch.
        if (createNewChat) chatRef.set(
            ChatObject(
                chatId,
                getIdsOfUsers(users),
                users,
                message
            )
        )
        else {
            // An empty map leaves the stored users and idOfUsers as they are.
            if (users.isNotEmpty()) {
                chatRef.update("users", users)
                chatRef.update("idOfUsers", getIdsOfUsers(users))
            }
            chatRef.update("lastMessage", message)

            // A missing chatId gets a random UUID, which becomes the message document id that
            // joinCreatedWalk later looks up.
            if (message.chatId == null) message.chatId = UUID.randomUUID().toString()
            chatRef.collection("messages")
                .document(message.chatId)
                .set(message)
        }

        return chatRef
    }

    /**
     * Builds the idOfUsers map that findAllCurrentUsersChats queries by field path. For example,
     * keys "a" and "b" give {a=true, b=true}.
     */
    private fun getIdsOfUsers(users: Map<String, UserPreference>): HashMap<String, Boolean> {
        val ids = HashMap<String, Boolean>()
        users.keys.forEach { userId ->
            ids[userId] = true
        }
        return ids
    }

    fun joinCreatedWalk(
        message: ChatObject.ChatMessage, chatUsers: Map<String, UserPreference>, userId: String
    ): DocumentReference? {
        // Toggles the user. [a] with userId b becomes [a, b], and [a] with userId a becomes [].
        val walkingUserIds: MutableList<String> = message.walkingNowUsers?.toMutableList()
            ?: mutableListOf()
        if (walkingUserIds.contains(userId)) walkingUserIds.remove(userId)
        else walkingUserIds.add(userId)

        val messagesRef = firestore.collection("chat")
            .document(Utils.getChatId(chatUsers))
            .collection("messages")
        // Without a chatId no update is made and null is returned, but scores are still changed
        // below.
        val messageRef = message.chatId?.let { messagesRef.document(it) }
        messageRef
            ?.update(
                "walkingNowUsers",
                walkingUserIds.distinct(),
                "changeVersion",
                message.changeVersion + 1
            )
            ?.addOnCompleteListener { task -> if (task.exception != null) Timber.e(task.exception?.message) }

        addOrRemoveWalkScoreForUsers(walkingUserIds, message.walkingNowUsers ?: emptyList())

        return messageRef
    }

    private fun addOrRemoveWalkScoreForUsers(
        nextUserList: List<String>, previousUserList: List<String>
    ) {
        // A list that becomes empty, or a first walker joining alone ([] to [a]), changes no
        // score.
        if (nextUserList.isEmpty() || (nextUserList.size == 1 && previousUserList.isEmpty())) return

        // When the list grows, every member gains 1, so [a] to [a, b] increments a and b.
        // Otherwise every previous member, including the one leaving, loses 1.
        if (nextUserList.size > previousUserList.size) {
            // walk together
            changeScoreForUsers(nextUserList, true)
        } else {
            // remove user from walk
            changeScoreForUsers(previousUserList, false)
        }
    }

    private fun changeScoreForUsers(userIds: List<String>, addScore: Boolean) {
        // FieldValue.increment is applied on the server, so concurrent changes add up instead of
        // overwriting. Each user is updated separately, and failures are only logged.
        val change: Long = if (addScore) 1L else -1L
        for (userId in userIds) {
            firestore.collection("user")
                .document(userId)
                .update("walksTogether", FieldValue.increment(change))
                .addOnCompleteListener { if (it.exception != null) Timber.e(it.exception?.message) }
        }
    }

}
