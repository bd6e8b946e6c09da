// Stand-in for the Mobile Ads SDK: initialize does nothing, since this stand-in answers no ad to every request.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {

    /** Does nothing: there is no ad service to start. */
    @JvmStatic
    fun initialize(context: Context) {
    }
}
