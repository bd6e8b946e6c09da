package com.zendelix.showcase.framework.util

import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.sdk.objects.ApiLocation

object LocationUtils {

    @JvmStatic
    fun toApiLocation(latLng: LatLng): ApiLocation =
        ApiLocation(latLng.latitude, latLng.longitude, latLng.altitude.takeUnless { it.isNaN() || it == 0.0 })
}
