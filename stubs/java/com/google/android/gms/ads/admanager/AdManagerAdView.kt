// Stand-in for the Mobile Ads SDK: a banner view that answers no ad, keeps the last request and reports onAdFailedToLoad on the main thread.
package com.google.android.gms.ads.admanager

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError

class AdManagerAdView(context: Context) : FrameLayout(context) {

    private val mainHandler = Handler(Looper.getMainLooper())

    var adUnitId: String? = null

    var adListener: AdListener? = null

    /** The sizes last given to setAdSizes, read-only. */
    var adSizes: List<AdSize> = emptyList()
        private set

    /** The request of the last loadAd call, so a test can see the targeting asked for. */
    var lastRequest: AdManagerAdRequest? = null
        private set

    /** A destroyed view tells its listener nothing more. */
    fun destroy() {
        adListener = null
    }

    fun setAdSizes(vararg adSizes: AdSize) {
        this.adSizes = adSizes.toList()
    }

    /**
     * Keeps the request, shows nothing, and posts onAdFailedToLoad to the main thread: no fill,
     * or an invalid request when no ad unit id was set. The listener set at delivery time is told.
     */
    fun loadAd(request: AdManagerAdRequest) {
        lastRequest = request
        val error = if (adUnitId.isNullOrEmpty()) {
            LoadAdError(LoadAdError.ERROR_CODE_INVALID_REQUEST, "The ad unit ID is missing; no ad can be loaded.")
        } else {
            LoadAdError(LoadAdError.ERROR_CODE_NO_FILL, "No ad is available (no fill): this is a stand-in for the Mobile Ads SDK.")
        }
        mainHandler.post { adListener?.onAdFailedToLoad(error) }
    }
}
