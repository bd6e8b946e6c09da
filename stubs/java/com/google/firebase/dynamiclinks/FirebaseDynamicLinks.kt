// Stand-in for Firebase Dynamic Links, which no registry here serves: it answers that no dynamic
// link is pending for any intent.
package com.google.firebase.dynamiclinks

import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseDynamicLinks private constructor() {

    /** The link pending for the intent: none here, so the task succeeds with null. */
    fun getDynamicLink(intent: Intent?): Task<PendingDynamicLinkData> = Tasks.forResult(null)

    companion object {
        private val instance = FirebaseDynamicLinks()

        @JvmStatic
        fun getInstance(): FirebaseDynamicLinks = instance
    }
}
