/*
 * Gives the newest fix among the last known locations of the device's enabled providers.
 */
package com.zendelix.sdk

import android.content.Context
import android.location.Location
import android.location.LocationManager

/**
 * The device's last known location, for requests that rank results by distance.
 */
class OALocationDataSource(private val context: Context) {

    val lastLocation: Location?
        get() {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
            return try {
                // Providers with no fix drop out and the latest time wins; if none is left, the
                // result is null.
                locationManager.getProviders(true).mapNotNull { locationManager.getLastKnownLocation(it) }.maxByOrNull { it.time }
            } catch (e: SecurityException) {
                // Without location permission the lookup throws, which here counts as no location.
                null
            }
        }
}
