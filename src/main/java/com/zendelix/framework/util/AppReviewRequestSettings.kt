package com.zendelix.framework.util

import android.content.Context
import java.util.concurrent.TimeUnit

/**
 * Remembers how the user answered the request for a store review: once they rated or gave
 * feedback they are not asked again; after "not now" they are asked again a month later.
 */
class AppReviewRequestSettings(context: Context?) {

    private val preferences = requireNotNull(context).getSharedPreferences("app_review_request", Context.MODE_PRIVATE)

    fun shouldRequestReview(): Boolean =
        !preferences.getBoolean(ACTION_TAKEN, false) &&
            System.currentTimeMillis() - preferences.getLong(DISMISSED_AT, 0) >= ASK_AGAIN_AFTER

    fun onActionTaken() {
        preferences.edit().putBoolean(ACTION_TAKEN, true).apply()
    }

    fun onDismissed() {
        preferences.edit().putLong(DISMISSED_AT, System.currentTimeMillis()).apply()
    }

    private companion object {
        const val ACTION_TAKEN = "action_taken"
        const val DISMISSED_AT = "dismissed_at"
        val ASK_AGAIN_AFTER = TimeUnit.DAYS.toMillis(30)
    }
}
