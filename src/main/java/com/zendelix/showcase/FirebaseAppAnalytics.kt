/*
 * Wraps Firebase Analytics and Firebase Dynamic Links in static calls that turn app actions into
 * named events with Bundle parameters. initialize must run first: it creates both clients and
 * records the font scale user property. Until then every track method does nothing, because each
 * one reaches the clients through null-safe access. Most methods build a Bundle of standard
 * Firebase parameter keys, or a "level" string, and log one event; app open and the pro banner
 * methods log two. Dynamic links reach MainActivity in one of two ways: handleDynamicLinkIntent
 * turns them into a new intent, while trackDynamicLinks only reads them and logs them.
 */
package com.zendelix.showcase

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.provider.Settings
import androidx.fragment.app.Fragment
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.framework.AppLog

object FirebaseAppAnalytics {

    /**
     * Null until initialize runs, so events logged before that are dropped without any error.
     */
    private var analytics: FirebaseAnalytics? = null

    /**
     * Null until initialize runs; both dynamic link methods check it before use.
     */
    private var dynamicLinks: FirebaseDynamicLinks? = null

    @JvmStatic
    fun initialize(application: Application) {
        // Initialises the default Firebase app before the getInstance calls below, which depend on
        // it.
        FirebaseApp.initializeApp(application.applicationContext)

        analytics = FirebaseAnalytics.getInstance(application)
        dynamicLinks = FirebaseDynamicLinks.getInstance()

        // FONT_SCALE falls back to 1 when unset, and is multiplied by 100 to give a percentage: a
        // scale of 1.5 becomes 150f and is sent as "150". toInt truncates, so any fraction left
        // after the multiplication is dropped rather than rounded.
        val fontScale = Settings.System.getFloat(application.contentResolver, Settings.System.FONT_SCALE, 1f) * 100f
        analytics?.setUserProperty(UserProperty.FontScaleFactor.getUserProperty(), fontScale.toInt().toString())
    }

    @JvmStatic
    fun setAnalyticsEnabled(enabled: Boolean) {
        // Only forwards the flag; the object keeps no copy of it, so a call made before initialize
        // is lost.
        analytics?.setAnalyticsCollectionEnabled(enabled)
    }

    @JvmStatic
    fun handleDynamicLinkIntent(activity: MainActivity) {
        // Resolves the dynamic link from the activity's current intent. When link data is present,
        // IntentFactory builds an app intent from the link and passes it to onNewIntent. Because
        // the listener is registered with the activity, the Task API removes it if the activity
        // stops before the result arrives.
        dynamicLinks?.getDynamicLink(activity.intent)
            ?.addOnSuccessListener(activity) { pendingDynamicLinkData ->
                if (pendingDynamicLinkData != null) {
                    activity.onNewIntent(IntentFactory.createIntent(activity, pendingDynamicLinkData.link))
                }
            }
    }

    @JvmStatic
    fun trackDynamicLinks(activity: MainActivity) {
        // Copies the field into a local and returns early if initialize has not run, instead of
        // using the null-safe chain seen in the other methods.
        val dynamicLinks = dynamicLinks ?: return
        // Consumes the pending dynamic link without opening it
        dynamicLinks.getDynamicLink(activity.intent)
            ?.addOnSuccessListener(activity) { pendingDynamicLinkData ->
                logDroppedDynamicLink(pendingDynamicLinkData)
            }
    }

    /**
     * Writes a fixed debug line and never reads its argument, so null and non-null link data log
     * the same message.
     */
    private fun logDroppedDynamicLink(pendingDynamicLinkData: PendingDynamicLinkData?) {
        AppLog.debug("FirebaseAppAnalytics", "Dropped dynamic link data")
    }

