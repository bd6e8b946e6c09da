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
     * Matching uses exact class identity, so subclasses of these fragments return null. Two
     * fragments each map to IMAGE_GALLERY and to LIST, and MAP is never returned here.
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

    /**
     * Both trackers are initialized before the stored preference is applied, so they start with
     * the user's saved choice.
     */
    @JvmStatic
    fun initialize(application: Application) {
        FirebaseAnalyticsHelper.initialize(application)
        AnalyticsTracker2.initialize(application)
        val enabled = isAnalyticsEnabled(application)
        AnalyticsTracker2.setAnalyticsEnabled(enabled)
        FirebaseAnalyticsHelper.setAnalyticsEnabled(enabled)
    }

    /**
     * Event methods forward to AnalyticsTracker2 only. The sign-up, user attribute, custom
     * dimension and enable setters also update FirebaseAnalyticsHelper.
     */
    @JvmStatic
    fun trackFragment(screenName: String?, fragment: Fragment?) {
        AnalyticsTracker2.trackScreen(screenName, fragment)
    }

    @JvmStatic
    fun trackEvent(category: String?, action: String?) {
        AnalyticsTracker2.trackSearchResults(category, action)
    }

    @JvmStatic
    fun setProperty(key: String?, value: String?) {
        AnalyticsTracker2.trackSearch(key, value)
    }

    @JvmStatic
    fun trackEvent(event: String?) {
        AnalyticsTracker2.trackSearchAroundHere(event)
    }

    /**
     * With no argument, "Zendelix" is used as the method.
     */
    @JvmStatic
    fun trackSignUp(signUpMethod: String = "Zendelix") {
        AnalyticsTracker2.trackLogin(signUpMethod)
    }

    @JvmStatic
    fun setSignUpMethod(application: Application, signUpMethod: String = "Zendelix") {
        AnalyticsTracker2.trackSignUp(signUpMethod)
        FirebaseAnalyticsHelper.setSignUpMethod(signUpMethod)
    }

    @JvmStatic
    fun trackContent(type: String, id: String) {
        AnalyticsTracker2.trackBeginCheckout(type, id)
    }

    @JvmStatic
    fun setUserAttribute(application: Application, key: String?, value: String?) {
        AnalyticsTracker2.trackPurchasePro(key, value)
        FirebaseAnalyticsHelper.setUserAttribute(key, value)
    }

    @JvmStatic
    fun setCustomDimension(application: Application, key: String?, value: String?) {
        AnalyticsTracker2.trackPurchaseProPlus(key, value)
        FirebaseAnalyticsHelper.setCustomDimension(key, value)
    }

    @JvmStatic
    fun trackObject(id: String, type: String?, name: String?) {
        AnalyticsTracker2.trackPurchaseTour(id, type, name)
    }

    @JvmStatic
    fun trackObjectAction(id: String, type: String?, name: String?) {
        AnalyticsTracker2.trackPurchaseBook(id, type, name)
    }

    @JvmStatic
    fun trackItem(type: String, subType: String?, id: String, name: String) {
        AnalyticsTracker2.trackViewItem(type, subType, id, name)
    }

    @JvmStatic
    fun trackItemAction(type: String, subType: String?, id: String, name: String) {
        AnalyticsTracker2.trackViewItemPremiumUnowned(type, subType, id, name)
    }

    @JvmStatic
    fun trackItemView(type: String, subType: String?, id: String, name: String) {
        AnalyticsTracker2.trackViewItemPremiumOwned(type, subType, id, name)
    }

    @JvmStatic
    fun trackAction(action: String?, label: String?) {
        AnalyticsTracker2.trackSelectContent(action, label)
    }

    @JvmStatic
    fun trackOrientation(value: Int?, orientation: String) {
        AnalyticsTracker2.trackAppOpen(value, orientation)
    }

    @JvmStatic
    fun clearSession() {
        AnalyticsTracker2.trackSkylineWantedButNotOwned()
    }

    // ProBanner

    @JvmStatic
    fun trackImpression(type: ImpressionType) {
        AnalyticsTracker2.trackProBannerImpression(type)
    }

    @JvmStatic
    fun endImpression(type: ImpressionType) {
        AnalyticsTracker2.trackProBannerClick(type)
    }

    /**
     * The string values are independent of the constant names, so renaming a constant keeps its
     * string unchanged.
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
    fun trackCount(count: Int?) {
        AnalyticsTracker2.trackNavigationStart(count)
    }

    @JvmStatic
    fun trackTotal(total: Int?) {
        AnalyticsTracker2.trackNavigationFinish(total)
    }

    @JvmStatic
    fun trackIndex(index: Int?) {
        AnalyticsTracker2.trackNavigationAbort(index)
    }

    @JvmStatic
    fun trackPosition(position: Int?) {
        AnalyticsTracker2.trackNavigationReplace(position)
    }

    @JvmStatic
    fun trackOoiType(ooiType: OoiType) {
        AnalyticsTracker2.trackOfflineDownloadStart(ooiType)
    }

    @JvmStatic
    fun trackMapType(mapType: String) {
        AnalyticsTracker2.trackOfflineDownloadStartMap(mapType)
    }

    @JvmStatic
    fun trackOoiDistance(ooiType: OoiType, distance: Double) {
        AnalyticsTracker2.trackOfflineDownloadAbort(ooiType, distance)
    }

    @JvmStatic
    fun trackMapDistance(mapType: String, distance: Double) {
        AnalyticsTracker2.trackOfflineDownloadAbortMap(mapType, distance)
    }

    @JvmStatic
    fun trackOoiValue(ooiType: OoiType, value: Double) {
        AnalyticsTracker2.trackOfflineDownloadFinished(ooiType, value)
    }

    @JvmStatic
    fun trackMapValue(mapType: String, value: Double) {
        AnalyticsTracker2.trackOfflineDownloadFinishedMap(mapType, value)
    }

    @JvmStatic
    fun trackNamedView(id: String, name: String) {
        AnalyticsTracker2.trackChallengeSignUp(id, name)
    }

    @JvmStatic
    fun trackNamedAction(id: String, name: String) {
        AnalyticsTracker2.trackChallengeLeave(id, name)
    }

    @JvmStatic
    fun trackNamedEvent(id: String, name: String) {
        AnalyticsTracker2.trackChallengeShared(id, name)
    }

    @JvmStatic
    fun startSession() {
        AnalyticsTracker2.trackAudioguideEnabled()
    }

    @JvmStatic
    fun endSession() {
        AnalyticsTracker2.trackAudioguideDisabled()
    }

    @JvmStatic
    fun trackItemEvent(type: String, subType: String?, id: String, name: String) {
        AnalyticsTracker2.trackAudioguideHit(type,
                subType,
                id,
                name
        )
    }

    @JvmStatic
    fun trackItemClick(type: String, subType: String?, id: String, name: String) {
        AnalyticsTracker2.trackAudioguideStartedPlaying(type,
                subType,
                id,
                name
        )
    }

    // tracking Social Media Platform shares

    fun trackShare(id: String, name: String, type: String, subType: String?, platformName: String) {
        // There is no @JvmStatic here, so Java code must call this through
        // AnalyticsTracker.INSTANCE.
        AnalyticsTracker2.trackSocialShare(id, name, type, subType, platformName)
    }

    fun trackEventName(eventName: String) {
        AnalyticsTracker2.trackViewRangerEvent(eventName)
    }

    @JvmStatic
    fun flushEvents() {
        AnalyticsTracker2.trackPrivacyPolicyOpened()
    }

    @JvmStatic
    fun trackLogout() {
        AnalyticsTracker2.trackMapProButtonTapped()
    }

    @JvmStatic
    fun trackPageView(title: String, isTab: Boolean, value: Int?) {
        AnalyticsTracker2.trackMapLayerChange(title, isTab, value)
    }

    @JvmStatic
    fun trackDuration(duration: Int?) {
        AnalyticsTracker2.trackCompassOpened(duration)
    }

    @JvmStatic
    fun trackDistance(distance: Int?) {
        AnalyticsTracker2.trackCompassPositionShared(distance)
    }

    /**
     * This defaults to true when nothing has been stored, so analytics stays on until the user
     * turns it off.
     */
    @JvmStatic
    fun isAnalyticsEnabled(application: Application): Boolean =
        application.getSharedPreferences("preferences_analytics", Context.MODE_PRIVATE)
            .getBoolean("preferences_analytics_state", true)

    /**
     * Both trackers switch immediately. apply() updates the in-memory preferences at once and
     * writes to disk later, so the next isAnalyticsEnabled call already sees the new value.
     */
    @JvmStatic
    fun setAnalyticsEnabled(application: Application, enabled: Boolean) {
        AnalyticsTracker2.setAnalyticsEnabled(enabled)
        FirebaseAnalyticsHelper.setAnalyticsEnabled(enabled)
        application.getSharedPreferences("preferences_analytics", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("preferences_analytics_state", enabled)
            .apply()
    }

    /**
     * Error reporting also defaults to true when the key has never been written.
     */
    @JvmStatic
    fun isErrorReportEnabled(application: Application): Boolean =
        application.getSharedPreferences("preferences_analytics", Context.MODE_PRIVATE)
            .getBoolean("preferences_error_report_state", true)

    /**
     * This only stores the flag; no tracker is informed here, so readers must call
     * isErrorReportEnabled.
     */
    @JvmStatic
    fun setErrorReportEnabled(application: Application, enabled: Boolean) {
        application.getSharedPreferences("preferences_analytics", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("preferences_error_report_state", enabled)
            .apply()
    }

    /**
     * The display names are separate from the constant names; renaming a constant leaves its
     * string as it is.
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
