/*
 * Runs the buddy beacon as a foreground service driven by start and stop intents. A start shows
 * the ongoing notification and checks the fine location permission, then starts the manager and
 * GPS updates if the manager is not already active; each fix goes to the manager. A stop, or a
 * missing permission, removes the updates, stops an active manager and ends the service, and
 * onDestroy removes the updates once more.
 */
package com.zendelix.showcase.buddybeacon

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.zendelix.alpenverein.R

/**
 * The foreground service of the buddy beacon: from "action_beacon_start" to "action_beacon_stop"
 * it hands the device's GPS fixes to [BuddyBeaconManager], which sends them on.
 */
class BuddyBeaconService : Service(), LocationListener {

    /**
     * Looked up again on each use from the application context, so the service keeps no manager of
     * its own.
     */
    private val manager: BuddyBeaconManager get() = BuddyBeaconManager[applicationContext]

    private val locationManager: LocationManager get() = getSystemService(Context.LOCATION_SERVICE) as LocationManager

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Any other action, or none, does nothing; START_NOT_STICKY keeps the system from restarting
     * the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> start()
            ACTION_STOP -> stop()
        }
        return START_NOT_STICKY
    }

    private fun start() {
        // Comes before the permission check, so a start always promotes the service, even when it
        // stops right after.
        startForeground(NOTIFICATION_ID, createNotification())
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without the permission there are no fixes to share.
            stop()
            return
        }
        // Keeps a repeated start from registering the listener and starting the manager twice.
        if (!manager.isActive()) {
            manager.start()
            // GPS fixes come at most about once per MIN_TIME_MS (1000 ms), with no minimum
            // distance, on the main looper.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, 0f, this, Looper.getMainLooper())
        }
    }

    private fun stop() {
        locationManager.removeUpdates(this)
        if (manager.isActive()) {
            manager.stop()
        }
        stopForeground(true)
        stopSelf()
    }

    override fun onDestroy() {
        locationManager.removeUpdates(this)
        super.onDestroy()
    }

    override fun onLocationChanged(location: Location) = manager.onChanged(location)

    override fun onProviderEnabled(provider: String) = Unit

    override fun onProviderDisabled(provider: String) = Unit

    private fun createNotification(): Notification {
        // Notification channels exist only from Android O, and creating one again with the same id
        // does not add a second.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.buddy_beacon_channel), NotificationManager.IMPORTANCE_LOW)
            )
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_buddy_beacon)
            .setContentTitle(getString(R.string.buddy_beacon_notification_title))
            .setContentText(getString(R.string.buddy_beacon_notification_text))
            .setOngoing(true)
            .build()
    }

    private companion object {
        const val ACTION_START = "action_beacon_start"
        const val ACTION_STOP = "action_beacon_stop"
        const val CHANNEL_ID = "buddy_beacon"
        const val NOTIFICATION_ID = 21
        const val MIN_TIME_MS = 1000L
    }
}
