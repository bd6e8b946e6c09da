/*
 * Central analytics facade that maps fragment classes to screen labels and forwards named events
 * to FirebaseAppAnalytics, with a few setters also updating FirebaseAnalyticsHelper. The user's
 * opt-in for analytics and for error reports lives in the "preferences_analytics" shared
 * preferences, and both default to true. initialize must run first: it sets up both helpers, then
 * applies the stored analytics flag to each. setAnalyticsEnabled later changes both helpers and
 * the stored flag together.
 */
package com.zendelix.showcase

import android.app.Application
import android.content.Context
import androidx.fragment.app.Fragment
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.community.ProLandingSliderFragment
import com.zendelix.showcase.community.login.LoginFragment
import com.zendelix.showcase.content.gallery.ImageGalleryFragment
import com.zendelix.showcase.content.gallery.ImageGalleryPagerFragment
import com.zendelix.showcase.framework.MenuScreen
import com.zendelix.showcase.modules.DetailPageFragment
import com.zendelix.showcase.modules.DiscoverFragment
import com.zendelix.showcase.modules.EditProfileFragment
import com.zendelix.showcase.modules.ListFragment
import com.zendelix.showcase.modules.MapListModule
import com.zendelix.showcase.modules.MyPageModule
import com.zendelix.showcase.modules.ProfileFragment
import com.zendelix.showcase.modules.SearchFragment
import com.zendelix.showcase.modules.TourPlannerFragment
import com.zendelix.showcase.modules.TrackRecorderModuleFragment
import com.zendelix.showcase.settings.SettingsFragment

object AnalyticsTracker {

    /**
     * Matches the exact runtime class with ===, so a subclass of a listed fragment falls through
     * to null. Several classes share a label: both gallery fragments give IMAGE_GALLERY, and
     * ListFragment and MapListModule give LIST. MAP is never returned here.
     */
    fun getScreen(fragment: Fragment): ScreenName? {
        val clazz = fragment.javaClass

        if (clazz === TrackRecorderModuleFragment::class.java) {
            return ScreenName.TRACK_RECORDER
        }

        if (clazz === DiscoverFragment::class.java) {
            return ScreenName.DISCOVER
        }

        if (clazz === SearchFragment::class.java) {
            return ScreenName.SEARCH
        }

        if (clazz === MyPageModule::class.java) {
            return ScreenName.MY_PAGE
        }

        if (clazz === ProfileFragment::class.java) {
            return ScreenName.PROFILE
        }

        if (clazz === EditProfileFragment::class.java) {
            return ScreenName.EDIT_PROFILE
        }

        if (clazz === SettingsFragment::class.java) {
            return ScreenName.SETTINGS
        }

        if (clazz === MenuScreen::class.java) {
            return ScreenName.MENU
        }

        if (clazz === DetailPageFragment::class.java) {
            return ScreenName.DETAIL_PAGE
        }

        if (clazz === ImageGalleryFragment::class.java) {
            return ScreenName.IMAGE_GALLERY
        }

        if (clazz === ImageGalleryPagerFragment::class.java) {
            return ScreenName.IMAGE_GALLERY
        }

        if (clazz === TourPlannerFragment::class.java) {
            return ScreenName.TOUR_PLANNER
        }

        if (clazz === ProLandingSliderFragment::class.java) {
            return ScreenName.PRO_LANDING_SLIDER
        }

        if (clazz === ListFragment::class.java) {
            return ScreenName.LIST
        }

        if (clazz === MapListModule::class.java) {
            return ScreenName.LIST
        }

        if (clazz === LoginFragment::class.java) {
            return ScreenName.LOGIN
        }

        return null
    }

    @JvmStatic
    fun initialize(application: Application) {
        // Both helpers are initialized before either receives the enabled flag.
        FirebaseAnalyticsHelper.initialize(application)
        FirebaseAppAnalytics.initialize(application)
        // Reads the persisted choice, which is true if the user never changed it.
        val enabled = isAnalyticsEnabled(application)
        FirebaseAppAnalytics.setAnalyticsEnabled(enabled)
        FirebaseAnalyticsHelper.setAnalyticsEnabled(enabled)
    }

