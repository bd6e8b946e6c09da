package com.zendelix.showcase.features

import android.content.Context
import com.zendelix.framework.util.ConnectivityUtils2

/**
 * Whether the app sells subscriptions, and the features that are on only while the app can reach
 * the platform.
 */
class FeatureToggles(context: Context) {

    val isSubscribed: Boolean = context.resources.getBoolean(com.zendelix.navigation.R.bool.subscriptions__enabled)

    companion object {
        /** The online features (web pages such as the membership page, downloads, prices) while the device is online. */
        @JvmStatic
        fun isOnline(context: Context): Boolean = !ConnectivityUtils2.isOffline(context)
    }
}
