/*
 * Builds the SDK entry point on top of OA by rewriting the caller's configuration before the
 * superclass sees it. createConfiguration adds a user agent, locales, a layered request delegate,
 * fresh local data sources and, if a developer setting asks for one, a different API server. After
 * OA is constructed, the init block passes this instance to the delegate and data sources that
 * need it. Each module accessor then builds an API object that shares this instance and its
 * configuration, and clearCache also clears the API response cache.
 */
package com.zendelix.sdk

import android.content.Context
import android.os.Build
import android.os.LocaleList

import androidx.preference.PreferenceManager

import com.zendelix.resources.Resources2
import com.zendelix.sdk.api.CmsApi
import com.zendelix.sdk.api.buddybeacon.BuddyBeaconApi
import com.zendelix.sdk.api.community.CommunityApiX
import com.zendelix.sdk.api.coroutine.RequestDelegate
import com.zendelix.sdk.api.filter.FilterApiX
import com.zendelix.sdk.api.iap.InAppPurchasesApi
import com.zendelix.sdk.api.map.MapApi
import com.zendelix.sdk.api.navigation.NavigationApi
import com.zendelix.sdk.api.platformdata.PlatformDataApiX
import com.zendelix.sdk.api.project.ProjectApiX
import com.zendelix.sdk.api.requests.CmsRequestDelegate
import com.zendelix.sdk.api.requests.RLocRequestTransformer
import com.zendelix.sdk.api.requests.TokenRequestTransformer
import com.zendelix.sdk.api.requests.WrapAndTransformRequestDelegate
import com.zendelix.sdk.api.routing.RoutingApi
import com.zendelix.sdk.api.socialshareimage.SocialShareImageApi
import com.zendelix.sdk.api.staticmap.StaticMapApi
import com.zendelix.sdk.api.sync.LocalCommunityDataSource
import com.zendelix.sdk.api.sync.LocalContentReachDataSource
import com.zendelix.sdk.api.sync.LocalContentsDataSource
import com.zendelix.sdk.api.sync.LocalNavigationDataSource
import com.zendelix.sdk.api.sync.LocalProjectDataSource
import com.zendelix.sdk.api.sync.LocalWeatherDataSource
import com.zendelix.sdk.api.util.UtilImpl

import java.util.Locale

import kotlin.jvm.JvmStatic

import okhttp3.Credentials
import okhttp3.Request

/**
 * The main OA actor, with all modules from OA plus additional modules such as Project and Community X.
 */
