package com.zendelix.showcase.features

import android.content.Context
import com.zendelix.sdk.utils.ConnectivityUtils

/** Whether the app sells subscriptions, and whether it is online to do so. */
class FeatureToggles(context: Context) {

    val isSubscribed: Boolean = context.resources.getBoolean(com.zendelix.navigation.R.bool.subscriptions__enabled)

    companion object {
        @JvmStatic
        fun isConnected(context: Context): Boolean = ConnectivityUtils.isNetworkAvailable(context)
    }
}
