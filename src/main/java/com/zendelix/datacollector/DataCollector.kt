package com.zendelix.datacollector

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * The GPS data collector: it takes the fixes of Android's GPS provider and, while a recording is
 * started, keeps them and the statistics made from them (distance, times, speeds, ascent).
 */
class DataCollector(context: Context) {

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

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = mutableListOf<DataCollectorListener>()

    /**
     * Told of every fix, recorded or not.
     */
    var onFix: ((Location) -> Unit)? = null

    var state = DataCollectorStatus.STOPPED
        private set

    private var data = DataCollectorBundle()
    private val locations = mutableListOf<Location>()
    private val rawLocations = mutableListOf<Location>()
    private var listening = false

    /** The last recorded fix and whether a pause lies between it and the next one. */
    private var lastFix: Location? = null
    private var pausedSinceLastFix = false
    private var altitudeReference: Double? = null
    private var lowSpeed: Boolean? = null

    /**
     * While recording, no fix for [SIGNAL_TIMEOUT_MILLIS] tells the signal as missing; the next fix
     * tells it as found.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var signalMissing = false
    private val signalTimeout = Runnable {
        signalMissing = true
        listeners.toList().forEach { it.onGPSSignalStateChanged(true, isGpsEnabled()) }
    }

    val latestData: DataCollectorBundle get() = data.copy()

    /** The fixes the statistics are made from. */
    val latestLocations: List<Location> get() = locations.toList()

