/*
 * Publishes a MapConfig that pairs the current user with the project's map configuration, and
 * reloads it when the user's membership level changes. User emissions make the inner
 * MapConfigurationLiveData load or force-reload. Its results come back into this mediator, which
 * publishes them and hands them to OfflineMapFiles. Once OfflineMapFiles finishes, the new level
 * is stored and the map cache is cleared. The user callback must set userLoaded before any load,
 * and a null configuration schedules a delayed retry on a main-thread handler.
 */
package com.zendelix.showcase.ooieditor

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.core.content.edit
import androidx.lifecycle.MutableLiveData
import com.zendelix.framework.SingletonHolder
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.ConnectivityUtils
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.framework.AppLog
import com.zendelix.showcase.map.data.MapCacheManager
import com.zendelix.showcase.map.MapConfig
import com.zendelix.showcase.offline.OfflineMapFiles
import com.zendelix.sdk.objects.project.map.MapConfiguration

class UserMapsLiveData private constructor(application: Application) : OaxMediatorLiveData<MapConfig?>(application) {

    /**
     * Set by the user callback before it starts any load. Both load methods and the configuration
     * callback throw IllegalStateException while it is false.
     */
    private var userLoaded = false

    private val userLiveData: UserProfileLiveData = UserProfileLiveData.get(application)
    private val mapConfigurationLiveData = MapConfigurationLiveData(application)
    private val settings: UserCacheSettings = UserCacheSettings(application)

    /**
     * Counts the short retries after a null configuration. Nothing here resets it, so once it
     * reaches ten, every later retry waits the longer delay.
     */
    private var retryCount = 0
    /**
     * Runs retries on the main thread. At most one retry stays pending, because each new post and
     * each successful load first clear the queue.
     */
    private val handler = Handler(Looper.getMainLooper())

    init {
        addSource(userLiveData) { user: User? ->
            val userLevel = user?.membership?.level ?: -1
            AppLog.d(TAG, "UserLiveData callback: userLevel:$userLevel")

            // Reads Int.MIN_VALUE until a level has been saved, so on a fresh install -1 differs
            // from it and the reload branch is taken. The stored level changes only after
            // OfflineMapFiles finishes, so until then each emission with a changed level forces
            // another reload.
            val lastKnownUserLevel = settings.userProLevel
            val appSettings = OAApplication.appSettings(application)

            // Check if user level has changed
            if (lastKnownUserLevel != userLevel) {
                AppLog.d(
                    TAG, "UserLiveData callback: userLevelChanged: " +
                            "currentUserLevel:" + userLevel + ", lastKnownUserLevel=" + lastKnownUserLevel
                )
                userLoaded = true
                mapConfigurationLiveData.reloadConfiguration(userLevel)
            } else if (appSettings != null && appSettings.isForceReloadEnabled) {
                AppLog.d(TAG, "UserLiveData callback: Force reload via developer settings with user level:$userLevel")
                userLoaded = true
                mapConfigurationLiveData.reloadConfiguration(userLevel)
            } else if (!userLoaded) {
                AppLog.d(TAG, "UserLiveData callback: !userLoaded")
                userLoaded = true
                mapConfigurationLiveData.loadConfiguration(userProLevel = userLevel)
            }
        }

        addSource(mapConfigurationLiveData) { mapConfiguration: MapConfiguration? ->
            check(userLoaded) { "loadConfiguration was called although user was not loaded" }
            AppLog.d(TAG, "Configuration callback")

            if (mapConfiguration != null) {
                // A successful load cancels any retry still waiting on the handler.
                handler.removeCallbacksAndMessages(null)
                AppLog.d(TAG, "Configuration callback: userLoaded and configuration!=nil")

                val mapConfig = MapConfig(userLiveData.value, mapConfiguration)
                setValue(mapConfig)

                // Pass the configuration on to the offline maps and check the user level
                val lastKnownUserLevel = settings.userProLevel
                val currentUserLevel = userLiveData.value?.membership?.level ?: -1

                OfflineMapFiles.update(application, mapConfig, lastKnownUserLevel, currentUserLevel) {
                    // Check if user level has changed
                    if (lastKnownUserLevel != currentUserLevel) {
                        settings.userProLevel = currentUserLevel

                        // Clear the map cache
                        MapCacheManager.get(application).clear()

                        AppLog.d(
                            MAP_CONFIGURATION_TAG, "async-callback: userLevelChanged: " +
                                    "currentUserLevel:" + currentUserLevel + ", lastKnownUserLevel="
                                    + lastKnownUserLevel
                        )
                    }
                }
            } else {
                AppLog.e(TAG, "Configuration callback: failed to load mapConfiguration: nil")

                // Reload settings, retry 10 times maximally
                val retryTimeout = if (!ConnectivityUtils.isNetworkAvailable(application) || retryCount >= 10) {
                    (3 * 5 * 1000).toLong()
                } else {
                    retryCount++
                    (5 * 1000).toLong()
                }

                handler.removeCallbacksAndMessages(null)
                // The retry reads the user level when it runs, not when it was scheduled, and
                // always force-reloads.
                handler.postDelayed({ mapConfigurationLiveData.reloadConfiguration((userLiveData.value?.membership?.level ?: -1)) }, retryTimeout)
            }
        }
    }

