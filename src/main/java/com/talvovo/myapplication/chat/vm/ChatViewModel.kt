/*
 * Holds the state of a chat screen in a view model backed by a SavedStateHandle, and links it to
 * Firestore through ChatRepository. The selected-users map is the shared input: getChatUsers
 * copies it and adds the current user, and the calls that find, join or write a chat take that
 * copy. Snapshot listeners and one-off reads post their results into LiveData fields for
 * observers, and the listener registrations are kept so a later request can detach an earlier one.
 * Sending writes a message, emails the other members when the chat is new or has been quiet, and
 * resends with chat creation if the chat document is missing.
 */
package com.talvovo.myapplication.chat.vm

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.talvovo.myapplication.chat.repository.ChatRepository
import com.talvovo.myapplication.models.ChatObject
import com.talvovo.myapplication.models.ChatObject.ChatMessage
import com.talvovo.myapplication.models.UserPreference
import com.talvovo.myapplication.parents.ParentViewModel
import com.talvovo.myapplication.utils.Utils
import java.util.UUID
import timber.log.Timber

class ChatViewModel(
    private val handle: SavedStateHandle,
    private val repo: ChatRepository,
    val firebaseAnalytics: FirebaseAnalytics
) : ParentViewModel() {

    /**
     * Each LiveData here is read from the handle under its companion-object key, so a restored
     * handle brings back the last values that saveState wrote.
     */
    val chatObjectLiveData = handle.getLiveData<ChatObject>(CHAT_OBJECT_LIVE_DATA)
    val loadMoreOldChatMessagesLiveData =
        handle.getLiveData<List<ChatMessage?>>(LOAD_MORE_OLD_CHAT_MESSAGES_LIVE_DATA)
    val chatMessagesLiveData =
        handle.getLiveData<List<ChatMessage?>>(CHAT_MESSAGES_LIVE_DATA)
    val allChatLiveData =
        handle.getLiveData<List<ChatObject?>>(ALL_CHAT_LIVE_DATA)
    /**
     * Maps user id to that user's preferences. The handle seeds it with an empty map, so
     * getSelectedChatUser and getChatUsers can use !! until something sets the value to null.
     */
    private var selectedChatUsers =
        handle.getLiveData(SELECTED_CHAT_USERS, mutableMapOf<String, UserPreference>())
    private var messageSendLiveData =
        handle.getLiveData<Boolean?>(MESSAGE_SEND_LIVE_DATA)
    /**
     * These registrations are kept so they can be removed later; requestAllCurrentUsersChats and
     * sendChatMessage remove the old registration before they store a new one.
     */
    var chatObjectListener: ListenerRegistration? = null
    var chatMessageListener: ListenerRegistration? = null
    var chatNewMessageListener: ListenerRegistration? = null
    var allChatsListener: ListenerRegistration? = null

    /**
     * selectChatUser and clearSelectedUsers replace selectedChatUsers with a holder that the
     * handle doesn't back, so this write is what stores the current selection in the handle.
     */
    override fun saveState() {
        super.saveState()
        handle[CHAT_OBJECT_LIVE_DATA] = chatObjectLiveData.value
        handle[LOAD_MORE_OLD_CHAT_MESSAGES_LIVE_DATA] = loadMoreOldChatMessagesLiveData.value
        handle[CHAT_MESSAGES_LIVE_DATA] = chatMessagesLiveData.value
        handle[ALL_CHAT_LIVE_DATA] = allChatLiveData.value
        handle[SELECTED_CHAT_USERS] = selectedChatUsers.value
        handle[MESSAGE_SEND_LIVE_DATA] = messageSendLiveData.value
    }

    fun findUserById(id: String): Query = repo.findUserById(id)

    /**
     * Uses setValue rather than postValue, so callers must be on the main thread; it empties the
     * lists and the chat rather than leaving the previous chat's data visible.
     */
    private fun clearOldData() {
        allChatLiveData.value = ArrayList()
        chatMessagesLiveData.value = ArrayList()
        loadMoreOldChatMessagesLiveData.value = ArrayList()
        chatObjectLiveData.value = null
    }

    fun selectChatUser(selectedChatUser: Map<String, UserPreference>) {
        clearOldData()
        // This builds a new holder that only this field references, so observers of the previous
        // holder don't see the new selection.
        selectedChatUsers = MutableLiveData(selectedChatUser.toMutableMap())
    }

    fun userClickedOnUserProfile() {
        firebaseAnalytics.logEvent("CLICKED_USER_PROFILE", null)
    }

    fun clearSelectedUsers() {
        clearOldData()
        selectedChatUsers = MutableLiveData(mutableMapOf())
    }

    fun removeSelectedUser(user: UserPreference) {
        // Changes the map in place without setting a new value, so LiveData observers aren't
        // notified of the change.
        selectedChatUsers.value?.remove(user.id)
    }

    fun addSelectedUser(user: UserPreference) {
        selectedChatUsers.value?.put(user.id, user)
    }

    fun getSelectedChatUser(): Map<String, UserPreference> {
        return selectedChatUsers.value!!
    }

    fun requestAllCurrentUsersChatQuery(currentUser: UserPreference): Query? =
        repo.findAllCurrentUsersChats(currentUser)

    fun requestAllCurrentUsersChats(currentUser: UserPreference) {
        allChatsListener?.remove()
        // If the repository returns no query, the safe call stores null and no listener is
        // attached; otherwise every snapshot posts the full list, or null when the snapshot is
        // null.
        allChatsListener = repo.findAllCurrentUsersChats(currentUser)?.addSnapshotListener { value, error ->
            if (error != null) {
                onError(error)
                return@addSnapshotListener
            }
            val list: List<ChatObject?>? = value?.toObjects(
                ChatObject::class.java
            )
            allChatLiveData.postValue(list)
        }
    }

    /**
     * Attaches two listeners to the same chat: one for the chat document and one for its newest
     * messages. Either first callback clears the processing flag.
     */
    fun requestChatMessagesForUsers(currentUser: UserPreference) {
        onProcessing(true)
        val chat = repo.findChat(getChatUsers(currentUser))
        chatObjectListener = chat.addSnapshotListener { value, error ->
            onProcessing(false)
            if (error != null) {
                onError(error)
                return@addSnapshotListener
            }
            val chatObject = value?.toObject(ChatObject::class.java)
            chatObjectLiveData.postValue(chatObject)
        }
        // limitToLast(20) keeps the 20 highest timeStamp values but returns them in ascending
        // order, so the newest message comes last.
        chatMessageListener = chat.collection("messages").orderBy("timeStamp")
            .limitToLast(20L)
            .addSnapshotListener { value, error ->
                onProcessing(false)
                if (error != null) {
                    onError(error)
                    return@addSnapshotListener
                }
                val messages = value?.toObjects(
                    ChatMessage::class.java
                )
                chatMessagesLiveData.postValue(messages)
            }
    }

    /**
     * Reads once rather than listening. Results go to loadMoreOldChatMessagesLiveData, not
     * chatMessagesLiveData, so the caller merges the pages itself.
     */
    fun loadMoreChatMessages(
        currentUser: UserPreference, lastMessageTimeStamp: String?,
        callback: LoadingCallback
    ) {
        // A null cursor returns at once, before onLoading(false) is called.
        if (lastMessageTimeStamp == null) return
        // endBefore uses the timeStamp order as a cursor. For example, with cursor T it returns up
        // to 10 messages stamped before T, oldest first.
        repo.findChat(getChatUsers(currentUser)).collection("messages")
            .orderBy("timeStamp")
            .limitToLast(10L)
            .endBefore(lastMessageTimeStamp)
            .get().addOnCompleteListener { task ->
                callback.onLoading(false)
                if (!task.isSuccessful) {
                    Timber.e("getInstanceId failed")
                    return@addOnCompleteListener
                }
                val result = task.result
                val messages = result?.toObjects(
                    ChatMessage::class.java
                )
                loadMoreOldChatMessagesLiveData.postValue(messages)
            }
    }

    /**
     * The analytics event is logged even when message is null, although sendChatMessage then
     * returns without sending.
     */
    fun createWalkToJoin(context: Context?, currentUser: UserPreference, message: String? = null,
                         successCallback: (Boolean) -> Unit) {
        firebaseAnalytics.logEvent("WALK_TOGETHER_CREATED", null)
        sendChatMessage(
            context, currentUser, message, null, createNewChat = false,
            walkingNowRequest = true, successCallback = successCallback)
    }

    fun joinCreatedWalk(currentUser: UserPreference, message: ChatMessage) {
        // A null walkingNowUsers list counts as joining, as the repository adds the user to it.
        if (message.walkingNowUsers == null || !message.walkingNowUsers!!.contains(currentUser.id)) {
            firebaseAnalytics.logEvent("WALK_TOGETHER_JOINED", null)
        } else {
            firebaseAnalytics.logEvent("WALK_TOGETHER_UNJOINED", null)
        }
        repo.joinCreatedWalk(message, getChatUsers(currentUser), currentUser.id)
    }

    fun sendChatMessage(
        context: Context?,
        currentUser: UserPreference,
        message: String? = null,
        attachment: String? = null,
        createNewChat: Boolean = false,
        walkingNowRequest: Boolean = false,
        successCallback: ((Boolean) -> Unit)? = null,
        previousMessageTime: String? = null
    ) {
        // A message needs text or an attachment; with neither, nothing is sent and no callback
        // runs.
        if (message == null && attachment == null) return
        try {
            val currentUserId = currentUser.id
            val chatMessage = ChatMessage(
                UUID.randomUUID().toString(), currentUserId, message,
                Utils.generateTimestamp(), attachment, walkingNowRequest, null, currentMessageUser = currentUser.name
            )
            if (walkingNowRequest) {
                // The creator of a walk request starts as its only participant.
                chatMessage.walkingNowUsers = mutableListOf(currentUserId)
            }
            // getChatUsers(null) leaves out the current user, and it returns a copy, so the
            // removals in sendEmailAboutNewChat never touch the selection.
            sendEmailAboutNewChat(context, currentUser, getChatUsers(null), createNewChat, previousMessageTime)
            val chatRef = repo.sendChatMessage(
                chatMessage,
                getChatUsers(currentUser), createNewChat
            )
            // Each send removes the previous send's registration, so only the newest one listens.
            chatNewMessageListener?.remove()
            // A snapshot listener also fires again on later changes to the chat document, until
            // the next send removes it.
            chatNewMessageListener = chatRef.addSnapshotListener { value, error ->
                if (error != null) {
                    successCallback?.invoke(false)
                    onError(error)
                    messageSendLiveData.postValue(false)
                } else {
                    // Success is reported as soon as the listener fires without error, even when
                    // the chat document turns out to be missing and a resend follows.
                    successCallback?.invoke(true)
                    firebaseAnalytics.logEvent("NEW_CHAT_MESSAGE", null)
                    if (value?.data == null) {
                        // The chat document doesn't exist yet: send again, creating the chat
                        if (createNewChat) {
                            messageSendLiveData.postValue(false)
                        } else sendChatMessage(
                            context, currentUser, message,
                            attachment, createNewChat = true, walkingNowRequest = walkingNowRequest,
                            successCallback = null, previousMessageTime = previousMessageTime
                        )
                    } else {
                        messageSendLiveData.postValue(true)
                    }
                }
            }
        } catch (e: FirebaseFirestoreException) {
            messageSendLiveData.postValue(false)
            onError(e)
        }
    }

    private fun sendEmailAboutNewChat(
        context: Context?,
        currentUser: UserPreference,
        chatUsers: MutableMap<String, UserPreference>,
        createNewChat: Boolean,
        previousMessageTime: String? = null
    ) {
        // Emails go out for a new chat or after a long pause. For example, a previous message 45
        // days old gives 45 >= 30, so each other member is emailed.
        if (createNewChat || Utils.howFarDaysInThePast(previousMessageTime) >= EMAIL_COOL_DOWN_TIME_IN_DAYS) {
            // This removes the sender by id, so the sender is never emailed even when the map
            // passed in contains them.
            chatUsers.entries.removeIf { (_, value) -> value.id.equals(currentUser.id) }
            chatUsers.forEach { (_, value) ->
                Utils.sendEmailAboutNewMessage(context, currentUser, value)
            }
        }
    }

    /**
     * Example: a selection of {b: B} with current user A returns a new map {b: B, a: A}. Passing
     * null returns only a copy of the selection.
     */
    fun getChatUsers(currentUser: UserPreference?): MutableMap<String, UserPreference> {
        val chatUsers = selectedChatUsers.value!!.toMutableMap()
        if (currentUser != null) chatUsers[currentUser.id] = currentUser
        return chatUsers
    }

    /**
     * loadMoreChatMessages calls only onLoading(false) on this callback.
     */
    interface LoadingCallback {
        fun onLoading(loading: Boolean)
        fun noMoreToLoad(noMoreToLoad: Boolean)
    }

    companion object {
        const val ALL_CHAT_LIVE_DATA = "ALL_CHAT_LIVE_DATA"
        const val CHAT_OBJECT_LIVE_DATA = "CHAT_OBJECT_LIVE_DATA"
        const val CHAT_MESSAGES_LIVE_DATA = "CHAT_MESSAGES_LIVE_DATA"
        const val SELECTED_CHAT_USERS = "SELECTED_CHAT_USERS"
        const val LOAD_MORE_OLD_CHAT_MESSAGES_LIVE_DATA = "LOAD_MORE_OLD_CHAT_MESSAGES_LIVE_DATA"
        const val MESSAGE_SEND_LIVE_DATA = "MESSAGES_END_LIVE_DATA"
        /**
         * The number of days without messages after which a new message emails the chat's other
         * members again.
         */
        const val EMAIL_COOL_DOWN_TIME_IN_DAYS = 30
    }
}
