package com.zendelix.showcase.modules

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.slider.RangeSlider
import com.zendelix.alpenverein.R
import com.zendelix.datacollector.DataCollector.DataCollectorStatus
import com.zendelix.sdk.PlatformServerTest
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.content.picker.CategoryPickerFragment
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.framework.views.ToolsCardView
import com.zendelix.showcase.trackrecorder.TrackRecorder
import com.zendelix.showcase.trackrecorder.TrackRecorderService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowTextToSpeech
import java.time.Duration

/**
 * The recorder screen as a user drives it from the bottom bar: recording through the service and
 * its notification, the end overview, the track editor and the crop screen, navigation along a route.
 */
class TrackRecorderScreenTest : PlatformServerTest() {

    private lateinit var serviceController: ServiceController<TrackRecorderService>
    private val service get() = serviceController.get()

    @Before
    fun bindService() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        serviceController = Robolectric.buildService(TrackRecorderService::class.java).create()
        val component = ComponentName(context, TrackRecorderService::class.java)
        shadowOf(context).setComponentNameAndServiceForBindService(component, service.onBind(Intent()))
    }

    @After
    fun stopService() {
        serviceController.destroy()
    }

    private fun idle() = repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }

    private fun MainActivity.module() = supportFragmentManager.findFragmentById(R.id.main_fragment_container)

    private fun openRecorder(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.bottom_bar).selectedItemId = 2
        awaitMain { activity.module() is TrackRecorderModuleFragment && tool(activity, "START") != null }
        return activity
    }

    private fun tool(activity: MainActivity, action: String): View? =
        (activity.module() as? TrackRecorderModuleFragment)?.view?.findViewById<ToolsCardView>(R.id.tools_card_view)?.findView(action)

    private fun send(latitude: Double, longitude: Double, seconds: Long) {
        // The screen shows the track every 5 s at most.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            altitude = 600.0
            accuracy = 5f
            time = 1_700_000_000_000L + seconds * 1000
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(location)
        idle()
    }

    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    private fun View.windowTop() = IntArray(2).also { getLocationInWindow(it) }[1]

    private val foreground: Notification? get() = shadowOf(service).lastForegroundNotification

    /** What the notification's button does: the service is given its intent. */
    private fun Notification.tap(index: Int) {
        serviceController.withIntent(shadowOf(actions[index].actionIntent).savedIntent).startCommand(0, 1)
        idle()
    }

    /** Logs Anna in and records four fixes from the recorder screen, still recording. */
    private fun record(): MainActivity {
        logInWithProfile("anna", "anna-pw", "u1")
        val activity = openRecorder()
        tool(activity, "START")!!.performClick()
        awaitMain { service.trackingState == DataCollectorStatus.STARTED }
        for (i in 0..3) send(47.25 + i * 0.0009, 11.4, i * 60L)
        return activity
    }

    /** Finish on the screen, then finish in the end overview. */
    private fun finish(activity: MainActivity) {
        tool(activity, "STOP")!!.performClick()
        idle()
        val overview = activity.module()!!.childFragmentManager.fragments.filterIsInstance<EndTrackOverviewDialog>().single()
        overview.requireView().findViewById<View>(R.id.button_right).performClick()
        awaitMain { activity.module() is EditTrackFragment && activity.module()!!.view?.findViewById<View>(R.id.content_container)?.isShown == true }
    }

    @Test
    fun recordPauseFromTheNotificationAndFinishIntoTheEditor() {
        val activity = record()
        assertEquals(context.getString(com.zendelix.navigation.R.string.tourplanner_pause), foreground!!.actions.single().title)

        foreground!!.tap(0)
        assertEquals(DataCollectorStatus.PAUSED, service.trackingState)
        assertEquals(context.getString(com.zendelix.navigation.R.string.tourplanner_start), foreground!!.actions.single().title)

        finish(activity)
        assertEquals(DataCollectorStatus.STOPPED, service.trackingState)
        assertTrue(shadowOf(service).isForegroundStopped)
    }

    @Test
    fun tappingTheNotificationBringsBackTheRecorder() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        record()
        controller.get().findViewById<BottomNavigationView>(R.id.bottom_bar).selectedItemId = 0
        idle()
        controller.newIntent(shadowOf(foreground!!.contentIntent).savedIntent)
        awaitMain { tool(controller.get(), "PAUSE") != null }
    }

    @Test
    fun editTheRecordedTrackCropItAndSave() {
        val activity = record()
        finish(activity)
        val trackId = activity.module()!!.requireArguments().getString("ooi_id")!!
        fun stored() = RepositoryManager.instance(context).tracks.load(trackId)!!.sync()!!
        fun points() = stored().path.segments.flatMap { it.main.joinedCoordinates() }.map { it.latitude }.distinct()
        val recorded = points()
        // The track's elevation profile shows below the editor's app bar.
        val appBar = activity.module()!!.requireView().findViewById<View>(R.id.app_bar)
        assertTrue(activity.module()!!.requireView().all().filterIsInstance<OoiElevationProfileView>().single().windowTop() >= appBar.windowTop() + appBar.height)

        // The crop screen: the first quarter off, saved.
        val editor = activity.module() as EditTrackFragment
        editor.requireView().findViewById<View>(R.id.static_map_button_edit).performClick()
        idle()
        val crop = editor.childFragmentManager.fragments.filterIsInstance<TrackDetailModule>().single().requireView()
        val slider = crop.all().filterIsInstance<RangeSlider>().single()
        awaitMain { slider.isEnabled }
        val pad = slider.trackSidePadding.toFloat()
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 0.1f, MotionEvent.ACTION_MOVE to 0.25f, MotionEvent.ACTION_UP to 0.25f).forEach { (action, at) ->
            slider.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, pad + at * (slider.width - 2 * pad), slider.height / 2f, 0))
        }
        crop.all().first { it is Button && it.text == context.getString(R.string.save) }.performClick()
        awaitMain { editor.childFragmentManager.fragments.none { it is TrackDetailModule } && points() == recorded.drop(1) }

        // The editor: another category from the picker, saved; My page follows.
        editor.requireView().findViewById<View>(R.id.selection_button_category).performClick()
        idle()
        val picker = editor.childFragmentManager.fragments.filterIsInstance<CategoryPickerFragment>().single()
        val list = picker.requireView().findViewById<ListView>(R.id.list_categories)
        awaitMain { list.adapter?.count == 3 }
        list.performItemClick(null, 1, 0)
        idle()
        editor.requireView().findViewById<View>(R.id.button_left).performClick()
        awaitMain { activity.module() is MyPageModule }
        assertEquals("12", stored().category.id)
        assertEquals(recorded.drop(1), points())
    }

    @Test
    fun navigateARouteWhileRecording() {
        logInWithProfile("lena", "lena-pw", "u3")
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        val intent = IntentFactory.showMenuItem(context, "track_recorder")
            .putExtra("template_mode", TrackRecorder.TemplateMode.NAVIGATION).putExtra("template_id", "9220").putExtra("start_directly", true)
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        awaitMain { service.getTrackData().value?.template != null && service.trackingState == DataCollectorStatus.STARTED }

        // Along the route's first leg towards the left turn.
        send(47.0, 11.0, 0)
        send(47.001, 11.0, 60)
        send(47.002, 11.0, 120)
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(10)
        assertEquals("Turn left", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("track_recorder", shadowOf(notification.contentIntent).savedIntent.getStringExtra(IntentFactory.EXTRA_MENU_ITEM))
        assertEquals(listOf("Let's go!", "Follow the path north."), shadowOf(tts).spokenTextList.take(2))
    }
}
