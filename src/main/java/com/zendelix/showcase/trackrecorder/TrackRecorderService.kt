/*
 * Runs track recording as a bound Android service. It owns a RouteCourseManager and a
 * TrackRecorder, and it turns commands from bound clients and from notification buttons into
 * start, pause and stop calls on the manager. The manager's callbacks flow back into a foreground
 * notification, a stored recording state and a follow-mode LiveData. onCreate builds the
 * collaborators and registers this service, the announcer, the notification handler and the watch
 * bridge as listeners, and onDestroy unregisters the same set before releasing the manager and
 * recorder. A buddy beacon service is started and stopped along with recording, and data updates
 * raise reminders for long pauses and for power-save mode.
 */
package com.zendelix.showcase.trackrecorder

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.os.Binder
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.datacollector.DataCollector.DataCollectorListener
import com.zendelix.datacollector.DataCollector.DataCollectorStatus
import com.zendelix.navigation.R
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.showcase.AppLogger
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.announcements.RouteAnnouncer
import com.zendelix.showcase.announcements.RouteNotificationManager
import com.zendelix.showcase.viewmodel.MapViewModel
import com.zendelix.showcase.buddybeacon.BuddyBeacon
import com.zendelix.showcase.buddybeacon.BuddyBeaconService
import com.zendelix.showcase.buddybeacon.BuddyBeaconSettings
import com.zendelix.showcase.framework.PermissionHelper
import com.zendelix.showcase.map.TrackingMode
import com.zendelix.stubs.wear.WatchBridge
import java.util.concurrent.TimeUnit

/**
 * Registers itself as a DataCollectorListener, so the notification and the stored state follow the
 * manager's state callbacks rather than the command methods.
 */
class TrackRecorderService : Service(), DataCollectorListener {
    /**
     * Returned from onBind, so clients that bind in the same process can call this service's
     * methods directly.
     */
    inner class ServiceBinder : Binder() {
        val service: TrackRecorderService
            get() = this@TrackRecorderService
    }

    private val binder = ServiceBinder()
    private lateinit var powerManager: PowerManager
    private lateinit var notificationManager: NotificationManagerCompat

    /**
     * The stored recording state is forced to STOPPED in onCreate and onDestroy, and
     * onStateChanged writes it on every transition.
     */
    private lateinit var trackingSettings: ActiveRecording
    private lateinit var routeCourseManager: RouteCourseManager
    private lateinit var trackingCoordinator: TrackRecorder
    private lateinit var ttsRouteCourseHandler: RouteAnnouncer
    private lateinit var notificationRouteCourseHandler: RouteNotificationManager

    /** Hands the route courses on to the paired watch. */
    lateinit var watchBridge: WatchBridge
        private set

    /**
     * Both flags start true and drop to false once their alert is posted, so each alert episode
     * requests notification permission just once; they go back to true when the alert's condition
     * ends.
     */
    private var alertShown = true
    private var powerSaveNotified = true

    /**
     * Reads the manager's state on every access, with nothing cached here.
     */
    val trackingState: DataCollectorStatus
        get() = routeCourseManager.state

    val isRouteCourseActive: Boolean
        get() = routeCourseManager.isActive

    /**
     * Builds a new TrackingController around the same manager on each access.
     */
    val trackingController: TrackingController
        get() = TrackingController(routeCourseManager)

    private lateinit var notificationBuilder: NotificationCompat.Builder

    /**
     * Starts at FOLLOW and is changed with postValue from onStateChanged and
     * onTrackingThresholdCrossed.
     */
    private val followMode = MutableLiveData(TrackingMode.FOLLOW)