    /**
     * Event methods forward to FirebaseAppAnalytics only. The sign-up, user attribute, custom
     * dimension and enable setters also update FirebaseAnalyticsHelper.
     */
    @JvmStatic
    fun trackFragment(screenName: String?, fragment: Fragment?) {
        // Both arguments are passed through as given, nulls included.
        FirebaseAppAnalytics.trackScreen(screenName, fragment)
    }

    @JvmStatic
    fun trackSearchResults(searchTerm: String?, itemName: String?) {
        FirebaseAppAnalytics.trackSearchResults(searchTerm, itemName)
    }

    @JvmStatic
    fun trackSearch(searchTerm: String?, itemName: String?) {
        FirebaseAppAnalytics.trackSearch(searchTerm, itemName)
    }

    @JvmStatic
    fun trackSearchAroundHere(searchTerm: String?) {
        FirebaseAppAnalytics.trackSearchAroundHere(searchTerm)
    }

    /**
     * With no argument, "Zendelix" is used as the method.
     */
    @JvmStatic
    fun trackLogin(loginMethod: String = "Zendelix") {
        FirebaseAppAnalytics.trackLogin(loginMethod)
    }

    @JvmStatic
    fun trackSignUpAndSetSignUpMethod(application: Application, signUpMethod: String = "Zendelix") {
        // The event is sent first, then the same method string is stored on the helper.
        FirebaseAppAnalytics.trackSignUp(signUpMethod)
        FirebaseAnalyticsHelper.setSignUpMethod(signUpMethod)
    }

    @JvmStatic
    fun trackBeginCheckout(type: String, id: String) {
        FirebaseAppAnalytics.trackBeginCheckout(type, id)
    }

    @JvmStatic
    fun trackPurchaseProAndSetUserAttribute(application: Application, price: String?, currency: String?) {
        // The same price and currency go both into the purchase event and into the helper's user
        // attribute.
        FirebaseAppAnalytics.trackPurchasePro(price, currency)
        FirebaseAnalyticsHelper.setUserAttribute(price, currency)
    }

    @JvmStatic
    fun trackPurchaseProPlusAndSetCustomDimension(application: Application, price: String?, currency: String?) {
        // For Pro Plus the price and currency are stored as a custom dimension rather than a user
        // attribute.
        FirebaseAppAnalytics.trackPurchaseProPlus(price, currency)
        FirebaseAnalyticsHelper.setCustomDimension(price, currency)
    }

    @JvmStatic
    fun trackPurchaseTour(id: String, price: String?, currency: String?) {
        FirebaseAppAnalytics.trackPurchaseTour(id, price, currency)
    }

    @JvmStatic
    fun trackPurchaseBook(id: String, price: String?, currency: String?) {
        FirebaseAppAnalytics.trackPurchaseBook(id, price, currency)
    }

    @JvmStatic
    fun trackViewItem(type: String, category: String?, id: String, name: String) {
        FirebaseAppAnalytics.trackViewItem(type, category, id, name)
    }

    @JvmStatic
    fun trackViewItemPremiumUnowned(type: String, category: String?, id: String, name: String) {
        FirebaseAppAnalytics.trackViewItemPremiumUnowned(type, category, id, name)
    }

    @JvmStatic
    fun trackViewItemPremiumOwned(type: String, category: String?, id: String, name: String) {
        FirebaseAppAnalytics.trackViewItemPremiumOwned(type, category, id, name)
    }

    @JvmStatic
    fun trackSelectContent(category: String?, name: String?) {
        FirebaseAppAnalytics.trackSelectContent(category, name)
    }

    @JvmStatic
    fun trackAppOpen(level: Int?, orientation: String) {
        // level may be null and is forwarded unchanged, as in the navigation, map-layer and
        // compass calls below.
        FirebaseAppAnalytics.trackAppOpen(level, orientation)
    }

    @JvmStatic
    fun trackSkylineWantedButNotOwned() {
        FirebaseAppAnalytics.trackSkylineWantedButNotOwned()
    }

