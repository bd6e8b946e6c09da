package com.zendelix.showcase.buddybeacon

import android.content.Context
import android.location.Location
import android.os.BatteryManager
import android.os.PowerManager
import androidx.lifecycle.Observer
import com.zendelix.framework.SingletonHolder
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.buddybeacon.BuddyBeaconMessage
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.showcase.framework.MainLog
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.framework.icons.toApiLocation
import kotlinx.coroutines.launch

/**
 * Singleton BuddyBeacon Manager that sends locations to the backend in a scheduled way.
 */
class BuddyBeaconManager private constructor(context: Context) : Observer<Location> {

    companion object : SingletonHolder<BuddyBeaconManager, Context>(::BuddyBeaconManager)

    interface TimestampListener {
        fun onTimestamp(timestamp: Long)
    }

    interface ActiveListener {
        fun onActiveChanged(active: Boolean)
    }

    // region Properties

    private val context: Context = context.applicationContext

    private val oax: OAX = OAX(context)
    private val sender: BuddyBeaconSender? = BuddyBeaconSender(oax)

    private var active = false
    private var lastSentTime: Long = 0

    private var batteryManager: BatteryManager? = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager?

    private var timestampListeners: MutableList<TimestampListener> = mutableListOf()
    private var stateListeners: MutableList<ActiveListener> = mutableListOf()

    // endregion

    // region Observer

    override fun onChanged(location: Location?) {
        handleLocation(location)
    }

    // endregion

    // region API

    fun isActive() = active

    private fun cancelSubscription() = oax.cancel()

    fun start() {
        active = true
        notifyStateListeners()
    }

    /**
     * State listeners are kept across sessions, while timestamp listeners are dropped.
     */
    fun stop() {
        active = false
        notifyStateListeners()

        // Sending empty location with a "last message" flag
        sendMessage(null, true)

        // Clearing listeners for this session
        timestampListeners.clear()
    }

    /**
     * Handles new locations that are observed by the client. This method buffers most locations
     * in order to send a defined amount of time. The intention is not to overload the API with
     * update requests.
     */
    private fun handleLocation(location: Location?) {
        // Null locations are ignored and do not touch the send timing.
        location ?: return

        val message = buildMessage(location)

        // A zero means nothing has been sent by this instance yet, so the first location goes out
        // at once without waiting for the interval.
        if (lastSentTime == 0L) {
            // just once at the beginning
            sender?.publish(message)
            sendMessage(message)
            lastSentTime = System.currentTimeMillis()
        } else {
            val now = System.currentTimeMillis()
            val timeDelta = now - lastSentTime
            val buddyBeaconSendingInterval = BuddyBeaconSettings(context).getBeaconSendingInterval()

            // Read from settings or default
            val minimumUpdateIntervalFromSettings = buddyBeaconSendingInterval.coerceAtLeast(
                    // Let's get new update times by default every 60s
                    if (OAApplication.getDeveloperMode(context)?.isActive == true) 2 * 1000L else 60 * 1000L
            )

            // Sends only when strictly more time than the effective interval has passed since the
            // last send. The interval is the configured value, but never less than 60 s, or 2 s in
            // developer mode. For example, a setting of 30000 gives 60000, so a location arriving
            // 60001 ms after the last send goes out and one at exactly 60000 does not.
            if (timeDelta > minimumUpdateIntervalFromSettings) {
                sender?.publish(message)
                sendMessage(message)
                lastSentTime = now
            }
        }
    }

    private fun sendMessage(
        message: BuddyBeaconMessage?,
        lastMessage: Boolean = false
    ) {
        // Make sure the running operation isn't killed when the screen is off
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "OAapp::BBSendingWakelock"
        )
        // The 30 s timeout lets the lock expire by itself if the send never completes.
        wakeLock.acquire(30 * 1000L /*30 seconds*/)

        oax.launch {
            val result = sender?.send(message, lastMessage)
            if (result?.data == true) {
                MainLog.debug("BuddyBeaconManager", "locationQueue sending result ${result.data}")
            }
            result?.error?.let { MainLog.debug("BuddyBeaconManager", "locationQueue sending error $it") }

            // Cancelling runs only after the final send has returned, so the closing message is
            // not cut off.
            if (lastMessage) {
                cancelSubscription()
            }

            notifyTimestampListeners()

            // Release the wakelock
            if (wakeLock.isHeld) {
                // The timeout may already have released the lock, and releasing a lock that is not
                // held throws.
                wakeLock.release()
            }
        }
    }

    private fun buildMessage(location: Location?, lastMessage: Boolean = false): BuddyBeaconMessage {
        return BuddyBeaconMessage.builder()
            .point(location?.toApiLocation())
            .accuracy(location?.accuracy?.toDouble())
            .deviceInfo(oax.buddyBeacon().createDeviceInfo())
            .batteryPercent(batteryManager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY))
            .speed(if (location != null && location.hasSpeed()) location.speed.toDouble() else 0.0)
            .messageDateTime(TimestampUtils.iso8601Timestamp(System.currentTimeMillis()))
            .expectNextDateTime(
                TimestampUtils.iso8601Timestamp(
                    if (lastMessage) {
                        // Send out a last message which ends the BuddyBeacon tracking now
                        System.currentTimeMillis()
                    } else {
                        // This must use the same effective interval as handleLocation, so the
                        // announced next time matches when the next send can happen. With a 30000
                        // setting, this is now + 60000.
                        System.currentTimeMillis() + BuddyBeaconSettings(context).getBeaconSendingInterval().coerceAtLeast(
                                // Let's get new update times by default every 60s
                                if (OAApplication.getDeveloperMode(context)?.isActive == true) 2 * 1000L else 60 * 1000L
                        )
                    }
                )
            )
            .build()
    }

    // endregion

    // region Timestamps

    private val senderValue: Long
        get() = if (sender != null) sender.sentTimestamp else 0

    private fun notifyTimestampListeners() {
        // Read after the send, so listeners get the sender's latest sentTimestamp. It is 0 when
        // there is no sender.
        val timestamp = senderValue

        timestampListeners.forEach {
            it.onTimestamp(timestamp)
        }
    }

    // endregion

    // region State

    private fun notifyStateListeners() {
        stateListeners.forEach {
            it.onActiveChanged(isActive())
        }
    }

    // endregion

    // region Listeners

    fun addTimestampListener(listener: TimestampListener) {
        // Each listener is registered at most once.
        if (!timestampListeners.contains(listener)) {
            timestampListeners.add(listener)
        }
    }

    fun removeTimestampListener(listener: TimestampListener) {
        if (timestampListeners.contains(listener)) {
            timestampListeners.remove(listener)
        }
    }

    fun addStateListener(listener: ActiveListener) {
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener)
        }
    }

    fun removeStateListener(listener: ActiveListener) {
        if (stateListeners.contains(listener)) {
            stateListeners.remove(listener)
        }
    }

    // endregion
}