    @JvmStatic
    fun trackScreen(screenName: String?, fragment: Fragment?) {
        // Needs a fragment whose context is an Activity. A null fragment, a detached one, or any
        // non-Activity context returns without logging.
        val activity = fragment?.context as? Activity ?: return
        // screenName may be null. The screen class comes from AnalyticsTracker's lookup for this
        // fragment and is null when that lookup finds nothing.
        analytics?.setCurrentScreen(activity, screenName, AnalyticsTracker.getScreen(fragment)?.screenClassName)
    }

    @JvmStatic
    fun trackSearchResults(searchTerm: String?, itemName: String?) {
        val params = Bundle().apply {
            // Null search terms and item names are sent as empty strings, so both keys are always
            // present.
            putString(FirebaseAnalytics.Param.SEARCH_TERM, searchTerm ?: "")
            putString(FirebaseAnalytics.Param.ITEM_NAME, itemName ?: "")
        }
        analytics?.logEvent(FirebaseAnalytics.Event.VIEW_SEARCH_RESULTS, params)
    }

    @JvmStatic
    fun trackSearch(searchTerm: String?, itemName: String?) {
        // Sends the same parameters as trackSearchResults under the standard search event instead.
        val params = Bundle().apply {
            putString(FirebaseAnalytics.Param.SEARCH_TERM, searchTerm ?: "")
            putString(FirebaseAnalytics.Param.ITEM_NAME, itemName ?: "")
        }
        analytics?.logEvent(FirebaseAnalytics.Event.SEARCH, params)
    }

    @JvmStatic
    fun trackSearchAroundHere(searchTerm: String?) {
        val params = Bundle().apply {
            putString(FirebaseAnalytics.Param.SEARCH_TERM, searchTerm ?: "")
        }
        // Uses a custom event name and sends only the search term, with null mapped to an empty
        // string.
        analytics?.logEvent("search_around_here", params)
    }

    @JvmStatic
    fun trackLogin(signUpMethod: String) {
        val params = Bundle().apply {
            // Login and sign-up send the same method key and are told apart only by event name.
            putString(FirebaseAnalytics.Param.METHOD, signUpMethod)
        }
        analytics?.logEvent(FirebaseAnalytics.Event.LOGIN, params)
    }

    @JvmStatic
    fun trackSignUp(signUpMethod: String) {
        val params = Bundle().apply {
            putString(FirebaseAnalytics.Param.METHOD, signUpMethod)
        }
        analytics?.logEvent(FirebaseAnalytics.Event.SIGN_UP, params)
    }

