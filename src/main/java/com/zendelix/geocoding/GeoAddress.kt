package com.zendelix.geocoding

/**
 * What the geocoder found for a position: its address parts, a title where the place has a name,
 * and the altitude in meters where known.
 */
data class GeoAddress(
    val title: String? = null,
    val street: String? = null,
    val housenumber: String? = null,
    val zipcode: String? = null,
    val town: String? = null,
    val county: String? = null,
    val state: String? = null,
    val country: String? = null,
    val altitude: Double? = null,
) {
    /** The address of a fix of which only its altitude is known. */
    constructor(location: android.location.Location) : this(altitude = if (location.hasAltitude()) location.altitude else null)

    val hasAltitude: Boolean get() = altitude != null
}
