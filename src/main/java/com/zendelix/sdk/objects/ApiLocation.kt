package com.zendelix.sdk.objects

/**
 * A position in degrees.
 */
class ApiLocation(val latitude: Double, val longitude: Double)
