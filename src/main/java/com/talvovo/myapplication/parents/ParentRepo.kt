/*
 * Holds shared Firestore collection and field names for repositories, plus a Firestore instance
 * that subclasses inherit.
 */
package com.talvovo.myapplication.parents

import com.google.firebase.firestore.FirebaseFirestore

open class ParentRepo {
    /**
     * These constants match stored documents only if they are spelled exactly as the stored names,
     * so changing one changes which collection or field every read and write addresses.
     */
    companion object {

        const val CHANGE_VERSION = "changeVersion"

        const val WALKING_NOW_USERS = "walkingNowUsers"

        const val FEED_KEY = "feed"

        //Collections

        const val CHAT_KEY = "chat"

        const val COMMENTS_KEY = "comments"

        const val USERS_KEY = "users"

        const val USER_KEY = "user"


        //Model Params

        const val PROMOTED = "promoted"
        const val LIKES = "likes"
        const val USERS_ID_KEY = "idOfUsers"

        const val LOCALITIES_KEY= "locationLocalities"
        const val SUB_LOCALITIES_KEY= "locationSubLocalities"
        const val POSTAL_CODES_KEY ="locationPostalCodes"
        const val COUNTRY_KEY= "locationCountriesCodes"
        const val CHAT_ID_KEY = "chatId"
        const val MESSAGES_KEY = "messages"

        // Activity Score Calculation

        const val POST_SCORE = "postScore"

        const val COMMENT_SCORE = "commentScore"

        const val WALKS_TOGETHER_SCORE = "walksTogether"

        const val WALKS_NOW_SCORE = "walkingNowScore"

        const val LAST_MESSAGES_KEY = "lastMessage"

        const val ID_KEY = "id"

        // time stamp param

        const val TIME_STAMP_KEY = "timeStamp"

        //user profile

        const val PROFILE_COMPLETED = "profileCompleted"

        //last online

        const val LAST_ONLINE = "lastOnline"


    }

    /**
     * Taken from FirebaseFirestore.getInstance(), which returns the default app's shared instance,
     * so every repository object works against the same database.
     */
    val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()
}
