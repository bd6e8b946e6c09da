/*
 * Shows one Google Ad Manager banner inside a frame layout that starts hidden. Construction takes
 * the banner type, position and size from arguments or XML attributes. Unless prepare is false,
 * prepareView then builds an AdManagerAdView with the matching banner id from AdsManager. No ad is
 * requested until loadAd runs, which adds targeting for the user's membership level, the app
 * language and the detailed object's type. The loaded flag, set by the ad listener, stops repeat
 * requests until clearLoaded or a new prepareView resets it. It also makes onShownCallback fire at
 * once when assigned late.
 */
package com.zendelix.showcase.framework.views

import android.app.Application
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.zendelix.alpenverein.R
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.AdsManager
import com.zendelix.showcase.ResourceIds
import com.zendelix.showcase.ooieditor.UserProfileLiveData
import com.zendelix.showcase.framework.AdMobUtils.BannerType
import com.zendelix.showcase.framework.AppLog
import kotlin.math.min

class AdMobView : FrameLayout {

    private var adView: AdManagerAdView? = null
    /**
     * When true the banner is requested in BANNER size, otherwise in MEDIUM_RECTANGLE; init forces
     * it on for EXTERNAL_SMALL and ZENDELIX_INTERNAL.
     */
    private var small: Boolean = false
    private var bannerType: BannerType = BannerType.EXTERNAL

    /**
     * Position of the ad in the displayed ads. Can ad more ads than we have banners stored.
     */
    private var position: Int = 0
    private var ooi: OoiDetailed? = null
    /**
     * Set only in onAdLoaded, and loadAd does nothing while it is true. It is cleared by
     * clearLoaded and when prepareView replaces the ad view.
     */
    private var loaded = false

    /**
     * Called once an ad has loaded, or right away when set after that.
     */
    var onShownCallback: (() -> Unit)? = null
        set(value) {
            // The field is stored first, so besides this immediate call the callback also runs on
            // every later onAdLoaded.
            field = value
            if (loaded && value != null) {
                value()
            }
        }

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, contentDetailed: OoiDetailed?) : super(context) {
        init(context, contentDetailed = contentDetailed)
    }

    constructor(context: Context,
                attributeSet: AttributeSet?) : super(context, attributeSet) {
        init(context, attributeSet)
    }

    constructor(context: Context,
                bannerType: BannerType,
                position: Int) : super(context) {
        init(context, bannerType = bannerType, position = position)
    }

    constructor(context: Context,
                bannerType: BannerType,
                prepare: Boolean) : super(context) {
        // With prepare false no ad view exists yet, and setPosition has to be called to build one
        // before loadAd can do anything.
        init(context, bannerType = bannerType, prepare = prepare)
    }

    private fun init(context: Context,
                     set: AttributeSet? = null,
                     bannerType: BannerType = BannerType.EXTERNAL,
                     position: Int = 0,
                     contentDetailed: OoiDetailed? = null,
                     prepare: Boolean = true) {

        // Hide by default.
        visibility = View.GONE

        this.bannerType = bannerType
        this.position = position
        this.ooi = contentDetailed

        set?.let { attrs ->
            val attributes = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.AdMobView)

            // Indices read here are 2 for small, 1 for the banner type and 0 for the position, and
            // each falls back to the value already set.
            small = attributes.getBoolean(2, small)

            // An unknown integer makes fromInternalValue return null, so the type passed to init
            // stays.
            this.bannerType = BannerType.fromInternalValue(
                attributes.getInt(1, bannerType.internalValue)) ?: bannerType
            this.position = attributes.getInteger(0, position)

            attributes.recycle()
        }

        small = small || this.bannerType == BannerType.EXTERNAL_SMALL || this.bannerType == BannerType.ZENDELIX_INTERNAL

        if (prepare) {
            prepareView()
        }
    }

    /**
     * Builds a new ad view for this position on every call, in place of the one before. loadAd has
     * to be called afterwards to request an ad.
     */
    fun setPosition(position: Int) {
        this.position = position
        prepareView()
    }

    private fun prepareView() {
        val adsManager = AdsManager
        // With ads disabled nothing is built, and any earlier ad view is left as it was.
        if (!adsManager.isAdsEnabled(context)) {
            return
        }

        // An ad view made before, for another position, is taken out and destroyed; the new one
        // can load.
        this.adView?.let { removeView(it); it.destroy(); loaded = false }
        val adView = AdManagerAdView(context)
        adView.setAdSizes(if (small) AdSize.BANNER else AdSize.MEDIUM_RECTANGLE)

        val bannerIds = adsManager.getBannerIds(context, bannerType)

        // Positions past the end use the last banner, e.g. three ids and position 5 give min(5, 2)
        // = 2. The requested position stays stored and is logged beside the clamped one.
        val position = min(position, (bannerIds?.size ?: 1) - 1)
        // Without banner ids, no ad unit is set, nothing is added as a child and no ad view is kept,
        // so loadAd does nothing.
        bannerIds?.get(position)?.let { bannerId ->
            adView.adUnitId = bannerId

            AppLog.d("AdView",
                "AdMobView::prepareView() - Load ad: $bannerType with position: ${this.position} -> Get Banner #$position")
            adView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    loaded = true
                    onShownCallback?.invoke()
                    AppLog.d("AdMobView", "onAdLoaded")
                }

                // A failure only logs and loaded stays false, so a later loadAd sends a new
                // request.
                override fun onAdFailedToLoad(error: LoadAdError) {
                    AppLog.e("AdMobView", "onAdFailedToLoad ${error.message}")
                }
            }

            addView(adView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL))
        }

        this.adView = adView.takeIf { bannerIds != null }
    }

    /**
     * Only read when loadAd builds targeting, so a change applies to the next request and not to
     * an ad already loaded.
     */
    fun setOoi(ooiDetailed: OoiDetailed?) {
        ooi = ooiDetailed
    }

    private fun buildCustomTargeting(): Map<String, String> {
        val targeting = LinkedHashMap<String, String>()

        // Levels 2, 1, 0 and -1 map to fixed labels, and a missing profile or membership maps to
        // "none". Any other level adds no userLevel key.
        when (UserProfileLiveData.get(context.applicationContext as Application).value?.membership?.level) {
            2 -> {
                targeting["userLevel"] = "proPlus"
            }
            1 -> {
                targeting["userLevel"] = "pro"
            }
            0 -> {
                targeting["userLevel"] = "basic"
            }
            -1 -> {
                targeting["userLevel"] = "unknown"
            }
            null -> {
                targeting["userLevel"] = "none"
            }
        }

        // Default targeting
        targeting["language"] = context.getString(R.string.app__system_language_code)
        // The type key is added only when an object with a type came in through a constructor or
        // setOoi.
        ooi?.type?.let {
            targeting["type"] = it.mRawValue
        }

        return targeting
    }

    /**
     * Lets the next loadAd request a fresh ad into the same view.
     */
    fun clearLoaded() {
        loaded = false
    }

    fun loadAd() {
        if (!loaded) {
            // adView is null when ads were disabled at prepare time, when no banner ids existed or
            // when prepare was skipped.
            adView?.let { adView ->
                val request = AdManagerAdRequest.Builder()

                buildCustomTargeting().forEach { (key, value) ->
                    request.addCustomTargeting(key, value)
                }

                adView.loadAd(request.build())
                AppLog.d("AdView", "Load ad at position: $position")
            }
        }
    }

}