    // ProBanner

    @JvmStatic
    fun trackProBannerImpression(type: ImpressionType) {
        FirebaseAppAnalytics.trackProBannerImpression(type)
    }

    @JvmStatic
    fun trackProBannerClick(type: ImpressionType) {
        FirebaseAppAnalytics.trackProBannerClick(type)
    }

    /**
     * One constant per place a Pro banner can appear. Each constant carries a lowercase string id,
     * and the enum value itself is what goes to FirebaseAppAnalytics.
     */
    enum class ImpressionType(val impressionType: String) {
        MY_PAGE("mypage"),
        MAP_LAYER_BANNER("map_layer_panel"),
        MAP_LAYER_PRO_FEATURE("map_layer_panel_pro_feature"),
        MENU("menu"),
        SNIPPET_LIST("snippet_list"),
        SETTINGS("settings"),
        CREATE_LIST("create_list"),
        OFFLINE_DOWNLOAD("offline_download"),
        MY_MAP("mymap"),
        DYNAMICLINK("dynamiclink");
    }

    @JvmStatic
    fun trackNavigationStart(level: Int?) {
        // Start, finish, abort and replace are separate events, each carrying the same optional
        // level.
        FirebaseAppAnalytics.trackNavigationStart(level)
    }

    @JvmStatic
    fun trackNavigationFinish(level: Int?) {
        FirebaseAppAnalytics.trackNavigationFinish(level)
    }

    @JvmStatic
    fun trackNavigationAbort(level: Int?) {
        FirebaseAppAnalytics.trackNavigationAbort(level)
    }

    @JvmStatic
    fun trackNavigationReplace(level: Int?) {
        FirebaseAppAnalytics.trackNavigationReplace(level)
    }

    @JvmStatic
    fun trackOfflineDownloadStart(ooiType: OoiType) {
        // Offline download events come in pairs. One form takes an OoiType and the other takes a
        // map name, and abort and finish also carry the bytes downloaded as a Double.
        FirebaseAppAnalytics.trackOfflineDownloadStart(ooiType)
    }

    @JvmStatic
    fun trackOfflineDownloadStartMap(mapName: String) {
        FirebaseAppAnalytics.trackOfflineDownloadStartMap(mapName)
    }

    @JvmStatic
    fun trackOfflineDownloadAbort(ooiType: OoiType, bytesDownloaded: Double) {
        FirebaseAppAnalytics.trackOfflineDownloadAbort(ooiType, bytesDownloaded)
    }

    @JvmStatic
    fun trackOfflineDownloadAbortMap(mapName: String, bytesDownloaded: Double) {
        FirebaseAppAnalytics.trackOfflineDownloadAbortMap(mapName, bytesDownloaded)
    }

    @JvmStatic
    fun trackOfflineDownloadFinished(ooiType: OoiType, bytesDownloaded: Double) {
        FirebaseAppAnalytics.trackOfflineDownloadFinished(ooiType, bytesDownloaded)
    }

    @JvmStatic
    fun trackOfflineDownloadFinishedMap(mapName: String, bytesDownloaded: Double) {
        FirebaseAppAnalytics.trackOfflineDownloadFinishedMap(mapName, bytesDownloaded)
    }

    @JvmStatic
    fun trackChallengeSignUp(id: String, name: String) {
        // Challenge events all take the challenge's id and display name.
        FirebaseAppAnalytics.trackChallengeSignUp(id, name)
    }

    @JvmStatic
    fun trackChallengeLeave(id: String, name: String) {
        FirebaseAppAnalytics.trackChallengeLeave(id, name)
    }

    @JvmStatic
    fun trackChallengeShared(id: String, name: String) {
        FirebaseAppAnalytics.trackChallengeShared(id, name)
    }

    @JvmStatic
    fun trackAudioguideEnabled() {
        // Audio guide toggles are argument-free events, while hits and playback starts carry the
        // item's type, category, id and name.
        FirebaseAppAnalytics.trackAudioguideEnabled()
    }

    @JvmStatic
    fun trackAudioguideDisabled() {
        FirebaseAppAnalytics.trackAudioguideDisabled()
    }

