/*
 * Sets up the app at start: ads, analytics, the tracking notification channels and the static map
 * loader for pluggable bitmaps. The companion hands out the lazily built settings and developer
 * mode, but only when the context's application is this class; any other application, or a null
 * context, gives null.
 */
package com.zendelix.showcase

import android.app.Application
import android.content.Context

class OAApplication : Application() {

    /**
     * Built on first access, then reused for the life of the application object.
     */
    private val appSettings by lazy { AppSettings(this) }
    private val developerMode by lazy { DeveloperMode(this) }

    override fun onCreate() {
        super.onCreate()
        AdsManager.initialize(this)
        AnalyticsTracker.initialize(this)
        com.zendelix.showcase.trackrecorder.TrackingChannels.create(this)
        // Static maps of bounds (such as a private zone's) come as pluggable bitmaps.
        com.zendelix.sdk.utils.glide.PluggableBitmapCreatorFactory.pluggableBitmapLoader = StaticMapUriBuilder.Loader
    }

    companion object {
        /**
         * JvmStatic lets Java call these on the class itself, without going through Companion.
         */
        @JvmStatic
        fun getAppSettings(context: Context?): AppSettings? = (context?.applicationContext as? OAApplication)?.appSettings

        @JvmStatic
        fun settings(context: Context): AppSettings? = getAppSettings(context)

        @JvmStatic
        fun appSettings(application: Application): AppSettings? = getAppSettings(application)

        @JvmStatic
        fun getDeveloperMode(context: Context): DeveloperMode? = (context.applicationContext as? OAApplication)?.developerMode
    }
}