    val followModeData: MutableLiveData<TrackingMode>
        get() = followMode

    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    override fun onCreate() {
        super.onCreate()

        powerManager = getSystemService(POWER_SERVICE) as PowerManager
        notificationManager = NotificationManagerCompat.from(this)
        trackingSettings = ActiveRecording(this)

        // Reset a recording state left over from an earlier run
        if (trackingSettings.state != DataCollectorStatus.STOPPED) {
            trackingSettings.state = DataCollectorStatus.STOPPED
        }

        val notificationIntent = IntentFactory.showMenuItem(this, "track_recorder")
        // Request code 0 with FLAG_UPDATE_CURRENT, so every creation updates the same
        // PendingIntent that opens the "track_recorder" menu item.
        val pendingIntent =
            PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        // Kept as a field and reused, so updateNotificationForState and configureNotification both
        // change this one builder.
        notificationBuilder = NotificationCompat.Builder(
            this,
            getString(R.string.notification_channel_tracking_id)
        )
            .setSmallIcon(com.zendelix.alpenverein.R.drawable.ic_notification_start)
            .setContentTitle(getString(R.string.notification_channel_tracking))
            .setContentIntent(pendingIntent)

        val appSettings = OAApplication.getAppSettings(this)
        // A null settings object turns both flags off, because each value is compared with true.
        routeCourseManager = RouteCourseManager(
            this,
            appSettings?.isAnnouncementsEnabled == true,
            appSettings?.isNotificationsEnabled == true
        )
        // Initialized before any listener is registered or the recorder is created with it.
        routeCourseManager.initialize()

        // register listeners
        routeCourseManager.registerListener(this)
        // The recorder shares this manager, so recording commands sent here affect the track it
        // builds.
        trackingCoordinator = TrackRecorder(getApplication(), routeCourseManager)

        ttsRouteCourseHandler = RouteAnnouncer(this)
        ttsRouteCourseHandler.initializeTts()
        // RouteAnnouncer is registered under both listener interfaces, and each cast selects one
        // registerListener overload; onDestroy repeats both casts to remove it.
        routeCourseManager.registerListener(ttsRouteCourseHandler as DataCollectorListener)
        routeCourseManager.registerListener(ttsRouteCourseHandler as RouteCourseManager.Listener)

        notificationRouteCourseHandler = RouteNotificationManager(applicationContext)
        routeCourseManager.registerListener(notificationRouteCourseHandler)

        watchBridge = WatchBridge(applicationContext)
        routeCourseManager.registerListener(watchBridge)

        // A logout broadcast on the local manager reaches stopReceiver, which stops recording.
        val filter = IntentFilter()
        filter.addAction("com.zendelix.sdk.UserDidLogout")
        LocalBroadcastManager.getInstance(applicationContext)
            .registerReceiver(stopReceiver, filter)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the same receiver and listeners that onCreate registered, before releasing
        // the manager and recorder.
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(stopReceiver)

        routeCourseManager.unregisterListener(this)
        routeCourseManager.unregisterListener(ttsRouteCourseHandler as DataCollectorListener)
        routeCourseManager.unregisterListener(ttsRouteCourseHandler as RouteCourseManager.Listener)
        routeCourseManager.unregisterListener(notificationRouteCourseHandler)
        routeCourseManager.unregisterListener(watchBridge)

        routeCourseManager.release()
        trackingCoordinator.release()

        ttsRouteCourseHandler.shutdownTts()

        // Leaves the stored state at STOPPED when the service goes away, matching the reset done
        // in onCreate.
        if (trackingSettings.state != DataCollectorStatus.STOPPED) {
            trackingSettings.state = DataCollectorStatus.STOPPED
        }
    }

