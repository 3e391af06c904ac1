/*
 * Tests for FirebaseTokenMessagingService as a push arrives. push builds a fresh service, passes
 * it a RemoteMessage and idles the looper, and the notification is then read from the shadow
 * NotificationManager by tag with id 0. A chat push carries a ChatMessage as JSON under the
 * notification key and is tagged with the sender's id. Any other payload gives a generic
 * notification tagged DEFAULT_ID. The chat notification's content intent opens MainActivity, which
 * reaches the chat after sign-in, and onNewToken stores the token in the signed-in user's
 * Firestore document.
 */
package com.talvovo.myapplication.service

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.talvovo.myapplication.AppTest
import com.talvovo.myapplication.MainActivity
import com.talvovo.myapplication.R
import com.talvovo.myapplication.chat.vm.ChatViewModel
import com.talvovo.myapplication.models.ChatObject
import com.talvovo.myapplication.models.UserPreference
import com.talvovo.myapplication.service.FirebaseTokenMessagingService.Companion.DEFAULT_ID
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest : AppTest() {

    private val context: Context get() = RuntimeEnvironment.getApplication()

    private fun push(data: Map<String, String>, body: String? = null) {
        // Each push uses a new service instance, and create() runs its onCreate first.
        Robolectric.buildService(FirebaseTokenMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(data, body))
        idle()
    }

    private fun notification(tag: String): Notification =
        shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(tag, 0)

    /** The title and text of the notification's custom view. */
    private fun texts(n: Notification): List<String> {
        // The custom layout is a RemoteViews, so it is inflated under a throwaway parent before
        // its TextViews can be read.
        val view = n.contentView.apply(context, FrameLayout(context))
        return listOf(R.id.title, R.id.text).map { view.findViewById<TextView>(it).text.toString() }
    }

    /** The sender id of the chat message that the notification with this tag opens. */
    private fun openedSender(tag: String) = shadowOf(notification(tag).contentIntent).savedIntent
        .getParcelableExtra<ChatObject.ChatMessage>(FirebaseTokenMessagingService.NOTIFICATION_CHAT_MESSAGE_DATA)!!.id

    /**
     * The first user is the sender. The users map holds both people, which the opened chat later
     * selects.
     */
    private fun chatMessage(anna: UserPreference, eva: UserPreference) = ChatObject.ChatMessage(
        chatId = "m1", id = anna.id, message = "Walk at 5?", currentMessageUser = "Anna",
        users = mutableMapOf(anna.id to UserPreference(id = anna.id, name = "Anna"), eva.id to UserPreference(id = eva.id, name = "Eva")))

    @Test
    fun chatPushGivesChatNotification() {
        val anna = seedUser("anna@example.com", "Anna")
        val eva = seedUser("eva@example.com", "Eva")
        push(mapOf("notification" to Gson().toJson(chatMessage(anna, eva))))
        // The chat notification is tagged with the sender's id, anna.
        val n = notification(anna.id)
        assertEquals(listOf("Anna", "Walk at 5?"), texts(n))
        assertEquals(context.getString(R.string.default_notification_channel_id), n.channelId)
        assertEquals(anna.id, openedSender(anna.id))
        // With no message text, the attachment URL is shown as the notification text.
        push(mapOf("notification" to Gson().toJson(chatMessage(eva, anna).copy(message = null, attachment = "https://gif"))))
        assertEquals("https://gif", texts(notification(eva.id))[1])
        // each notification opens its own message
        assertEquals(listOf(anna.id, eva.id), listOf(anna.id, eva.id).map(::openedSender))
    }

    @Test
    fun otherPushesGiveGenericNotification() {
        val tip = context.getString(R.string.tip_tap_mama)
        push(mapOf("notification" to "not a chat"))
        // The payload is not a chat message, so the generic title is shown with the data map's
        // toString as the text.
        assertEquals(listOf(tip, "{notification=not a chat}"), texts(notification(DEFAULT_ID)))
        // Without a notification key, the message body becomes the text.
        push(mapOf("news" to "{}"), "Hello mamas")
        assertEquals(listOf(tip, "Hello mamas"), texts(notification(DEFAULT_ID)))
    }

    @Test
    fun notificationOpensTheChatOnceSignedIn() {
        val anna = seedUser("anna@example.com", "Anna")
        val eva = seedUser("eva@example.com", "Eva")
        push(mapOf("notification" to Gson().toJson(chatMessage(anna, eva))))
        val intent = shadowOf(notification(anna.id).contentIntent).savedIntent
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        idle()
        // Nobody is signed in, so opening the notification first lands on login.
        assertEquals(R.id.loginFragment, currentDestination(activity))
        activity.findViewById<View>(R.id.login).performClick()
        // The user signs in before the login result is delivered, so the app sees a signed-in user
        // when RESULT_OK arrives.
        signIn("eva@example.com", "Eva")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        idle()
        assertEquals(R.id.chatFragment, currentDestination(activity))
        // The chat opens with both people from the push's users map selected.
        assertEquals(setOf(anna.id, eva.id), ViewModelProvider(activity).get(ChatViewModel::class.java).getSelectedChatUser().keys)
    }

    @Test
    fun newTokenReachesUserDocument() {
        val anna = seedUser("anna@example.com", "Anna")
        startAs("anna@example.com", "Anna")
        Robolectric.buildService(FirebaseTokenMessagingService::class.java).create().get().onNewToken("token-1")
        idle()
        // Reads the token field straight from the user's document.
        assertEquals("token-1", FirebaseFirestore.getInstance().collection("user").document(anna.id).get().result.get("token"))
    }
}