    @JvmStatic
    fun trackAudioguideHit(type: String, category: String?, id: String, name: String) {
        FirebaseAppAnalytics.trackAudioguideHit(type,
                category,
                id,
                name
        )
    }

    @JvmStatic
    fun trackAudioguideStartedPlaying(type: String, category: String?, id: String, name: String) {
        FirebaseAppAnalytics.trackAudioguideStartedPlaying(type,
                category,
                id,
                name
        )
    }

    // tracking Social Media Platform shares

    fun trackShare(id: String, name: String, type: String, category: String?, platformName: String) {
        // The argument order changes here: the platform name goes last, and the call is forwarded
        // as a social-share event.
        FirebaseAppAnalytics.trackSocialShare(id, name, type, category, platformName)
    }

    fun trackViewRangerEvent(eventName: String) {
        FirebaseAppAnalytics.trackViewRangerEvent(eventName)
    }

    @JvmStatic
    fun trackPrivacyPolicyOpened() {
        FirebaseAppAnalytics.trackPrivacyPolicyOpened()
    }

    @JvmStatic
    fun trackMapProButtonTapped() {
        FirebaseAppAnalytics.trackMapProButtonTapped()
    }

    @JvmStatic
    fun trackMapLayerChange(title: String, enabled: Boolean, level: Int?) {
        FirebaseAppAnalytics.trackMapLayerChange(title, enabled, level)
    }

    @JvmStatic
    fun trackCompassOpened(level: Int?) {
        FirebaseAppAnalytics.trackCompassOpened(level)
    }

    @JvmStatic
    fun trackCompassPositionShared(level: Int?) {
        FirebaseAppAnalytics.trackCompassPositionShared(level)
    }

    /**
     * Opt-out model: a missing key reads as true.
     */
    @JvmStatic
    fun isAnalyticsEnabled(application: Application): Boolean =
        application.getSharedPreferences("preferences_analytics", Context.MODE_PRIVATE)
            .getBoolean("preferences_analytics_state", true)

    /**
     * The change takes effect on both helpers immediately. apply updates the in-memory preferences
     * at once and writes to disk asynchronously, so a following isAnalyticsEnabled already sees
     * the new value.
     */
    @JvmStatic
    fun setAnalyticsEnabled(application: Application, enabled: Boolean) {
        FirebaseAppAnalytics.setAnalyticsEnabled(enabled)
        FirebaseAnalyticsHelper.setAnalyticsEnabled(enabled)
        application.getSharedPreferences("preferences_analytics", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("preferences_analytics_state", enabled)
            .apply()
    }

    /**
     * Stored in the same preferences file as the analytics flag under its own key, and also true
     * by default.
     */
    @JvmStatic
    fun isErrorReportEnabled(application: Application): Boolean =
        application.getSharedPreferences("preferences_analytics", Context.MODE_PRIVATE)
            .getBoolean("preferences_error_report_state", true)

    /**
     * Only persists the choice; nothing else is notified here, so it matters only to code that
     * later reads isErrorReportEnabled.
     */
    @JvmStatic
    fun setErrorReportEnabled(application: Application, enabled: Boolean) {
        application.getSharedPreferences("preferences_analytics", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("preferences_error_report_state", enabled)
            .apply()
    }

    /**
     * screenClassName is the human-readable label for each screen; getScreen returns only a subset
     * of these constants.
     */
    enum class ScreenName(val screenClassName: String) {
        TRACK_RECORDER("Track Recorder"),
        TOUR_PLANNER("Tour Planner"),
        MAP("Map"),
        MY_PAGE("My Page"),
        PROFILE("Profile"),
        EDIT_PROFILE("Edit Profile"),
        DETAIL_PAGE("Detail Page"),
        LIST("List"),
        DISCOVER("Discover"),
        SEARCH("Search"),
        SETTINGS("Settings"),
        MENU("Menu"),
        PRO_LANDING_SLIDER("Pro Landing"),
        LOGIN("Login"),
        IMAGE_GALLERY("Image Gallery");
    }

}
