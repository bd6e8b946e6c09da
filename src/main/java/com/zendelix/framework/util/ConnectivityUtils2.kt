/*
 * Reports that no network is connected, by negating the SDK's network-availability check.
 */
package com.zendelix.framework.util

import android.content.Context
import com.zendelix.sdk.utils.ConnectivityUtils

object ConnectivityUtils2 {
    /**
     * No network is connected.
     */
    @JvmStatic
    fun isOffline(context: Context): Boolean = !ConnectivityUtils.isNetworkAvailable(context)
}
