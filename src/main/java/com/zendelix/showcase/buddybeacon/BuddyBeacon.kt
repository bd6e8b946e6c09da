package com.zendelix.showcase.buddybeacon

import android.app.Application
import com.zendelix.sdk.OAX

/**
 * The buddy beacon feature of the app (not the beacon data of the SDK).
 */
object BuddyBeacon {

    /**
     * Tells whether the beacon can be used: it shares the position under the user's account, so
     * only with a user logged in.
     */
    @JvmStatic
    fun whenEnabled(application: Application, callback: (Boolean) -> Unit) {
        OAX(application).communityX().user().autoLogin().async { result -> callback(result?.isSuccess == true) }
    }
}
