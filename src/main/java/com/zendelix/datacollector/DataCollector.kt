package com.zendelix.datacollector

import android.location.Location

/**
 * The GPS data collector: its listener and the states a recording goes through.
 */
object DataCollector {

    /**
     * Told of the collector's fixes, statistics, state and GPS signal.
     */
    interface DataCollectorListener {
        fun onTrackingThresholdCrossed(isLowSpeed: Boolean)

        fun onLocationsUpdated(locations: List<Location>)

        fun onDataUpdated(data: DataCollectorBundle)

        fun onStateChanged(previous: DataCollectorStatus, current: DataCollectorStatus)

        /**
         * [gpsSignalMissing] when no fix came for a while; [gpsEnabled] whether the GPS provider
         * is switched on.
         */
        fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean)
    }

    enum class DataCollectorStatus { STARTED, PAUSED, STOPPED }
}

/**
 * A snapshot of the recording's statistics.
 */
class DataCollectorBundle