    fun clearSettings() {
        settings.clear()
    }

    private inner class MapConfigurationLiveData(private val context: Application) : MutableLiveData<MapConfiguration?>() {

        /**
         * Load the configuration via default [CachingOptions]
         *
         * @param userProLevel current user pro level
         */
        fun loadConfiguration(
            cachingOptions: CachingOptions = CachingOptions.builder()
                .maxStale(86400) // 1 day
                .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
                .build(), userProLevel: Int
        ) {
            check(userLoaded) { "loadConfiguration was called although user was not loaded" }

            AppLog.d(MAP_CONFIGURATION_TAG, "loadConfiguration: userProLevel?$userProLevel")

            // Cancel any pending request
            oax().cancel()

            // Keeping the old value means a failed load re-emits the last configuration, so the
            // mediator's retry path only sees null while no configuration has loaded yet.
            oax().projectX().mapConfiguration(cachingOptions).async { mapConfiguration ->
                AppLog.d(
                    MAP_CONFIGURATION_TAG, "loadConfiguration async-callback: userProLevel?" +
                            userProLevel + ", config!=null?" + (mapConfiguration != null)
                )

                // Keep the old value till we have a new one
                value = mapConfiguration ?: this@MapConfigurationLiveData.value
            }
        }

        /**
         * Forcefully reload the configuration from the server
         *
         * @param userProLevel current user pro level
         */
        fun reloadConfiguration(userProLevel: Int) {
            check(userLoaded) { "loadConfiguration was called although user was not loaded" }
            AppLog.d(MAP_CONFIGURATION_TAG, "reloadConfiguration: userProLevel $userProLevel")

            // Same request path as loadConfiguration, but with policy UPDATE and maxStale -1 in
            // place of the one-day UPDATE_BACKGROUND default.
            loadConfiguration(
                CachingOptions.builder()
                    .maxStale(-1)
                    .policy(CachingOptions.Policy.UPDATE)
                    .build(),
                userProLevel
            )
        }
    }

    /**
     * Persists the level that the last finished offline-map update saw, in the private
     * user_cache_settings preferences.
     */
    private class UserCacheSettings(context: Context) {
        private val sp: SharedPreferences = context.getSharedPreferences("user_cache_settings", Context.MODE_PRIVATE)

        var userProLevel: Int
            get() = sp.getInt(SP_KEY_USER_PRO_LEVEL, Int.MIN_VALUE)
            set(userProLevel) {
                sp.edit { putInt(SP_KEY_USER_PRO_LEVEL, userProLevel) }
            }

        fun clear() {
            // Removes every key in this file, so the stored level reads Int.MIN_VALUE again and
            // the next user emission counts as a level change.
            sp.edit().clear().apply()
        }

        companion object {
            private const val SP_KEY_USER_PRO_LEVEL = "user_pro_level"
        }
    }

    /**
     * The private constructor is reached only through this SingletonHolder, which is given
     * ::UserMapsLiveData.
     */
    companion object : SingletonHolder<UserMapsLiveData, Application>(::UserMapsLiveData) {
        private const val TAG = "UserMapsLiveData"
        private const val MAP_CONFIGURATION_TAG = "MapConfigurationLiveData"
    }
}
