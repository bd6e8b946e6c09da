// Stand-in for the Mobile Ads SDK: the ad callbacks; the stand-in answers no ad, so only onAdFailedToLoad is ever called.
package com.google.android.gms.ads

open class AdListener {

    /** Never called by the stand-in, which has no ads. */
    open fun onAdLoaded() {
    }

    /** Called on the main thread after each loadAd, with why no ad came. */
    open fun onAdFailedToLoad(error: LoadAdError) {
    }
}