class OAX @JvmOverloads constructor(
    context: Context,
    configuration: Configuration = ManifestReader.getConfiguration(context)
        ?: throw IllegalArgumentException("Configuration must not be null")
) : OA(context, createConfiguration(context, configuration)) {

    /**
     * Runs after OA's constructor, so the objects created in createConfiguration can only get
     * their back-reference here. They could not get it earlier, because the instance did not exist
     * while the configuration was being built. The nullable casts with ?. skip any entry that is
     * null.
     */
    init {
        (getConfiguration().requestDelegate as OARequestDelegate?)?.setOA(this)
        (getConfiguration().contentsDataSource as LocalContentsDataSource?)?.setOA(this)
        (getConfiguration().communityDataSource as LocalCommunityDataSource?)?.setOA(this)
        (getConfiguration().contentReachDataSource as LocalContentReachDataSource?)?.setOA(this)
        (getConfiguration().weatherDataSource as LocalWeatherDataSource?)?.setOA(this)
    }

    /**
     * Each accessor below builds a new module object on every call and nothing is cached, so a
     * caller that needs one module instance to persist must keep the returned object.
     */
    fun inAppPurchases(): InAppPurchasesModule {
        return InAppPurchasesApi(this, configuration)
    }

    fun communityX(): CommunityModuleX {
        return CommunityApiX(this, configuration)
    }

    fun cms(): CmsModule {
        return CmsApi(this, configuration)
    }

    fun util(): UtilModule {
        return UtilImpl(this, configuration)
    }

    fun filterX(): FilterModule {
        return FilterApiX(this, configuration)
    }

    fun platformDataX(): PlatformDataModuleX {
        return PlatformDataApiX(this, configuration)
    }

    fun projectX(): ProjectModuleX {
        // Unlike the data sources stored in the configuration, this project data source is created
        // and linked to this instance on every projectX call.
        return ProjectApiX(this, configuration, LocalProjectDataSource().apply { setOA(this@OAX) })
    }

    fun routing(): RoutingModule {
        return RoutingApi(this, configuration)
    }

    fun staticMap(): StaticMapModule {
        return StaticMapApi(this, configuration)
    }

    fun navigation(): NavigationModule {
        // Each navigation() call gets its own local navigation data source, wired to this instance
        // the same way as in projectX.
        return NavigationApi(this, configuration, LocalNavigationDataSource().apply { setOA(this@OAX) })
    }

    fun buddyBeacon(): BuddyBeaconModule {
        return BuddyBeaconApi(this, configuration)
    }

    fun map(): MapModule {
        return MapApi(this, configuration)
    }

    fun weather(): WeatherModule {
        return com.zendelix.sdk.api.weather.WeatherApi(this, configuration)
    }

    fun socialShareImage(): SocialShareImageModule {
        return SocialShareImageApi(this, configuration)
    }

    /**
     * Calls the superclass first, then empties the ApiCache for this context, which is the cache
     * behind the ApiCacheRequestDelegate set up in createConfiguration.
     */
    override fun clearCache() {
        super.clearCache()
        ApiCache.instance(context).evictAll()
    }

    /**
     * These helpers run inside the constructor's superclass argument, before any instance exists,
     * so they have to live in the companion.
     */
    companion object {
        /**
         * Used as the fallback basic-auth pair in createConfiguration when an approval or
         * development server is chosen and the base configuration has no credentials.
         */
        const val API_CREDENTIALS_USERNAME = "API_USERNAME_PLACEHOLDER"
        const val API_CREDENTIALS_PASSWORD = "API_PASSWORD_PLACEHOLDER"

        @JvmStatic
        fun userAgent(context: Context): String {
            // Joins a resource prefix, a fixed build string, the device model, the Android release
            // and the default language. For example, model Pixel 7, release 14 and language en
            // give prefix/3.7.10-2365466 (trailhub; Pixel 7; Android 14; en).
            return "${context.getString(Resources2.StringResources.userAgentPrefix)}/3.7.10-2365466 (trailhub; ${Build.MODEL}; Android ${Build.VERSION.RELEASE}; ${Locale.getDefault().language})"
        }

        private fun deviceLocales(): List<Locale> {
            // On API 24 and above, the adjusted default LocaleList is copied in its own order.
            // Older devices report only the single default locale.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                LocaleList.getAdjustedDefault().let { adjustedLocaleList ->
                    buildList {
                        (0 until adjustedLocaleList.size()).forEach { index ->
                            adjustedLocaleList.get(index).let { locale ->
                                add(locale)
                            }
                        }
                    }
                }
            } else {
                listOf(Locale.getDefault())
            }
        }

        /**
         * Returns a new configuration derived from the base one; the base configuration itself is
         * only read.
         */
        private fun createConfiguration(
            context: Context,
            baseConfiguration: Configuration
        ): Configuration {
            // The developer server settings come from the app's default shared preferences.
            val debugPreferences = PreferenceManager.getDefaultSharedPreferences(context)

            // A developer setting may select a different API server than the base configuration.
            val serverConfig =
                if (debugPreferences.getBoolean(
                        context.getString(Resources2.StringResources.developerApiServerEnabled),
                        false
                    )
                ) {
                    val apiServer =
                        debugPreferences.getString(
                            context.getString(Resources2.StringResources.developerApiServer),
                            null
                        )
                    val defaultApiServer =
                        context.getString(Resources2.StringResources.developerApiServerDefault)

                    // An unset value, or the one equal to the default entry, leaves serverConfig
                    // null, so the base configuration's server is kept.
                    if (apiServer != null && apiServer != defaultApiServer) {
                        val productionApiServer =
                            context.getString(Resources2.StringResources.developerApiServerProduction)
                        val approvalApiServer =
                            context.getString(Resources2.StringResources.developerApiServerApproval)
                        val developmentApiServer =
                            context.getString(Resources2.StringResources.developerApiServerDevelopment)
                        val otherApiServer =
                            context.getString(Resources2.StringResources.developerApiServerOther)

                        // The stored value is matched against the labels from the string
                        // resources. An unknown value gives null, which again keeps the base
                        // server.
                        when {
                            apiServer == productionApiServer -> {
                                Configuration.ApiServer.production()
                            }
                            apiServer == approvalApiServer -> {
                                Configuration.ApiServer.approval()
                            }
                            apiServer == developmentApiServer -> {
                                Configuration.ApiServer.development()
                            }
                            apiServer == otherApiServer -> {
                                val otherApiServerUrl =
                                    debugPreferences.getString(
                                        context.getString(Resources2.StringResources.developerApiServerOtherUrl),
                                        null
                                    )
                                // The other choice needs a stored URL. Without one, nothing is
                                // overridden.
                                if (otherApiServerUrl != null) {
                                    Configuration.ApiServer.other(otherApiServerUrl)
                                } else {
                                    null
                                }
                            }
                            else -> {
                                null
                            }
                        }
                    } else {
                        null
                    }
                } else {
                    null
                }

            // Applies to requests whose API name starts with geosearch/regions or suggest. The ==
            // true comparison turns a path with no extractable API name into false.
            val rlocRequestTransformer = RLocRequestTransformer { request: Request ->
                CmsRequestDelegate.extractApiName(request.url.encodedPath)?.run {
                    startsWith("geosearch/regions") || startsWith("suggest")
                } == true
            }

            // The cache delegate is always the innermost layer. With the CMS flag on, it is
            // wrapped in CmsRequestDelegate and the token transformer accepts every request. With
            // the flag off, the token transformer accepts only requests whose API name starts with
            // contents. In both cases the RLoc transformer is added the same way.
            val requestDelegate: RequestDelegate =
                ApiCacheRequestDelegate(context).let { cacheRequestDelegate ->
                    if (context.resources.getBoolean(Resources2.BoolResources.useCmsRequestDelegate)) {
                        WrapAndTransformRequestDelegate(
                            CmsRequestDelegate(cacheRequestDelegate),
                            listOf(
                                TokenRequestTransformer { true },
                                rlocRequestTransformer
                            )
                        )
                    } else {
                        WrapAndTransformRequestDelegate(
                            cacheRequestDelegate,
                            listOf(
                                TokenRequestTransformer { request: Request ->
                                    CmsRequestDelegate.extractApiName(request.url.encodedPath)
                                        ?.startsWith("contents") == true
                                },
                                rlocRequestTransformer
                            )
                        )
                    }
                }

            // The data sources are created here without an OA reference and are linked in the init
            // block. The locale comes from a resource language string and does not depend on the
            // device locale list.
            val configuration = baseConfiguration
                .newBuilder()
                .userAgent(userAgent(context))
                .locale(Locale(context.getString(Resources2.StringResources.localeLanguage)))
                .deviceLocales(deviceLocales())
                .requestDelegate(requestDelegate)
                .contentsDataSource(LocalContentsDataSource())
                .communityDataSource(LocalCommunityDataSource())
                .contentReachDataSource(LocalContentReachDataSource())
                .weatherDataSource(LocalWeatherDataSource())
                .locationDataSource(OALocationDataSource(context))

            // The server is overridden only when its value differs from the base one. For example,
            // a base production server with development chosen leads to the credentialed branch,
            // while choosing the same server changes nothing.
            if (serverConfig != null && serverConfig.value != baseConfiguration.apiServer.value) {
                // Approval and development servers get the base configuration's credentials if
                // there are any, otherwise Credentials.basic built from the companion constants.
                // Production and other servers get null credentials.
                if (serverConfig.isApproval || serverConfig.isDevelopment) {
                    configuration.apiServer(
                        serverConfig,
                        baseConfiguration.credentials
                            ?: Credentials.basic(
                                API_CREDENTIALS_USERNAME,
                                API_CREDENTIALS_PASSWORD
                            )
                    )
                } else {
                    configuration.apiServer(serverConfig, null)
                }
            }

            return configuration.build()
        }
    }
}
