/*
 * Runs feed actions for the UI. Each action turns processing on, asks the repository to write,
 * then reads the document back and reports the outcome, and sometimes the fresh message, through a
 * callback. A post with an image is first compressed and uploaded in viewModelScope. It then gets
 * its attachment URL and goes back through the plain posting path. The selected message lives in
 * SavedStateHandle-backed LiveData and is written back in saveState.
 */
package com.talvovo.myapplication.feed.vm

import android.content.Context
import android.graphics.Bitmap
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.google.firebase.FirebaseException
import com.google.firebase.analytics.FirebaseAnalytics
import com.talvovo.myapplication.feed.repository.FeedRepository
import com.talvovo.myapplication.models.ChatObject
import com.talvovo.myapplication.models.FeedMessage
import com.talvovo.myapplication.models.UserPreference
import com.talvovo.myapplication.parents.ParentViewModel
import com.talvovo.myapplication.user.repository.UserRepository
import com.talvovo.myapplication.utils.Utils
import id.zelory.compressor.Compressor
import id.zelory.compressor.constraint.default
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import timber.log.Timber

class FeedViewModel(
    private val handle: SavedStateHandle,
    private val repo: FeedRepository,
    private val firebaseAnalytics: FirebaseAnalytics,
    private val userRepository: UserRepository
) : ParentViewModel() {

    // Feed
    var selectedFeedMessage: MutableLiveData<FeedMessage> = handle.getLiveData<FeedMessage>(SELECTED_FEED)

    fun sendNewFeedMessage(
        context: Context,
        message: FeedMessage,
        filePath: File?,
        callback: (Boolean) -> Unit
    ) {
        // With a file, uploadImage runs first and then calls back into this method with a null
        // file, so the Firestore write always happens in the else branch.
        if (filePath != null)
            uploadImage(context, message, filePath, callback)
        else {
            onProcessing(true)
            // The callback reflects the read of the document made after set was started. A null
            // reference skips the read.
            repo.sendNewFeedMessage(
                message
            )?.get()?.addOnCompleteListener { task ->
                onProcessing(false)
                if (!task.isSuccessful) {
                    Timber.e("getInstanceId failed", task.exception)
                    callback(false)
                    return@addOnCompleteListener
                }
                // Only a successful post raises the author's postScore and logs the analytics
                // event.
                repo.incrementPostScore(message.user?.id)
                firebaseAnalytics.logEvent("NEW_FEED_POST", null)
                callback(true)
            }
        }
    }

    private fun uploadImage(
        context: Context,
        message: FeedMessage,
        filePath: File,
        callback: (Boolean) -> Unit
    ) {
        onProcessing(true)
        viewModelScope.launch {
            try {
                // Resizes with the default constraint at width 640 and encodes WebP at quality 25
                // before upload.
                val compressedImageFile = Compressor.compress(context, filePath) {
                    default(width = 640, format = Bitmap.CompressFormat.WEBP, quality = 25)
                }
                userRepository.uploadFeedImage(compressedImageFile, message).await()
                onProcessing(false)
                // Public download URL of the uploaded image, then post the message without a file
                message.attachment = FEED_IMAGE_PATH_START + message.id + FEED_IMAGE_PATH_END
                // A null file sends this call down the direct write path, which turns processing
                // on again.
                sendNewFeedMessage(context, message, null, callback)
            } catch (e: Exception) {
                // Every exception reports false. Only IOException and FirebaseException reach
                // onError, and any other exception is rethrown inside the coroutine.
                callback(false)
                when (e) {
                    is IOException,
                    is FirebaseException -> onError(e)
                    else -> throw e
                }
            }
        }
    }

    fun likeAMessage(
        message: FeedMessage,
        userId: String,
        index : Int,
        callback: (Boolean, FeedMessage?, Int) -> Unit
    ) {
        onProcessing(true)
        repo.likeAMessage(
            message,
            userId
        )?.get()?.addOnCompleteListener { task ->
            onProcessing(false)
            if (!task.isSuccessful) {
                Timber.e("getInstanceId failed", task.exception)
                callback(false, null, index)
                return@addOnCompleteListener
            }
            // The snapshot is mapped back to FeedMessage so the UI can replace the item at index.
            // The index is passed back unchanged on both outcomes.
            val newMessage = task.result?.toObject(FeedMessage::class.java)
            callback(true, newMessage, index)
        }
    }

    fun addComment(
        currentUser: UserPreference,
        post: FeedMessage?,
        message: String? = null,
        attachment: String? = null,
        callback: (Boolean, FeedMessage?) -> Unit
    ) {
        onProcessing(true)
        // A new random UUID for each comment stops arrayUnion from merging two comments with
        // identical text.
        repo.addComment(
            currentUser,
            post,
            ChatObject.ChatMessage(
                UUID.randomUUID().toString(),
                currentUser.id,
                message,
                Utils.generateTimestamp(),
                attachment,
                null,
                null,
                currentMessageUser = currentUser.name
            )
        )?.get()?.addOnCompleteListener { task ->
            onProcessing(false)
            if (!task.isSuccessful) {
                Timber.e("getInstanceId failed", task.exception)
                callback(false, null)
                return@addOnCompleteListener
            }
            // The commenter's commentScore is incremented, not the post author's.
            repo.incrementPostCommentScore(currentUser.id)
            val newMessage = task.result?.toObject(FeedMessage::class.java)
            callback(true, newMessage)
        }
    }

    fun deleteFeedMessage(id: String, callback: (Boolean) -> Unit) {
        onProcessing(true)
        // Success means the follow-up read finished, and the snapshot is not passed on.
        repo.deleteFeedMessage(id)?.get()?.addOnCompleteListener { task ->
            onProcessing(false)
            if (!task.isSuccessful) {
                Timber.e("getInstanceId failed", task.exception)
                callback(false)
                return@addOnCompleteListener
            }
            callback(true)
        }
    }

    override fun saveState() {
        super.saveState()
        // Storing the current value lets the handle restore selectedFeedMessage after the process
        // is recreated.
        handle[SELECTED_FEED] = selectedFeedMessage.value
    }

    fun getFeedReference() = repo.getFeedReference()

    /**
     * Adds an equality filter on the nested user.id field to the shared ordering and 25-document
     * limit.
     */
    fun getMyFeedReference(currentUser: UserPreference) = repo.getFeedReference()
        .whereEqualTo("user.id", currentUser.id)

    companion object {
        const val SELECTED_FEED = "SELECTED_FEED"
        const val FEED_IMAGE_PATH_END = "?alt=media"
        // The attachment is this prefix, then the message id, then FEED_IMAGE_PATH_END.
        const val FEED_IMAGE_PATH_START =
            "https://firebasestorage.googleapis.com/v0/b/YOUR_FIREBASE_PROJECT.appspot.com/o/feed_images%2F"
    }
}
