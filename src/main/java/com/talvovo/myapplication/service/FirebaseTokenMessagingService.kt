/*
 * Turns each incoming push message into a chat notification with a custom layout, and rebroadcasts
 * each new token inside the app. For a message, createNotification parses the payload, picks the
 * text and the sender image, and loads that image through the Glide manager provided by Koin.
 * sendNotification then fills the shared RemoteViews and posts it with the chat id as tag.
 * Payloads that fail to parse or lack a chat message skip the image load and go straight to
 * sendNotification under DEFAULT_ID.
 */
package com.talvovo.myapplication.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.talvovo.myapplication.MainActivity
import com.talvovo.myapplication.R
import com.talvovo.myapplication.models.ChatNotification
import com.talvovo.myapplication.models.ChatObject
import org.koin.android.ext.android.getKoin
import timber.log.Timber

class FirebaseTokenMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Timber.e(remoteMessage.data.toString())
        createNotification(remoteMessage)
    }


    /**
     * Hands the refreshed token to in-app receivers registered for TOKEN_ACTION, under the
     * TOKEN_KEY extra.
     */
    override fun onNewToken(token: String) {
        val intent = Intent(TOKEN_ACTION)
        intent.putExtra(TOKEN_KEY, token)
        sendBroadcast(intent)
    }

    /**
     * Builds a chat notification from the push payload; falls back to a generic
     * notification when the payload cannot be parsed or carries no chat message.
     */
    private fun createNotification(remoteMessage: RemoteMessage) {
        val contentView = RemoteViews(packageName, R.layout.notification_chat)
        val payload = remoteMessage.data
        val messageObject: ChatNotification
        // Any parse failure lands in the catch, which shows the raw payload text with the default
        // image instead of dropping the message.
        try {
            messageObject =
                Gson().fromJson<ChatNotification>(payload.toString(), ChatNotification::class.java)
        } catch (e: Exception) {
            contentView.setImageViewResource(R.id.image, R.mipmap.mama_hands_round)
            sendNotification(
                null,
                contentView,
                payload.toString(),
                getString(R.string.tip_tap_mama),
                DEFAULT_ID
            )
            Timber.e(e)
            return
        }
        // The payload parsed but holds no chat message, so the text comes from the push's own
        // notification body instead.
        if (messageObject.notification == null) {
            contentView.setImageViewResource(R.id.image, R.mipmap.mama_hands_round)
            sendNotification(
                null,
                contentView,
                remoteMessage.notification?.body,
                getString(R.string.tip_tap_mama),
                DEFAULT_ID
            )
            return
        }

        // message is checked last, so when both are set it wins over attachment; with neither, the
        // text stays empty.
        var messageText = ""

        messageObject.notification.attachment?.let {
            messageText = it
        }
        messageObject.notification.message?.let {
            messageText = it
        }
        var uri: Uri? = null

        // users is keyed by id, and the image of the entry whose key equals the notification id
        // becomes the avatar. With no match or no image, uri stays null.
        messageObject.notification.users.forEach {
            if (it.key == messageObject.notification.id) {
                it.value.image?.let { imageUri ->
                    uri = Uri.parse(imageUri)
                }
            }
        }

        // The notification is sent only from these callbacks, so it waits for the image to load or
        // fail. Both callbacks return true, so Glide's target does nothing further with the
        // result.
        glideManager
            .asBitmap().load(uri).addListener(object : RequestListener<Bitmap> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Bitmap>?,
                    isFirstResource: Boolean
                ): Boolean {
                    Timber.e("onLoadFailed")
                    contentView.setImageViewResource(R.id.image, R.mipmap.mama_hands_round)
                    sendNotification(
                        messageObject.notification,
                        contentView,
                        messageText,
                        messageObject.notification.currentMessageUser,
                        messageObject.notification.id
                    )
                    return true
                }

                override fun onResourceReady(
                    resource: Bitmap?, model: Any?, target: Target<Bitmap>?,
                    dataSource: DataSource?, isFirstResource: Boolean
                ): Boolean {

                    contentView.setImageViewBitmap(R.id.image, resource)
                    sendNotification(
                        messageObject.notification,
                        contentView,
                        messageText,
                        messageObject.notification.currentMessageUser,
                        messageObject.notification.id
                    )
                    return true
                }
            })
            .submit()
    }

    /**
     * Resolved from Koin on first access, with no locking around that first resolution.
     */
    val glideManager: RequestManager by lazy(LazyThreadSafetyMode.NONE) {
        this.getKoin().get()
    }

    /**
     * Posts a notification whose tag is id and whose number is always 0, so a later call with the
     * same id replaces the earlier one. Every fallback shares DEFAULT_ID and so uses a single
     * slot.
     */
    private fun sendNotification(
        notification: ChatObject.ChatMessage?,
        contentView: RemoteViews,
        messageText: String?,
        title: String?,
        id: String
    ) {
        contentView.setTextViewText(R.id.title, title)
        contentView.setTextViewText(R.id.text, messageText)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Only chat notifications carry the message to MainActivity; fallbacks open it with no
        // extra.
        notification?.let { intent.putExtra(NOTIFICATION_CHAT_MESSAGE_DATA, it) }
        // One request code per notification tag, so each notification keeps its own extras, and
        // a replacing notification updates them.
        val pendingIntent = PendingIntent.getActivity(
            this /* Context */,
            id.hashCode() /* Request code */,
            intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // DecoratedCustomViewStyle keeps the system header and frame around the custom layout.
        val notificationBuilder = NotificationCompat.Builder(this)
            .setSmallIcon(R.mipmap.mama_hands_round)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setCustomContentView(contentView)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not create a second one, so this can
            // run on every notification.
            val channelId = getString(R.string.default_notification_channel_id)
            val channel = NotificationChannel(
                channelId,
                getString(R.string.chat_chanel_name),
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationManager.createNotificationChannel(channel)
            notificationBuilder.setChannelId(channelId)
        }
        notificationManager.notify(id, 0 /* ID of notification */, notificationBuilder.build())
    }

    companion object {
        const val TOKEN_KEY = "TOKEN_KEY"
        const val TOKEN_ACTION = "TOKEN_ACTION"
        /**
         * Tag shared by all notifications that are not tied to a chat message.
         */
        const val DEFAULT_ID = "333"

        const val NOTIFICATION_CHAT_MESSAGE_DATA = "NOTIFICATION_DATA"
    }
}
