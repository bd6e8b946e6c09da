/*
 * Answers connectivity questions from the connectivity service's active network information, which
 * both public checks read through one private lookup.
 */
package com.zendelix.sdk.utils

import android.content.Context
import android.net.ConnectivityManager

object ConnectivityUtils {

    /**
     * A network is connected, whichever it is.
     */
    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean = activeNetwork(context)?.isConnected == true

    /**
     * False when the service or the active network is absent, or when the connected network is not
     * Wi-Fi.
     */
    @JvmStatic
    fun isWifiAvailable(context: Context): Boolean =
        activeNetwork(context)?.let { it.isConnected && it.type == ConnectivityManager.TYPE_WIFI } == true

    @Suppress("DEPRECATION")
    private fun activeNetwork(context: Context) =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo
}
