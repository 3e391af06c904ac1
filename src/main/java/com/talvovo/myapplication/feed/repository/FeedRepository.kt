/*
 * Wraps Firestore access for the social feed. Each write builds a reference into the "feed"
 * collection and starts the write without waiting for it, then returns the reference so the caller
 * can read the document back and watch for completion. The feed query is capped at 25 documents.
 * Two helpers raise counters on a user document and only log failures.
 */
package com.talvovo.myapplication.feed.repository

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.Query
import com.talvovo.myapplication.models.ChatObject
import com.talvovo.myapplication.models.FeedMessage
import com.talvovo.myapplication.models.UserPreference
import com.talvovo.myapplication.parents.ParentRepo
import timber.log.Timber

class FeedRepository : ParentRepo() {

    fun sendNewFeedMessage(message: FeedMessage): DocumentReference? {
        // A message with a null id writes nothing and returns null, so the id must be set before
        // posting. set replaces the whole document.
        val docRef = message.id?.let { id -> firestore.collection("feed").document(id) }
        docRef?.set(message)
        return docRef
    }

    fun likeAMessage(
        message: FeedMessage,
        userId: String
    ): DocumentReference? {

        // Toggle the user's like
        val likes = message.likes.toMutableList()
        // For likes [a, b], userId b gives [a] and userId c gives [a, b, c].
        if (likes.contains(userId))
            likes.remove(userId)
        else
            likes.add(userId)

        val docRef = message.id?.let { id -> firestore.collection("feed").document(id) }
        docRef?.update("likes", likes.distinct())
        return docRef
    }

    fun addComment(
        currentUser: UserPreference,
        message: FeedMessage?,
        comment: ChatObject.ChatMessage
    ): DocumentReference? {
        comment.users = hashMapOf(Pair(currentUser.id, currentUser))
        val docRef = message?.id?.let { id -> firestore.collection("feed").document(id) }
        // arrayUnion appends the comment only if no equal element is already in the array.
        docRef?.update("comments", FieldValue.arrayUnion(comment))
        return docRef
    }

    fun deleteFeedMessage(id: String): DocumentReference? {
        val docRef = firestore.collection("feed").document(id)
        docRef.delete()
        return docRef
    }

    fun getFeedReference(): Query {
        // Promoted posts come before the rest, and each group is sorted newest first.
        return firestore.collection("feed")
            .orderBy("promoted", Query.Direction.DESCENDING)
            .orderBy("timeStamp", Query.Direction.DESCENDING)
            .limit(25L)
    }

    fun incrementPostScore(userId: String?) {
        // The block runs only for a non-null id. FieldValue.increment is applied on the server, so
        // concurrent increments add up.
        userId?.apply {
            firestore.collection("user")
                .document(userId)
                .update("postScore", FieldValue.increment(1L))
                .addOnCompleteListener { task ->
                    if (task.exception != null)
                        Timber.e(task.exception?.message)
                }
        }
    }

    fun incrementPostCommentScore(userId: String?) {
        userId?.apply {
            firestore.collection("user")
                .document(userId)
                .update("commentScore", FieldValue.increment(1L))
                .addOnCompleteListener { task ->
                    if (task.exception != null)
                        Timber.e(task.exception?.message)
                }
        }
    }

}
