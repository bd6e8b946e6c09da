package com.zendelix.sdk

import com.zendelix.sdk.api.coroutine.RequestDelegate
import com.zendelix.sdk.api.sync.LocalCommunityDataSource
import com.zendelix.sdk.api.sync.LocalContentReachDataSource
import com.zendelix.sdk.api.sync.LocalContentsDataSource
import com.zendelix.sdk.api.sync.LocalWeatherDataSource
import java.util.Locale

/**
 * What a client is set up with: the API server and project, how requests are sent, and the local
 * data sources that answer before the server.
 */
class Configuration private constructor(builder: Builder) {
    val apiServer: ApiServer = builder.apiServer
    val credentials: String? = builder.credentials
    val project: String = builder.project
    val userAgent: String? = builder.userAgent
    val locale: Locale = builder.locale
    val deviceLocales: List<Locale> = builder.deviceLocales
    val requestDelegate: RequestDelegate? = builder.requestDelegate
    val contentsDataSource: LocalContentsDataSource? = builder.contentsDataSource
    val communityDataSource: LocalCommunityDataSource? = builder.communityDataSource
    val contentReachDataSource: LocalContentReachDataSource? = builder.contentReachDataSource
    val weatherDataSource: LocalWeatherDataSource? = builder.weatherDataSource
    val locationDataSource: OALocationDataSource? = builder.locationDataSource

    fun newBuilder(): Builder = Builder(project, apiServer).also {
        it.credentials = credentials
        it.userAgent = userAgent
        it.locale = locale
        it.deviceLocales = deviceLocales
        it.requestDelegate = requestDelegate
        it.contentsDataSource = contentsDataSource
        it.communityDataSource = communityDataSource
        it.contentReachDataSource = contentReachDataSource
        it.weatherDataSource = weatherDataSource
        it.locationDataSource = locationDataSource
    }

    class Builder internal constructor(internal val project: String, internal var apiServer: ApiServer) {
        internal var credentials: String? = null
        internal var userAgent: String? = null
        internal var locale: Locale = Locale.getDefault()
        internal var deviceLocales: List<Locale> = listOf(Locale.getDefault())
        internal var requestDelegate: RequestDelegate? = null
        internal var contentsDataSource: LocalContentsDataSource? = null
        internal var communityDataSource: LocalCommunityDataSource? = null
        internal var contentReachDataSource: LocalContentReachDataSource? = null
        internal var weatherDataSource: LocalWeatherDataSource? = null
        internal var locationDataSource: OALocationDataSource? = null

        fun apiServer(apiServer: ApiServer, credentials: String?) = apply {
            this.apiServer = apiServer
            this.credentials = credentials
        }

        fun userAgent(userAgent: String) = apply { this.userAgent = userAgent }
        fun locale(locale: Locale) = apply { this.locale = locale }
        fun deviceLocales(deviceLocales: List<Locale>) = apply { this.deviceLocales = deviceLocales }
        fun requestDelegate(requestDelegate: RequestDelegate) = apply { this.requestDelegate = requestDelegate }
        fun contentsDataSource(dataSource: LocalContentsDataSource) = apply { contentsDataSource = dataSource }
        fun communityDataSource(dataSource: LocalCommunityDataSource) = apply { communityDataSource = dataSource }
        fun contentReachDataSource(dataSource: LocalContentReachDataSource) = apply { contentReachDataSource = dataSource }
        fun weatherDataSource(dataSource: LocalWeatherDataSource) = apply { weatherDataSource = dataSource }
        fun locationDataSource(dataSource: OALocationDataSource) = apply { locationDataSource = dataSource }
        fun build() = Configuration(this)
    }

    /**
     * The base URL of an API server.
     */
    class ApiServer private constructor(val value: String) {
        val isApproval: Boolean get() = value == APPROVAL
        val isDevelopment: Boolean get() = value == DEVELOPMENT

        companion object {
            private const val PRODUCTION = "https://api.zendelix.com/"
            private const val APPROVAL = "https://approval.api.zendelix.com/"
            private const val DEVELOPMENT = "https://dev.api.zendelix.com/"

            @JvmStatic fun production() = ApiServer(PRODUCTION)
            @JvmStatic fun approval() = ApiServer(APPROVAL)
            @JvmStatic fun development() = ApiServer(DEVELOPMENT)
            @JvmStatic fun other(url: String) = ApiServer(if (url.endsWith("/")) url else "$url/")
        }
    }

    companion object {
        @JvmStatic
        fun builder(project: String, apiServer: ApiServer): Builder = Builder(project, apiServer)
    }
}
