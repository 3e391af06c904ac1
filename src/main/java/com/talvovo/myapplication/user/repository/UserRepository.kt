/*
 * Reads and writes user documents in the Firestore "user" collection, using the firestore
 * inherited from ParentRepo, and uploads image files to Firebase Storage. Most methods return the
 * Task, Query, DocumentReference or UploadTask, so callers attach their own listeners; only the
 * walk score increment handles its own completion. The suspend functions switch to Dispatchers.IO
 * just to start each call, and the returned task finishes later.
 */
package com.talvovo.myapplication.user.repository

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.Query
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.UploadTask
import com.talvovo.myapplication.models.FeedMessage
import com.talvovo.myapplication.models.UserPreference
import com.talvovo.myapplication.parents.ParentRepo
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

class UserRepository(private val firebaseStorage: FirebaseStorage) : ParentRepo() {


    /**
     * add stores the preference under a generated document id, so its id field is plain data;
     * findUserByIdAsync matches on that field.
     */
    suspend fun submitUserPreferenceAsync(preference: UserPreference): Task<DocumentReference> {
        return withContext(Dispatchers.IO) {
            firestore.collection("user")
                .add(preference)
        }
    }


    /**
     * Returns the query without running it; the caller must get or listen.
     */
    fun findUserByIdAsync(preference: UserPreference): Query {
        return firestore.collection("user").whereEqualTo("id", preference.id)
    }

    /**
     * The result of set is not observed, so the reference returns before the write finishes and
     * failures go unseen.
     */
    fun submitEditedUserPreferenceAsync(preference: UserPreference): DocumentReference {
        val ref: DocumentReference = firestore.collection("user").document(preference.id)
        // set of firebase does override existing data
        // but if the data is not available then it will create a new document
        // with the following value
        ref.set(preference)
        return ref
    }

    suspend fun uploadImage(data: File, userPref: UserPreference): UploadTask {

        return withContext(Dispatchers.IO) {
            // An id of "abc" gives profile_images/abc, so a later upload for the same user
            // replaces the earlier file.
            val imageRef =
                firebaseStorage.reference.child(PROFILE_IMAGES + userPref.id)
            imageRef.putFile(Uri.fromFile(data))
        }
    }

    suspend fun uploadFeedImage(data: File, message: FeedMessage): UploadTask {
        return withContext(Dispatchers.IO) {
            val imageRef = firebaseStorage.reference.child(FEED_IMAGES + message.id)
            return@withContext imageRef.putFile(Uri.fromFile(data))
        }
    }

    fun incrementWalkNowScoreForUser(userPref: UserPreference) {
        // The increment is applied by the server, so concurrent increments are not lost; update
        // fails on a missing document, and that failure is only logged.
        firestore.collection("user").document(userPref.id)
            .update("walkingNowScore", FieldValue.increment(1L))
            .addOnCompleteListener {
                if (it.exception != null) {
                    Timber.e(it.exception?.message)
                }
            }
    }

    companion object {

        val PROFILE_IMAGES = "profile_images/"
        val FEED_IMAGES = "feed_images/"
    }

}
