package com.zendelix.sdk.api.routing

import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.edit.RoutingMode

/**
 * A route asked for between two points: the profile and mode to route with, the speed in km/h
 * for the walking time, and the properties the lines should carry.
 */
class RoutingQuery private constructor(builder: Builder) {
    val properties: Set<Property> = builder.properties
    val from: ApiLocation? = builder.from
    val to: ApiLocation? = builder.to
    val mode: RoutingMode? = builder.mode
    val profile: String? = builder.profile
    val speed: Double? = builder.speed

    enum class Property(val rawValue: String) { WAYTYPE("waytype"), CROSSING("crossing"), CARRY("carry") }

    class Builder {
        internal var properties: Set<Property> = emptySet()
        internal var from: ApiLocation? = null
        internal var to: ApiLocation? = null
        internal var mode: RoutingMode? = null
        internal var profile: String? = null
        internal var speed: Double? = null

        fun properties(properties: Set<Property>) = apply { this.properties = properties }
        fun from(from: ApiLocation) = apply { this.from = from }
        fun to(to: ApiLocation) = apply { this.to = to }
        fun mode(mode: RoutingMode) = apply { this.mode = mode }
        fun profile(profile: String) = apply { this.profile = profile }
        fun speed(speed: Double) = apply { this.speed = speed }
        fun build() = RoutingQuery(this)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
