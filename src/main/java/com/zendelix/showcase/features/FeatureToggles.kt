package com.zendelix.showcase.features

import android.content.Context
import com.zendelix.framework.util.ConnectivityUtils2

/**
 * Features that are on only while the app can reach the platform.
 */
object FeatureToggles {

    /** The online features (web pages such as the membership page, downloads) while the device is online. */
    @JvmStatic
    fun isOnline(context: Context): Boolean = !ConnectivityUtils2.isOffline(context)
}
