package com.zendelix.showcase.buddybeacon

import android.content.Context

/**
 * The user's buddy beacon settings.
 */
class BuddyBeaconSettings(context: Context) {

    /** Kept with the privacy settings, whose switch turns the beacon on and off. */
    private val preferences = context.applicationContext.getSharedPreferences("preferences_analytics", Context.MODE_PRIVATE)

    private val manager = BuddyBeaconManager[context.applicationContext]

    /** Whether the user chose to share the position with buddies while recording. */
    val isAvailable: Boolean get() = preferences.getBoolean(KEY_AVAILABLE, false)

    /** Whether the beacon is sending now. */
    val isActive: Boolean get() = manager.isActive()

    /**
     * How often the beacon sends (ms); 0 where the user has not chosen, which leaves the app's
     * default.
     */
    fun getBeaconSendingInterval(): Long = preferences.getLong(KEY_SENDING_INTERVAL, 0L)

    private companion object {
        const val KEY_SENDING_INTERVAL = "buddy_beacon_sending_interval"
        const val KEY_AVAILABLE = "buddy_beacon_available"
    }
}
