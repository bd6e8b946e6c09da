package com.zendelix.sdk.utils.extensions

import com.zendelix.sdk.objects.ApiLocation

/**
 * The location as the platform's requests give it: "latitude,longitude".
 */
fun ApiLocation.getRloc(): String = "$latitude,$longitude"