    /**
     * Handles the intents sent by the buttons that createAction builds; a missing or unrecognized
     * extra is ignored. START_NOT_STICKY stops the system from recreating the service after it is
     * killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null && intent.hasExtra("notification_action")) {
            when (intent.getSerializableExtra("notification_action") as? NotificationAction) {
                NotificationAction.START -> startRecording()
                NotificationAction.PAUSE -> pauseRecording()
                NotificationAction.STOP -> stopRecording()
                NotificationAction.RETRIGGER_START -> restartRecording()
                null -> { /* no-op */ }
            }
        }
        return START_NOT_STICKY
    }

    /**
     * The transform changes the shared builder; the change shows on the next notification built in
     * updateNotificationForState.
     */
    fun configureNotification(notificationTransform: (NotificationCompat.Builder) -> Unit) {
        notificationTransform(notificationBuilder)
    }

    /**
     * Notification ids: 10 is the foreground recording notice, 11 the long-pause reminder, 12 the
     * power-save warning. addAction appends, so each branch clears the actions first, or buttons
     * would pile up across transitions.
     */
    private fun updateNotificationForState(state: DataCollectorStatus) {
        when (state) {
            DataCollectorStatus.STARTED -> {
                notificationBuilder.mActions.clear()
                notificationBuilder.setContentTitle(resources.getString(R.string.notification_channel_tracking))

                val pauseText = resources.getString(R.string.tourplanner_pause)
                notificationBuilder.addAction(
                    createAction(
                        this,
                        com.zendelix.alpenverein.R.drawable.ic_notification_pause,
                        pauseText,
                        NotificationAction.PAUSE
                    )
                )
                // Resuming removes any long-pause reminder before the foreground notice is posted
                // again.
                notificationManager.cancel(11)

                startForeground(10, notificationBuilder.build())
            }

            // Stays in the foreground while paused, swapping the pause button for a start button
            // and changing the title.
            DataCollectorStatus.PAUSED -> {
                notificationBuilder.mActions.clear()
                notificationBuilder.setContentTitle(resources.getString(R.string.tourplanner_paused))

                val startText = resources.getString(R.string.tourplanner_start)
                notificationBuilder.addAction(
                    createAction(
                        this,
                        com.zendelix.alpenverein.R.drawable.ic_notification_start,
                        startText,
                        NotificationAction.START
                    )
                )
                startForeground(10, notificationBuilder.build())
            }

            // stopForeground(true) also removes the foreground notice; the power-save warning (12)
            // is cleared by onDataUpdated, not here.
            DataCollectorStatus.STOPPED -> {
                notificationManager.cancel(11)
                notificationManager.cancel(10)
                stopForeground(true)
            }

        }
    }


    fun discardTrack() {
        trackingCoordinator.clearTemplate()
    }

    fun startFromTemplate(mode: TrackRecorder.TemplateMode, identifier: String, saved: Boolean) {
        trackingCoordinator.setTemplate(mode, identifier, saved)
    }

    /**
     * Passes both arguments to TrackRecorder.startTracking and returns its LiveData; the defaults
     * are null and false.
     */
    fun getTrackData(
        createIfNeeded: String? = null,
        restartFromScratch: Boolean = false
    ): LiveData<TrackRecorder.TemplateAndTrack> {
        return trackingCoordinator.startTracking(createIfNeeded, restartFromScratch)
    }

    fun addImage(image: Image): Boolean {
        return trackingCoordinator.addImage(image)
    }

    fun getCurrentSegment(): Segment? {
        // Returns whatever appendLocationSegment yields, which may be null.
        return trackingCoordinator.appendLocationSegment()
    }

    fun addWaypoint(id: String, title: String, icon: WaypointIcon, imageUri: String?) {
        trackingCoordinator.addWaypoint(id, title, icon, imageUri)
    }

    fun removeWaypoint(id: String) {
        // Removing a waypoint calls clearWaypointDetails on the recorder.
        trackingCoordinator.clearWaypointDetails(id)
    }

    val recordingStatus: LiveData<TrackRecorder.RecorderScreen?>
        get() = trackingCoordinator.screenState

    val connectionState: LiveData<MapViewModel.TrackLoadingState?>
        get() = trackingCoordinator.syncState

    /**
     * The notification and the stored state are not touched here; they change when the manager
     * reports the new state through onStateChanged.
     */
    fun startRecording() {
        routeCourseManager.start()
        startBuddyBeacon()
    }

    /**
     * The beacon is stopped before the manager is paused; stopRecording below uses the same order.
     */
    fun pauseRecording() {
        stopBuddyBeacon()
        routeCourseManager.pause()
    }

    fun stopRecording() {
        stopBuddyBeacon()
        routeCourseManager.stop()
    }

    /**
     * Does nothing when stopped. From STARTED it pauses and then starts again, and from PAUSED it
     * only starts, so an active recording ends up started either way.
     */
    fun restartRecording() {
        if (trackingState == DataCollectorStatus.STOPPED) {
            return
        }

        if (trackingState == DataCollectorStatus.STARTED) {
            pauseRecording()
        }

        startRecording()
    }

    /**
     * Passes straight through to the manager; a caller should remove each listener it adds,
     * because the manager holds them until they are removed.
     */
    fun addDataListener(listener: DataCollectorListener) {
        routeCourseManager.registerListener(listener)
    }

    fun removeDataListener(listener: DataCollectorListener) {
        routeCourseManager.unregisterListener(listener)
    }

    fun addRouteListener(listener: RouteCourseManager.Listener) {
        routeCourseManager.registerListener(listener)
    }

    fun removeRouteListener(listener: RouteCourseManager.Listener) {
        routeCourseManager.unregisterListener(listener)
    }

    /**
     * Created while the service is constructed, so it exists before onCreate registers it.
     */
    private val stopReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Stop recording when the user logs out
            stopRecording()
        }
    }

    // region DataCollectorListener
    override fun onDataUpdated(data: DataCollectorBundle) {
        // The threshold is 4 h, or 14,400,000 ms. For example, after 5 h paused every update posts
        // reminder 11 again (setOnlyAlertOnce keeps the repeats quiet), but only the first update
        // asks for permission; once pausedSinceMilliseconds falls to 4 h or less, alertShown
        // resets.
        val pauseTime = data.pausedSinceMilliseconds
        var didShowNotification = false
        if (pauseTime > TimeUnit.HOURS.toMillis(4)) {
            // Remind the user that the recording has been paused for a long time
            val intent =
                PendingIntent.getActivity(
                    this,
                    1100,
                    Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            val builder = NotificationCompat.Builder(
                this,
                getString(R.string.notification_channel_alerts_id)
            )
                .setSmallIcon(com.zendelix.alpenverein.R.drawable.ic_notification_pause)
                .setContentTitle(resources.getString(R.string.alert_stop_tracking_title))
                .setContentText(resources.getString(R.string.alert_stop_tracking_text))
                .setStyle(
                    NotificationCompat.BigTextStyle()
                        .bigText(resources.getString(R.string.alert_stop_tracking_text))
                )
                .setContentIntent(intent)
                .setOnlyAlertOnce(true)

            if (alertShown) {
                PermissionHelper.requestNotificationPermission(applicationContext)
            }

            alertShown = false
            notificationManager.notify(11, builder.build())
        } else {
            alertShown = true
        }

        // Warns only while recording is STARTED and the device is in power-save mode; the ongoing
        // notification 12 is posted again on each such update.
        if (trackingState == DataCollectorStatus.STARTED && powerManager.isPowerSaveMode) {
            val intent =
                PendingIntent.getActivity(
                    this,
                    1101,
                    IntentFactory.mainActivityIntent(this),
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            val builder = NotificationCompat.Builder(
                this,
                getString(R.string.notification_channel_alerts_id)
            )
                .setSmallIcon(com.zendelix.alpenverein.R.drawable.ic_notification_attention)
                .setContentTitle(resources.getString(R.string.alert_power_saving_head))
                .setContentText(resources.getString(R.string.alert_power_saving_text))
                .setStyle(
                    NotificationCompat.BigTextStyle()
                        .bigText(resources.getString(R.string.alert_power_saving_text))
                )
                .setContentIntent(intent)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setOngoing(true)

            notificationManager.notify(12, builder.build())

            if (powerSaveNotified) {
                PermissionHelper.requestNotificationPermission(applicationContext)
            }
            didShowNotification = true
            powerSaveNotified = false
        }

        // On any update where the warning was not posted (paused, stopped or power-save off),
        // notification 12 is cancelled and the permission gate is re-armed.
        if (!didShowNotification) {
            notificationManager.cancel(12)
            powerSaveNotified = true
        }
    }


    override fun onLocationsUpdated(locations: List<Location>) {
        // no-op
    }

    override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {
        // no-op
    }

    /**
     * Each branch updates the notification and then stores the state. While STARTED,
     * FOLLOW_WITH_BEARING becomes FOLLOW_WITH_HEADING; on PAUSED or STOPPED the reverse happens;
     * FOLLOW is never changed here.
     */
    override fun onStateChanged(
        previous: DataCollectorStatus,
        current: DataCollectorStatus
    ) {
        when (current) {
            DataCollectorStatus.STARTED -> {
                updateNotificationForState(current)
                trackingSettings.state = current
                if (followMode.value == TrackingMode.FOLLOW_WITH_BEARING) {
                    followMode.postValue(TrackingMode.FOLLOW_WITH_HEADING)
                }
            }

            DataCollectorStatus.PAUSED -> {
                updateNotificationForState(current)
                trackingSettings.state = current
                if (followMode.value == TrackingMode.FOLLOW_WITH_HEADING) {
                    followMode.postValue(TrackingMode.FOLLOW_WITH_BEARING)
                }
            }

            DataCollectorStatus.STOPPED -> {
                updateNotificationForState(current)
                trackingSettings.state = current
                if (followMode.value == TrackingMode.FOLLOW_WITH_HEADING) {
                    followMode.postValue(TrackingMode.FOLLOW_WITH_BEARING)
                }
            }
        }
    }

    /**
     * Overrides the current follow mode on each threshold crossing: low speed gives FOLLOW,
     * otherwise FOLLOW_WITH_HEADING.
     */
    override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {
        followMode.postValue(if (isLowSpeed) TrackingMode.FOLLOW else TrackingMode.FOLLOW_WITH_HEADING)
    }

    fun resetTracking() {
        // Delegates to TrackRecorder.reloadTemplate.
        trackingCoordinator.reloadTemplate()
    }

    /**
     * Sends the start action only when BuddyBeacon reports it enabled, the settings say it is
     * available and not already active, and the buddy_beacon__enabled resource is true; the checks
     * run inside the whenEnabled callback.
     */
    private fun startBuddyBeacon() {
        val settings = BuddyBeaconSettings(this)
        BuddyBeacon.whenEnabled(application) { isEnabled: Boolean ->
            if (isEnabled && settings.isAvailable && !settings.isActive) {
                // Only start it when the buddy beacon is enabled in the resources
                val buddyServiceEnabled = resources.getBoolean(R.bool.buddy_beacon__enabled)

                if (buddyServiceEnabled) {
                    AppLogger.log("service started along with track recording")

                    val beacon = Intent(this, BuddyBeaconService::class.java)
                    beacon.action = "action_beacon_start"
                    ContextCompat.startForegroundService(this, beacon)
                }
            }
        }
    }

    /**
     * Skips the whenEnabled and resource checks and sends the stop action whenever the beacon is
     * available and active; the stop is also delivered through startForegroundService.
     */
    private fun stopBuddyBeacon() {
        val settings = BuddyBeaconSettings(this)
        if (settings.isAvailable && settings.isActive) {
            AppLogger.log("service stopped along with track recording")

            val beacon = Intent(this, BuddyBeaconService::class.java)
            beacon.action = "action_beacon_stop"
            ContextCompat.startForegroundService(this, beacon)
        }
    }


    // endregion

    enum class NotificationAction {
        /**
         * Sent as a Serializable extra and read back in onStartCommand; createAction also uses
         * each constant's ordinal as a request code, so reordering the constants changes those
         * codes.
         */
        START,
        PAUSE,
        STOP,
        RETRIGGER_START
    }

    companion object NotificationActions {
        /**
         * Using the ordinal as the request code gives each action its own PendingIntent, for
         * example START 0 and PAUSE 1. Building the same action again updates the existing one
         * through FLAG_UPDATE_CURRENT.
         */
        fun createAction(
            context: Context,
            iconResId: Int,
            actionTitle: String,
            action: NotificationAction
        ): NotificationCompat.Action {
            val intent = Intent(context, TrackRecorderService::class.java)
            intent.putExtra("notification_action", action)
            val flags = PendingIntent.FLAG_UPDATE_CURRENT
            val pendingIntent =
                PendingIntent.getService(context, action.ordinal, intent, flags)
            return NotificationCompat.Action(iconResId, actionTitle, pendingIntent)
        }
    }
}
