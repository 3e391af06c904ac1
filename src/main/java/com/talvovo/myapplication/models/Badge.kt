package com.talvovo.myapplication.models

import androidx.annotation.StringRes
import com.talvovo.myapplication.R
import com.talvovo.myapplication.utils.Utils

/**
 * The badge kinds with the score each tier needs. The order must match the score list in
 * Utils.getBadgesAndMedals: walks together, walking now, posts, comments.
 */
enum class Badge(@StringRes val nameRes: Int, val bronze: Int, val silver: Int, val gold: Int) {
    WALKS_TOGETHER(
        R.string.badge_walks_together,
        Utils.BRONZE_WALKS_TOGETHER,
        Utils.SILVER_WALKS_TOGETHER,
        Utils.GOLD_WALKS_TOGETHER
    ),
    WALKING_NOW(R.string.badge_walking_now, 1, 10, 50),
    POSTS(R.string.badge_posts, 1, 10, 50),
    COMMENTS(R.string.badge_comments, 1, 20, 100)
}
