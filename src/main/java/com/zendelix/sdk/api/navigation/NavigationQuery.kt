package com.zendelix.sdk.api.navigation

import com.zendelix.sdk.RoutingModule

/**
 * What a navigation route is made with: the routing sources, the profile and speed (km/h) of the
 * category, whether the line is kept as it is instead of snapped onto the ways, and the language of
 * the instructions where the device's is not offered.
 */
class NavigationQuery private constructor(builder: Builder) {
    val sources: Set<RoutingModule.RoutingSource> = builder.sources
    val profile: String? = builder.profile
    val speed: Double? = builder.speed
    val skipSnapToNetwork: Boolean = builder.skipSnapToNetwork
    val fallbackLanguageCode: String? = builder.fallbackLanguageCode

    fun newBuilder() = Builder().sources(sources).profile(profile).speed(speed).skipSnapToNetwork(skipSnapToNetwork)
        .fallbackLanguageCode(fallbackLanguageCode)

    class Builder internal constructor() {
        internal var sources: Set<RoutingModule.RoutingSource> = emptySet()
        internal var profile: String? = null
        internal var speed: Double? = null
        internal var skipSnapToNetwork = false
        internal var fallbackLanguageCode: String? = null

        fun sources(sources: Set<RoutingModule.RoutingSource>) = apply { this.sources = sources }
        fun profile(profile: String?) = apply { this.profile = profile }
        fun speed(speed: Double?) = apply { this.speed = speed }
        fun skipSnapToNetwork(skipSnapToNetwork: Boolean) = apply { this.skipSnapToNetwork = skipSnapToNetwork }
        fun fallbackLanguageCode(fallbackLanguageCode: String?) = apply { this.fallbackLanguageCode = fallbackLanguageCode }
        fun build() = NavigationQuery(this)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

/**
 * The timeouts of the navigation requests in milliseconds.
 */
class NavigationConfiguration(val connectTimeout: Long, val writeTimeout: Long, val readTimeout: Long) {

    fun newBuilder() = Builder(connectTimeout, writeTimeout, readTimeout)

    class Builder(private var connectTimeout: Long, private var writeTimeout: Long, private var readTimeout: Long) {
        fun connectTimeout(millis: Long) = apply { connectTimeout = millis }
        fun writeTimeout(millis: Long) = apply { writeTimeout = millis }
        fun readTimeout(millis: Long) = apply { readTimeout = millis }
        fun build() = NavigationConfiguration(connectTimeout, writeTimeout, readTimeout)
    }
}
