/*
 * Gets the address of a point by asking the platform Geocoder for a single result and copying its
 * fields into a GeoAddress. It returns null if no geocoder is present, the lookup throws an
 * IOException, or no address is found.
 */
package com.zendelix.showcase.location

import android.content.Context
import android.location.Geocoder
import com.zendelix.geocoding.CachingLoader
import com.zendelix.geocoding.GeoAddress
import com.zendelix.geocoding.GeoPoint

/**
 * Loads the address of a position from Android's geocoder; null where it knows none.
 */
class AddressLoadCallback(context: Context) : CachingLoader.Loader {
    private val geocoder = Geocoder(context)

    @Suppress("DEPRECATION")
    override fun load(point: GeoPoint): GeoAddress? {
        // With no geocoding backend on the device, there is nothing to ask.
        if (!Geocoder.isPresent()) return null
        val address = try {
            // A null list and an empty list both become null here.
            geocoder.getFromLocation(point.latitude, point.longitude, 1)?.firstOrNull()
        } catch (e: java.io.IOException) {
            null
        } ?: return null
        return GeoAddress(
            title = address.featureName,
            street = address.thoroughfare,
            housenumber = address.subThoroughfare,
            zipcode = address.postalCode,
            town = address.locality,
            county = address.subAdminArea,
            state = address.adminArea,
            country = address.countryName,
        )
    }
}
