/*
 * Reflects route navigation in a system notification, acting as a RouteCourseManager listener
 * whose two callbacks both return early unless NavigationEnabler reports navigation as enabled.
 * Course updates write distance, sign text and a sign icon into one long-lived builder and post
 * it, but only while a recording is active. When a route is removed, a separate finished
 * notification is built with proceed and stop actions, and analytics may be reported. Both
 * callbacks post under the same id, so each new notification replaces the last.
 */
package com.zendelix.showcase.announcements

import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.zendelix.format.DateFormatHelper
import com.zendelix.navigation.NavigationUtils
import com.zendelix.navigation.R
import com.zendelix.navigation.RouteCourse
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.navigation.OutputChannel
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.AnalyticsTracker
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.ooieditor.UserProfileLiveData
import com.zendelix.showcase.framework.DeviceUtils
import com.zendelix.showcase.framework.icons.BitmapUtils
import com.zendelix.showcase.framework.icons.LiveDataUtils
import com.zendelix.showcase.trackrecorder.ActiveRecording
import com.zendelix.showcase.trackrecorder.TrackRecorderService

/**
 * Shows the progress of the route navigation in a notification.
 */
class RouteNotificationManager(applicationContext: Context) : RouteCourseManager.Listener {

    private val context = applicationContext
    /**
     * Posts the navigation notification.
     */
    private val notificationManager = NotificationManagerCompat.from(applicationContext)
    /**
     * Reused by every course update, which overwrites title, text and large icon each time so no
     * value from an earlier update is left behind. The pause action and the tap target are set
     * once here.
     */
    private val builder = NotificationCompat.Builder(applicationContext, applicationContext.getString(R.string.notification_channel_tracking_id))
        .setSmallIcon(com.zendelix.alpenverein.R.drawable.ic_notification_start)
        .setContentTitle(applicationContext.getString(R.string.notification_channel_tracking))
        .setContentIntent(
            PendingIntent.getActivity(
                applicationContext,
                0,
                IntentFactory.showMenuItem(applicationContext, "track_recorder"),
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        )
        .addAction(
            TrackRecorderService.createAction(
                applicationContext,
                com.zendelix.alpenverein.R.drawable.ic_notification_pause,
                applicationContext.getString(R.string.tourplanner_pause),
                TrackRecorderService.NotificationAction.PAUSE
            )
        )

    /**
     * Passed as the first argument to every NavigationUtils.formatDistance call.
     */
    private val locationProvider = DateFormatHelper.create(applicationContext)

    override fun onRouteChanged(oldRoute: GeoJson?, newRoute: GeoJson?, destinationReached: Boolean) {
        if (!NavigationEnabler.isNavigationEnabled(context)) {
            return
        }

        // Only the change from having a route to having none is handled here. Starting a route or
        // switching between two routes posts nothing.
        if (oldRoute != null && newRoute == null) {
            // The navigation's finish (with the membership level) is reported only when the
            // destination was reached and the context is the Application itself. Otherwise it is
            // skipped silently.
            if (destinationReached && context is Application) {
                // The membership level is read through UserProfileLiveData, and
                // reportNavigationFinish is the callback that receives it.
                LiveDataUtils.observe(UserProfileLiveData.get(context), this::reportNavigationFinish)
            }

            // A fresh local builder shadows the field. This keeps the field's pause action and
            // turn-sign icon out of the finished notification, which offers proceed and stop
            // instead.
            val builder = NotificationCompat.Builder(context, context.getString(R.string.notification_channel_tracking_id))
                .setSmallIcon(com.zendelix.alpenverein.R.drawable.ic_notification_start)
                .setContentTitle(
                    if (destinationReached) context.getString(NavigationUtils.ENDED_DESTINATION_REACHED_NAVIGATION_HEAD_RES_ID) else
                        context.getString(NavigationUtils.ENDED_NAVIGATION_HEAD_RES_ID)
                )
                .setContentText(context.getString(NavigationUtils.ENDED_NAVIGATION_TEXT_RES_ID))
                .setContentIntent(
                    PendingIntent.getActivity(
                        context,
                        0,
                        IntentFactory.showMenuItem(context, "track_recorder"),
                        PendingIntent.FLAG_UPDATE_CURRENT
                    )
                )
                .addAction(
                    TrackRecorderService.createAction(
                        context,
                        com.zendelix.alpenverein.R.drawable.ic_notification_start,
                        context.getString(NavigationUtils.PROCEED_TEXT_RES_ID),
                        TrackRecorderService.NotificationAction.RETRIGGER_START
                    )
                )
                .addAction(
                    TrackRecorderService.createAction(
                        context,
                        com.zendelix.alpenverein.R.drawable.ic_notification_stop,
                        context.getString(NavigationUtils.STOP_TEXT_RES_ID),
                        TrackRecorderService.NotificationAction.STOP
                    )
                )

            // 10 is the id of the navigation notification
            notificationManager.notify(10, builder.build())
        }
    }

    private fun reportNavigationFinish(user: User?) {
        // Sends -1 when the user, the membership or the level is null.
        AnalyticsTracker.trackNavigationFinish(user?.membership?.level ?: -1)
    }

    override fun onRouteCourseUpdated(routeCourse: RouteCourse) {
        if (!NavigationEnabler.isNavigationEnabled(context)) {
            return
        }

        // While paused, the recorder's notification under the same id offers to resume.
        if (!ActiveRecording(context).isRecording()) {
            return
        }

        // Off the route, the title shows the distance back to the route instead of the distance to
        // the next crossing.
        if (routeCourse.onRoute) {
            val crossing = routeCourse.nextCrossing(OutputChannel.UI)
            val announcement = crossing?.crossing?.announcement
            val sign = announcement?.sign
            // Uses the distance to the next crossing when one is known. With no crossing, it falls
            // back to the whole remaining route distance, so a last stretch of 1200 with no
            // crossings shows 1200.
            val d = crossing?.distance?.toDouble() ?: routeCourse.remainingDistance
            builder.setContentTitle(NavigationUtils.formatDistance(locationProvider, d))
            // An empty text replaces the previous sign text when the announcement has no sign.
            builder.setContentText(sign?.text ?: "")

            val signRes = NavigationUtils.drawableForSign(sign)
            // A value of 0 means no drawable exists for this sign.
            if (signRes != 0) {
                var signDrawable = BitmapFactory.decodeResource(context.resources, signRes)
                // Some signs use a mirrored bitmap of another sign's drawable rather than a
                // resource of their own.
                val shouldFlipSign = NavigationUtils.shouldFlipSign(sign)

                if (shouldFlipSign) {
                    signDrawable = BitmapUtils.flip(signDrawable)
                }

                // On tablets, the sign bitmap is tinted white.
                if (DeviceUtils.isTablet(context)) {
                    signDrawable = BitmapUtils.tint(
                        signDrawable,
                        ContextCompat.getColor(context, R.color.oa_white)
                    )
                }

                builder.setLargeIcon(signDrawable)
            } else {
                // Clears the icon left by an earlier update. The cast picks the Bitmap overload of
                // setLargeIcon.
                builder.setLargeIcon(null as Bitmap?)
            }
        } else {
            builder.setContentTitle(NavigationUtils.formatDistance(locationProvider, routeCourse.locationMatch.distanceToRoute))
            builder.setContentText(context.getString(com.zendelix.alpenverein.R.string.nav_dashboard_notonroute))
            // Shows a fixed clear icon in place of a turn sign while off the route.
            builder.setLargeIcon(BitmapFactory.decodeResource(context.resources, com.zendelix.alpenverein.R.drawable.ic_clear_24dp))
        }

        // 10 is the id of the navigation notification
        notificationManager.notify(10, builder.build())
    }

}