    /** Every fix that came while recording, as it came. */
    val originalLocations: List<Location> get() = rawLocations.toList()

    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) = onLocation(location)

        override fun onProviderEnabled(provider: String) = signalChanged(true)

        override fun onProviderDisabled(provider: String) = signalChanged(false)

        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    }

    fun registerListener(listener: DataCollectorListener) {
        if (listener !in listeners) listeners.add(listener)
    }

    fun unregisterListener(listener: DataCollectorListener) {
        listeners.remove(listener)
    }

    /**
     * Listens to the GPS provider until [release]; without the location permission no fix comes
     * and the signal is told as missing.
     */
    fun initialize() {
        if (listening) return
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MILLIS, 0f, locationListener, Looper.getMainLooper())
            listening = true
        } catch (e: SecurityException) {
            listeners.toList().forEach { it.onGPSSignalStateChanged(true, isGpsEnabled()) }
        } catch (e: IllegalArgumentException) {
            listeners.toList().forEach { it.onGPSSignalStateChanged(true, false) }
        }
    }

    fun release() {
        if (listening) locationManager.removeUpdates(locationListener)
        listening = false
        handler.removeCallbacks(signalTimeout)
    }

    /**
     * Starts a new recording, or goes on with a paused one.
     */
    fun start() {
        initialize()
        if (state == DataCollectorStatus.STARTED) return
        if (state == DataCollectorStatus.STOPPED) reset()
        if (state == DataCollectorStatus.PAUSED) pausedSinceLastFix = lastFix != null
        data.pausedSinceMilliseconds = 0
        changeState(DataCollectorStatus.STARTED)
    }

    fun pause() {
        if (state != DataCollectorStatus.STARTED) return
        data.pausedSinceMilliseconds = lastFix?.time ?: System.currentTimeMillis()
        changeState(DataCollectorStatus.PAUSED)
    }

    fun stop() {
        if (state == DataCollectorStatus.STOPPED) return
        changeState(DataCollectorStatus.STOPPED)
    }

    /**
     * Goes on from a recording made before: its totals, its fixes and its state.
     */
    fun recoverState(bundle: DataCollectorBundle, locations: List<Location>, status: DataCollectorStatus) {
        data = bundle.copy()
        this.locations.clear()
        this.locations.addAll(locations)
        rawLocations.clear()
        rawLocations.addAll(locations)
        lastFix = locations.lastOrNull()
        altitudeReference = locations.lastOrNull { it.hasAltitude() }?.altitude
        pausedSinceLastFix = status != DataCollectorStatus.STARTED && lastFix != null
        state = status
    }

    private fun reset() {
        data = DataCollectorBundle()
        locations.clear()
        rawLocations.clear()
        lastFix = null
        pausedSinceLastFix = false
        altitudeReference = null
        lowSpeed = null
    }

    private fun changeState(current: DataCollectorStatus) {
        val previous = state
        state = current
        handler.removeCallbacks(signalTimeout)
        if (current == DataCollectorStatus.STARTED) handler.postDelayed(signalTimeout, SIGNAL_TIMEOUT_MILLIS)
        listeners.toList().forEach { it.onStateChanged(previous, current) }
    }

    private fun isGpsEnabled() = try {
        locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    } catch (e: IllegalArgumentException) {
        false
    }

    private fun signalChanged(enabled: Boolean) {
        listeners.toList().forEach { it.onGPSSignalStateChanged(!enabled, enabled) }
    }

    private fun onLocation(location: Location) {
        onFix?.invoke(location)
        if (state != DataCollectorStatus.STARTED) return
        handler.removeCallbacks(signalTimeout)
        handler.postDelayed(signalTimeout, SIGNAL_TIMEOUT_MILLIS)
        if (signalMissing) {
            signalMissing = false
            listeners.toList().forEach { it.onGPSSignalStateChanged(false, true) }
        }
        rawLocations.add(Location(location))
        val previous = lastFix
        // Fixes too inaccurate, or not newer than the last one, add nothing.
        if (location.hasAccuracy() && location.accuracy > MAX_ACCURACY_METERS) return
        if (previous != null && location.time <= previous.time) return
        record(Location(location), previous)
        // The fixes go first, so that what is saved with the figures holds the fix.
        listeners.toList().forEach { it.onLocationsUpdated(latestLocations) }
        listeners.toList().forEach { it.onDataUpdated(latestData) }
    }

    private fun record(location: Location, previous: Location?) {
        locations.add(location)
        lastFix = location
        val bundle = data
        if (previous != null) {
            val distance = previous.distanceTo(location).toDouble()
            val millis = location.time - previous.time
            if (pausedSinceLastFix) {
                // The way between the last fix before the pause and the first after it is not
                // recorded; its time counts as paused.
                bundle.pausedMilliseconds += millis
            } else {
                bundle.totalDistance += distance
                bundle.trackedMilliseconds += millis
                val speed = distance / (millis / 1000.0)
                if (speed >= MOVING_SPEED) {
                    bundle.movedDistance += distance
                    bundle.movedMilliseconds += millis
                }
                val currentSpeed = if (location.hasSpeed()) location.speed.toDouble() else speed
                bundle.acceleration = (currentSpeed - bundle.currentSpeed) / (millis / 1000.0)
                bundle.currentSpeed = currentSpeed
                bundle.maxSpeed = max(bundle.maxSpeed, currentSpeed)
                if (location.hasAltitude() && previous.hasAltitude()) {
                    bundle.climbRate = (location.altitude - previous.altitude) / (millis / 60_000.0)
                }
                val isLow = currentSpeed < MOVING_SPEED
                if (lowSpeed != isLow) {
                    lowSpeed = isLow
                    listeners.toList().forEach { it.onTrackingThresholdCrossed(isLow) }
                }
            }
        }
        pausedSinceLastFix = false
        bundle.recordedMilliseconds = bundle.trackedMilliseconds + bundle.pausedMilliseconds
        if (location.hasAltitude()) addAltitude(bundle, location.altitude, previous == null && locations.size == 1)
        bundle.averageSpeed = if (bundle.movedMilliseconds > 0) bundle.movedDistance / (bundle.movedMilliseconds / 1000.0) else 0.0
        bundle.totalAverageSpeed = if (bundle.trackedMilliseconds > 0) bundle.totalDistance / (bundle.trackedMilliseconds / 1000.0) else 0.0
        bundle.metersPerMinute = bundle.currentSpeed * 60
        bundle.minutesPerMeter = if (bundle.metersPerMinute > 0) 1 / bundle.metersPerMinute else 0.0
        bundle.averageMetersPerMinute = bundle.averageSpeed * 60
        bundle.averageMinutesPerMeter = if (bundle.averageMetersPerMinute > 0) 1 / bundle.averageMetersPerMinute else 0.0
        bundle.latitude = location.latitude
        bundle.longitude = location.longitude
        if (location.hasBearing()) bundle.bearing = location.bearing
        bundle.gpsAccuracy = if (location.hasAccuracy()) location.accuracy else 0f
        bundle.gpsSignalStrength = when {
            !location.hasAccuracy() -> 0
            location.accuracy <= 10f -> 3
            location.accuracy <= 25f -> 2
            else -> 1
        }
    }

    /**
     * Ascent and descent count only climbs of at least [ELEVATION_THRESHOLD_METERS] from the last
     * counted altitude, so that the noise of the GPS altitude does not add up.
     */
    private fun addAltitude(bundle: DataCollectorBundle, altitude: Double, first: Boolean) {
        bundle.currentAltitude = altitude
        if (first || altitudeReference == null) {
            bundle.minAltitude = altitude
            bundle.maxAltitude = altitude
            altitudeReference = altitude
            return
        }
        bundle.minAltitude = min(bundle.minAltitude, altitude)
        bundle.maxAltitude = max(bundle.maxAltitude, altitude)
        val reference = altitudeReference ?: altitude
        if (abs(altitude - reference) >= ELEVATION_THRESHOLD_METERS) {
            if (altitude > reference) bundle.totalAscent += altitude - reference else bundle.totalDescent += reference - altitude
            altitudeReference = altitude
        }
    }

    private companion object {
        const val MIN_TIME_MILLIS = 1000L
        const val MAX_ACCURACY_METERS = 50f
        const val SIGNAL_TIMEOUT_MILLIS = 30_000L

        /** Meters per second from which the fixes count as moving. */
        const val MOVING_SPEED = 0.3

        const val ELEVATION_THRESHOLD_METERS = 2.0
    }
}

