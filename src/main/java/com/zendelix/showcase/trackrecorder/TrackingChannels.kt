/*
 * Registers the recorder's two notification channels with the system, taking each channel's id and
 * name from string resources and giving the ongoing one low and the alerts high importance.
 */
package com.zendelix.showcase.trackrecorder

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.zendelix.navigation.R

/**
 * The notification channels of the recorder: its ongoing notification with the route guidance,
 * and its alerts (long pause, power saving).
 */
object TrackingChannels {

    @JvmStatic
    fun create(context: Context) {
        // Notification channels exist only from API 26, so older versions register nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // The service may be asked on every start, since the system keeps a registered channel's
        // importance and lets an app change only its name and description later.
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Low importance keeps the ongoing guidance notification silent.
        manager.createNotificationChannel(NotificationChannel(
            context.getString(R.string.notification_channel_tracking_id),
            context.getString(R.string.notification_channel_tracking),
            NotificationManager.IMPORTANCE_LOW,
        ))
        // High importance lets alerts sound and pop up on screen.
        manager.createNotificationChannel(NotificationChannel(
            context.getString(R.string.notification_channel_alerts_id),
            context.getString(R.string.notification_channel_alerts),
            NotificationManager.IMPORTANCE_HIGH,
        ))
    }
}
