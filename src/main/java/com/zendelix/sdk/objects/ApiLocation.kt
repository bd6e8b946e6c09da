/*
 * A position that keeps a missing altitude as NaN in memory but leaves it out of JSON. distanceTo
 * uses the haversine formula and destinationPoint uses the spherical forward formula, both on a
 * mean earth radius in meters. Builder copies a location so its altitude alone can be changed.
 */
package com.zendelix.sdk.objects

import com.fasterxml.jackson.annotation.JsonAlias
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A position in degrees, with its altitude in meters where known (NaN where not).
 */
class ApiLocation @JsonCreator constructor(
    @JsonProperty("latitude") @JsonAlias("lat") val latitude: Double,
    @JsonProperty("longitude") @JsonAlias("lon") val longitude: Double,
    @JsonProperty("altitude") altitude: Double? = null
) {
    /**
     * Jackson does not write this property directly. A null altitude from JSON or from the
     * constructor becomes NaN, and altitudeOrNull turns it back into null for output.
     */
    @get:JsonIgnore
    val altitude: Double = altitude ?: Double.NaN

    /**
     * With NON_NULL, a location without altitude is written with no "altitude" field at all.
     */
    @get:JsonProperty("altitude")
    @get:JsonInclude(JsonInclude.Include.NON_NULL)
    private val altitudeOrNull: Double? get() = altitude.takeUnless { it.isNaN() }

    fun hasAltitude(): Boolean = !altitude.isNaN()

    /** A point on earth: latitude and longitude are numbers within their ranges. */
    @get:JsonIgnore
    val isValid: Boolean
        get() = latitude in -90.0..90.0 && longitude in -180.0..180.0

    /**
     * The great-circle distance in meters.
     */
    fun distanceTo(other: ApiLocation): Float {
        val dLat = Math.toRadians(other.latitude - latitude)
        val dLng = Math.toRadians(other.longitude - longitude)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(latitude)) * cos(Math.toRadians(other.latitude)) * sin(dLng / 2) * sin(dLng / 2)
        // The coercion keeps rounding from pushing a out of 0..1, which would make sqrt or asin
        // return NaN. Example: (0,0) to (0,1) gives a≈7.615e-5, so the distance is 2·R·0.0087266 ≈
        // 111195 m.
        return (2 * EARTH_RADIUS * asin(sqrt(a.coerceIn(0.0, 1.0)))).toFloat()
    }

    /**
     * The position [distance] meters away along the great circle that leaves here at [bearing]
     * degrees (0 north, 90 east).
     */
    fun destinationPoint(distance: Double, bearing: Double): ApiLocation {
        val angle = distance / EARTH_RADIUS
        val course = Math.toRadians(bearing)
        val lat = Math.toRadians(latitude)
        val destinationLat = asin(sin(lat) * cos(angle) + cos(lat) * sin(angle) * cos(course))
        val destinationLng = Math.toRadians(longitude) +
            atan2(sin(course) * sin(angle) * cos(lat), cos(angle) - sin(lat) * sin(destinationLat))
        // The result has no altitude. The longitude is folded into -180..180, for example 190
        // becomes (190+540)%360-180 = -170.
        return ApiLocation(Math.toDegrees(destinationLat), (Math.toDegrees(destinationLng) + 540) % 360 - 180)
    }

    fun newBuilder() = Builder(this)

    /**
     * Altitudes are compared with compareTo so that two NaN altitudes count as equal, which ==
     * alone would deny.
     */
    override fun equals(other: Any?) = other is ApiLocation && other.latitude == latitude &&
        other.longitude == longitude && other.altitude.compareTo(altitude) == 0

    /**
     * This matches equals, because every NaN altitude hashes the same.
     */
    override fun hashCode() = (latitude.hashCode() * 31 + longitude.hashCode()) * 31 + altitude.hashCode()

    override fun toString() = "ApiLocation($latitude, $longitude, $altitude)"

    class Builder(private val location: ApiLocation) {
        private var altitude: Double = location.altitude

        fun altitude(altitude: Double) = apply { this.altitude = altitude }

        /**
         * A NaN altitude goes back as null, which the constructor turns into NaN again. Latitude
         * and longitude are copied unchanged.
         */
        fun build() = ApiLocation(location.latitude, location.longitude, altitude.takeUnless { it.isNaN() })
    }

    companion object {
        private const val EARTH_RADIUS = 6371008.8
    }
}