/**
 * A snapshot of the recording's statistics: distances in meters, altitudes in meters, speeds in
 * meters per second, times in milliseconds.
 */
class DataCollectorBundle {
    var totalAscent = 0.0
    var totalDescent = 0.0
    var totalDistance = 0.0
    var minAltitude = 0.0
    var maxAltitude = 0.0
    var currentAltitude = 0.0
    var currentSpeed = 0.0
    var maxSpeed = 0.0

    /** The speed while moving. */
    var averageSpeed = 0.0

    /** The speed over the whole time tracked. */
    var totalAverageSpeed = 0.0
    var acceleration = 0.0
    var minutesPerMeter = 0.0
    var averageMinutesPerMeter = 0.0
    var metersPerMinute = 0.0
    var averageMetersPerMinute = 0.0

    /** Meters per minute up (or down, below 0). */
    var climbRate = 0.0
    var latitude = 0.0
    var longitude = 0.0
    var movedDistance = 0.0
    var bearing = 0f
    var gpsAccuracy = 0f

    /** The time recording, without pauses. */
    var trackedMilliseconds = 0L
    var movedMilliseconds = 0L
    var pausedMilliseconds = 0L

    /** The time since the start, with pauses. */
    var recordedMilliseconds = 0L

    /** When the recording was paused (epoch milliseconds); 0 while it is not. */
    var pausedSinceMilliseconds = 0L

    /** 0 for no signal up to 3 for a fix within 10 meters. */
    var gpsSignalStrength = 0

    fun copy() = DataCollectorBundle().also {
        it.totalAscent = totalAscent; it.totalDescent = totalDescent; it.totalDistance = totalDistance
        it.minAltitude = minAltitude; it.maxAltitude = maxAltitude; it.currentAltitude = currentAltitude
        it.currentSpeed = currentSpeed; it.maxSpeed = maxSpeed; it.averageSpeed = averageSpeed
        it.totalAverageSpeed = totalAverageSpeed; it.acceleration = acceleration; it.minutesPerMeter = minutesPerMeter
        it.averageMinutesPerMeter = averageMinutesPerMeter; it.metersPerMinute = metersPerMinute
        it.averageMetersPerMinute = averageMetersPerMinute; it.climbRate = climbRate; it.latitude = latitude
        it.longitude = longitude; it.movedDistance = movedDistance; it.bearing = bearing; it.gpsAccuracy = gpsAccuracy
        it.trackedMilliseconds = trackedMilliseconds; it.movedMilliseconds = movedMilliseconds
        it.pausedMilliseconds = pausedMilliseconds; it.recordedMilliseconds = recordedMilliseconds
        it.pausedSinceMilliseconds = pausedSinceMilliseconds; it.gpsSignalStrength = gpsSignalStrength
    }
}