    @JvmStatic
    fun trackBeginCheckout(type: String, id: String) {
        val params = Bundle().apply {
            // The type goes under the item category key and the id under the item id key.
            putString(FirebaseAnalytics.Param.ITEM_CATEGORY, type)
            putString(FirebaseAnalytics.Param.ITEM_ID, id)
        }
        analytics?.logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, params)
    }

    @JvmStatic
    fun trackPurchasePro(price: String?, currency: String?) {
        val params = Bundle().apply {
            // Currency and price are put as given, so a null becomes a null entry in the Bundle
            // instead of being replaced. The price travels as a string, not a number.
            putString(FirebaseAnalytics.Param.CURRENCY, currency)
            putString(FirebaseAnalytics.Param.PRICE, price)
        }
        analytics?.logEvent("ecommerce_purchase_pro", params)
    }

    @JvmStatic
    fun trackPurchaseProPlus(price: String?, currency: String?) {
        // Same parameters as trackPurchasePro; only the event name differs.
        val params = Bundle().apply {
            putString(FirebaseAnalytics.Param.CURRENCY, currency)
            putString(FirebaseAnalytics.Param.PRICE, price)
        }
        analytics?.logEvent("ecommerce_purchase_proplus", params)
    }

    @JvmStatic
    fun trackPurchaseTour(id: String, price: String?, currency: String?) {
        val params = Bundle().apply {
            // Adds the item id to the purchase parameters. trackPurchaseBook below builds the
            // identical Bundle under its own event name.
            putString(FirebaseAnalytics.Param.ITEM_ID, id)
            putString(FirebaseAnalytics.Param.CURRENCY, currency)
            putString(FirebaseAnalytics.Param.PRICE, price)
        }
        analytics?.logEvent("ecommerce_purchase_tour", params)
    }

    @JvmStatic
    fun trackPurchaseBook(id: String, price: String?, currency: String?) {
        val params = Bundle().apply {
            putString(FirebaseAnalytics.Param.ITEM_ID, id)
            putString(FirebaseAnalytics.Param.CURRENCY, currency)
            putString(FirebaseAnalytics.Param.PRICE, price)
        }
        analytics?.logEvent("ecommerce_purchase_book", params)
    }

    @JvmStatic
    fun trackViewItem(type: String, category: String?, id: String, name: String) {
        val params = Bundle().apply {
            // The type goes under the content type key and the category under the item category
            // key. The two premium variants below send the same four keys under custom event
            // names.
            putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category)
            putString(FirebaseAnalytics.Param.ITEM_ID, id)
            putString(FirebaseAnalytics.Param.ITEM_NAME, name)
            putString(FirebaseAnalytics.Param.CONTENT_TYPE, type)
        }
        analytics?.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params)
    }

    @JvmStatic
    fun trackViewItemPremiumUnowned(type: String, category: String?, id: String, name: String) {
        val params = Bundle().apply {
            putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category)
            putString(FirebaseAnalytics.Param.ITEM_ID, id)
            putString(FirebaseAnalytics.Param.ITEM_NAME, name)
            putString(FirebaseAnalytics.Param.CONTENT_TYPE, type)
        }
        analytics?.logEvent("view_item_premium_unowned", params)
    }

    @JvmStatic
    fun trackViewItemPremiumOwned(type: String, category: String?, id: String, name: String) {
        val params = Bundle().apply {
            putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category)
            putString(FirebaseAnalytics.Param.ITEM_ID, id)
            putString(FirebaseAnalytics.Param.ITEM_NAME, name)
            putString(FirebaseAnalytics.Param.CONTENT_TYPE, type)
        }
        analytics?.logEvent("view_item_premium_owned", params)
    }

    @JvmStatic
    fun trackSelectContent(category: String?, name: String?) {
        val params = Bundle().apply {
            // Both values may be null and are put as they are.
            putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category)
            putString(FirebaseAnalytics.Param.ITEM_NAME, name)
        }
        analytics?.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params)
    }

    @JvmStatic
    fun trackAppOpen(level: Int?, orientation: String) {
        val params = Bundle().apply {
            // A missing level is sent as the string "-1" and is never omitted; level 3 becomes
            // "3". Every method here that takes a level maps it the same way.
            putString("level", level?.toString() ?: "-1")
        }
        analytics?.logEvent(FirebaseAnalytics.Event.APP_OPEN, params)

        // The orientation string itself becomes the event name and is logged with no parameters,
        // so each call records two events.
        analytics?.logEvent(orientation, null)
    }

    @JvmStatic
    fun trackSkylineWantedButNotOwned() {
        analytics?.logEvent("skyline_wanted_but_not_owned", null)
    }

    @JvmStatic
    fun trackProBannerImpression(type: AnalyticsTracker.ImpressionType) {
        // Logs a type-specific event, made of "pro_banner_impression_" plus the type's
        // impressionType, then a generic event, so the generic count covers every type.
        analytics?.logEvent("pro_banner_impression_" + type.impressionType, null)
        analytics?.logEvent("pro_banner_impression", null)
    }

    @JvmStatic
    fun trackProBannerClick(type: AnalyticsTracker.ImpressionType) {
        // Same two-event pattern as impressions, one event per type plus one generic click event.
        analytics?.logEvent("pro_banner_click_" + type.impressionType, null)
        analytics?.logEvent("pro_banner_click", null)
    }

    @JvmStatic
    fun trackNavigationStart(level: Int?) {
        val params = Bundle().apply {
            // The four navigation methods differ only in event name; each sends the level as a
            // string.
            putString("level", level?.toString() ?: "-1")
        }
        analytics?.logEvent("navigation_start", params)
    }

    @JvmStatic
    fun trackNavigationFinish(level: Int?) {
        val params = Bundle().apply {
            putString("level", level?.toString() ?: "-1")
        }
        analytics?.logEvent("navigation_finish", params)
    }

    @JvmStatic
    fun trackNavigationAbort(level: Int?) {
        val params = Bundle().apply {
            putString("level", level?.toString() ?: "-1")
        }
        analytics?.logEvent("navigation_abort", params)
    }

    @JvmStatic
    fun trackNavigationReplace(level: Int?) {
        val params = Bundle().apply {
            putString("level", level?.toString() ?: "-1")
        }
        analytics?.logEvent("navigation_replace", params)
    }

    @JvmStatic
    fun trackOfflineDownloadStart(ooiType: OoiType) {
        val params = Bundle().apply {
            // Sends the OoiType's raw value as the content type. The map variant below logs the
            // same event name but puts the map name under the content key instead.
            putString(FirebaseAnalytics.Param.CONTENT_TYPE, ooiType.mRawValue)
        }
        analytics?.logEvent("offline_download_start", params)
    }

    @JvmStatic
    fun trackOfflineDownloadStartMap(mapName: String) {
        val params = Bundle().apply {
            putString(FirebaseAnalytics.Param.CONTENT, mapName)
        }
        analytics?.logEvent("offline_download_start", params)
    }

    @JvmStatic
    fun trackOfflineDownloadAbort(ooiType: OoiType, bytesDownloaded: Double) {
        val params = Bundle().apply {
            // The downloaded amount is sent as Double.toString, so 1024.0 becomes "1024.0" rather
            // than a numeric parameter.
            putString(FirebaseAnalytics.Param.VALUE, bytesDownloaded.toString())
            putString(FirebaseAnalytics.Param.CONTENT_TYPE, ooiType.mRawValue)
        }
        analytics?.logEvent("offline_download_abort", params)
    }

    @JvmStatic
    fun trackOfflineDownloadAbortMap(mapName: String, bytesDownloaded: Double) {
        val params = Bundle().apply {
            putString(FirebaseAnalytics.Param.VALUE, bytesDownloaded.toString())
            putString(FirebaseAnalytics.Param.CONTENT, mapName)
        }
        analytics?.logEvent("offline_download_abort", params)
    }

    @JvmStatic
    fun trackOfflineDownloadFinished(ooiType: OoiType, bytesDownloaded: Double) {
        val params = Bundle().apply {
            // Same keys as the abort event, logged when a download finishes.
            putString(FirebaseAnalytics.Param.VALUE, bytesDownloaded.toString())
            putString(FirebaseAnalytics.Param.CONTENT_TYPE, ooiType.mRawValue)
        }
        analytics?.logEvent("offline_download_finished", params)
    }

    @JvmStatic
    fun trackOfflineDownloadFinishedMap(mapName: String, bytesDownloaded: Double) {
        val params = Bundle().apply {
            putString(FirebaseAnalytics.Param.VALUE, bytesDownloaded.toString())
            putString(FirebaseAnalytics.Param.CONTENT, mapName)
        }
        analytics?.logEvent("offline_download_finished", params)
    }

    @JvmStatic
    fun trackChallengeSignUp(id: String, name: String) {
        val params = Bundle().apply {
            // The challenge methods all send the id and name under the item id and item name keys
            // and differ only in event name.
            putString(FirebaseAnalytics.Param.ITEM_ID, id)
            putString(FirebaseAnalytics.Param.ITEM_NAME, name)
        }
        analytics?.logEvent("challenge_signup", params)
    }

    @JvmStatic
    fun trackChallengeLeave(id: String, name: String) {
        val params = Bundle().apply {
            putString(FirebaseAnalytics.Param.ITEM_ID, id)
            putString(FirebaseAnalytics.Param.ITEM_NAME, name)
        }
        analytics?.logEvent("challenge_leave", params)
    }

    @JvmStatic
    fun trackChallengesRecommendedShowAll() {
        // Logged with an empty Bundle, where the pro banner events pass null.
        analytics?.logEvent("challenges_recommended_showall", Bundle())
    }

    @JvmStatic
    fun trackChallengesMyShowAll() {
        analytics?.logEvent("challenges_my_showall", Bundle())
    }

    @JvmStatic
    fun trackChallengeShared(id: String, name: String) {
        val params = Bundle().apply {
            putString(FirebaseAnalytics.Param.ITEM_ID, id)
            putString(FirebaseAnalytics.Param.ITEM_NAME, name)
        }
        analytics?.logEvent("challenge_shared", params)
    }

    @JvmStatic
    fun trackChallengeFeaturedTapped() {
        analytics?.logEvent("challenge_featured_tapped", Bundle())
    }

    @JvmStatic
    fun trackAudioguideEnabled() {
        analytics?.logEvent("audioguide_enabled", Bundle())
    }

    @JvmStatic
    fun trackAudioguideDisabled() {
        analytics?.logEvent("audioguide_disabled", Bundle())
    }

    @JvmStatic
    fun trackAudioguideHit(type: String, category: String?, id: String, name: String) {
        val params = Bundle().apply {
            putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category)
            putString(FirebaseAnalytics.Param.ITEM_ID, id)
            putString(FirebaseAnalytics.Param.ITEM_NAME, name)
            putString(FirebaseAnalytics.Param.CONTENT_TYPE, type)
        }
        analytics?.logEvent("audioguide_hit", params)
    }

    @JvmStatic
    fun trackAudioguideStartedPlaying(type: String, category: String?, id: String, name: String) {
        val params = Bundle().apply {
            putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category)
            putString(FirebaseAnalytics.Param.ITEM_ID, id)
            putString(FirebaseAnalytics.Param.ITEM_NAME, name)
            putString(FirebaseAnalytics.Param.CONTENT_TYPE, type)
        }
        analytics?.logEvent("audioguide_started_playing", params)
    }

    fun trackSocialShare(id: String, name: String, type: String, category: String?, platformName: String) {
        val params = Bundle().apply {
            putString(FirebaseAnalytics.Param.ITEM_ID, id)
            putString(FirebaseAnalytics.Param.ITEM_NAME, name)
            putString(FirebaseAnalytics.Param.CONTENT_TYPE, type)
            putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category)
        }
        analytics?.logEvent("social_share_$platformName", params)
    }

    fun trackViewRangerEvent(eventName: String) {
        // The given name becomes part of the event name, so each distinct eventName counts as a
        // separate event.
        analytics?.logEvent("viewranger_$eventName", Bundle())
    }

    fun trackPrivacyPolicyOpened() {
        analytics?.logEvent("privacy_policy_opened", Bundle())
    }

    @JvmStatic
    fun trackMapLayerChange(title: String, enabled: Boolean, level: Int?) {
        val params = Bundle().apply {
            putString("level", level?.toString() ?: "-1")
            // The only boolean parameter in this object. The layer title is appended to
            // "mlp_change_", so each layer is logged as its own event.
            putBoolean("checked", enabled)
        }
        analytics?.logEvent("mlp_change_" + title, params)
    }

    @JvmStatic
    fun trackMapProButtonTapped() {
        analytics?.logEvent("map_pro_button_tapped", Bundle())
    }

    @JvmStatic
    fun trackCompassOpened(level: Int?) {
        val params = Bundle().apply {
            // Sends only the level, mapped to "-1" when it is missing.
            putString("level", level?.toString() ?: "-1")
        }
        analytics?.logEvent("compass_opened", params)
    }

    @JvmStatic
    fun trackCompassPositionShared(level: Int?) {
        val params = Bundle().apply {
            putString("level", level?.toString() ?: "-1")
        }
        // Same level parameter as compass_opened, logged under its own event name.
        analytics?.logEvent("compass_position_shared", params)
    }
}
