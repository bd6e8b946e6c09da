/*
 * End-to-end Robolectric tests of the track recorder screen, with a TrackRecorderService created
 * and bound by hand before each test and destroyed after. GPS fixes are simulated through the
 * shadow location manager at fixed steps of distance and time, so the lengths and durations the
 * app computes can be checked exactly. Helpers open the recorder from the bottom bar, start a
 * recording with four fixes, and stop it through the end overview into the track editor. The tests
 * cover the notification actions, the camera, spoken GPS status, cropping and its undo, sync to
 * the server, and navigation along a route.
 */
package com.zendelix.showcase.modules

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.speech.tts.TextToSpeech
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.allViews
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.slider.RangeSlider
import com.zendelix.alpenverein.R
import com.zendelix.datacollector.DataCollector.DataCollectorStatus
import com.zendelix.sdk.PlatformServerTest
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.content.picker.CategoryPickerFragment
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.views.ToolsCardView
import com.zendelix.showcase.trackrecorder.TrackRecorder
import com.zendelix.showcase.trackrecorder.TrackRecorderService
import com.zendelix.stubs.map.PlainMapView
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

    /**
     * Created in bindService before each test; every use of the service goes through this
     * controller.
     */
    private lateinit var serviceController: ServiceController<TrackRecorderService>
    /**
     * A getter, so each read returns the controller's current service instance.
     */
    private val service get() = serviceController.get()

    @Before
    fun bindService() {
        // The permission is granted before the service starts, so it can receive locations.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        serviceController = Robolectric.buildService(TrackRecorderService::class.java).create()
        val component = ComponentName(context, TrackRecorderService::class.java)
        // Any bindService call the app makes for this component receives this service's binder.
        shadowOf(context).setComponentNameAndServiceForBindService(component, service.onBind(Intent()))
    }

    @After
    fun stopService() {
        // The service was created by hand, so it is destroyed after each test.
        serviceController.destroy()
    }

    /**
     * Ten rounds of idling the main looper and sleeping briefly, so results posted from other
     * threads are processed.
     */
    private fun idle() = repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }

    private fun MainActivity.module() = supportFragmentManager.findFragmentById(R.id.main_fragment_container)

    private fun openRecorder(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.bottom_bar).selectedItemId = 2
        // The recorder is ready once its tools card offers START; tool returns null until then.
        awaitMain { activity.module() is TrackRecorderModuleFragment && tool(activity, "START") != null }
        return activity
    }

    /**
     * Null when the recorder is not the current module, its view is missing, or the card has no
     * view for that action.
     */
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
            // Fix times count from a fixed base plus the given seconds, so differences between
            // fixes are exactly the gaps passed in.
            time = 1_700_000_000_000L + seconds * 1000
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(location)
        idle()
    }

    /**
     * The notification the service last put in the foreground, or null if none.
     */
    private val foreground: Notification? get() = shadowOf(service).lastForegroundNotification

    /** What the notification's button does: the service is given its intent. */
    private fun Notification.tap(index: Int) {
        // Takes the intent saved in the action's PendingIntent and delivers it to the service's
        // onStartCommand, as the system would.
        serviceController.withIntent(shadowOf(actions[index].actionIntent).savedIntent).startCommand(0, 1)
        idle()
    }

    /** Logs Anna in and records four fixes from the recorder screen, still recording. */
    private fun record(): MainActivity {
        logInWithProfile("anna", "anna-pw", "u1")
        val activity = openRecorder()
        tool(activity, "START")!!.performClick()
        awaitMain { service.trackingState == DataCollectorStatus.STARTED }
        // Four fixes, 0.0009° of latitude apart, about 100 m each, at 0, 60, 120 and 180 s: 300 m
        // in 3 minutes.
        for (i in 0..3) send(47.25 + i * 0.0009, 11.4, i * 60L)
        return activity
    }

    /** Finish on the screen, then finish in the end overview; gives the figures the overview showed. */
    private fun finish(activity: MainActivity): List<String> {
        tool(activity, "STOP")!!.performClick()
        idle()
        // The end overview appears as a child dialog of the recorder, and single() checks there is
        // exactly one.
        val overview = activity.module()!!.childFragmentManager.fragments.filterIsInstance<EndTrackOverviewDialog>().single()
        // Collects the text of every TextView in the quick facts, in view order, before the
        // overview is left.
        val figures = overview.requireView().findViewById<View>(R.id.quick_facts).allViews.filterIsInstance<TextView>().map { it.text.toString() }.toList()
        // button_right finishes in the overview and opens the track editor.
        overview.requireView().findViewById<View>(R.id.button_right).performClick()
        awaitMain { activity.module() is EditTrackFragment && activity.module()!!.view?.findViewById<View>(R.id.content_container)?.isShown == true }
        return figures
    }

    /**
     * Loads the stored track by id synchronously from the local repository.
     */
    private fun stored(trackId: String) = RepositoryManager.instance(context).tracks.load(trackId)!!.sync()!!

    @Test
    fun recordPauseFromTheNotificationAndFinishIntoTheEditor() {
        val activity = record()
        // While recording, the notification has a single action, labelled pause.
        assertEquals(context.getString(com.zendelix.navigation.R.string.tourplanner_pause), foreground!!.actions.single().title)

        foreground!!.tap(0)
        assertEquals(DataCollectorStatus.PAUSED, service.trackingState)
        // Once paused, that same single action is labelled start.
        assertEquals(context.getString(com.zendelix.navigation.R.string.tourplanner_start), foreground!!.actions.single().title)

        val figures = finish(activity)
        assertEquals(DataCollectorStatus.STOPPED, service.trackingState)
        // Finishing also takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped)
        // The overview showed the figures stored at the recording's end: 300 m in 3 minutes.
        val metrics = stored(activity.module()!!.requireArguments().getString("ooi_id")!!).metrics!!
        assertEquals(300, metrics.length)
        assertEquals(3.0, metrics.duration!!.minimal, 0.01)
        assertTrue(figures.toString(), figures.containsAll(listOf("300 m", "0 h 3 min 0 s")))
    }

    @Test
    fun aPhotoWhileRecordingShowsOnTheTrack() {
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        // The camera button needs both the permission and a device camera.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        val activity = record()
        // The screen takes the track in every 5 s of the clock at most: then it offers the camera.
        Thread.sleep(5_000)
        send(47.25 + 4 * 0.0009, 11.4, 240)
        val fab = activity.module()!!.requireView().findViewById<View>(R.id.fab_camera)
        assertTrue(fab.isShown)
        fab.performClick()
        // The camera intent is started for a result, so the test polls until one is pending.
        awaitMain { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // A successful camera result with no data intent; the image is then expected in the
        // service's track.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null)
        awaitMain { service.getTrackData().value?.track?.images?.size == 1 }
        val image = service.getTrackData().value!!.track!!.images.single()

        // A few seconds later the screen shows it on the map, on the track where it was taken.
        Thread.sleep(5_000)
        // Another real five-second wait and a fix let the screen take in the track again, now with
        // the image.
        send(47.25 + 5 * 0.0009, 11.4, 300)
        val map = activity.findViewById<PlainMapView>(R.id.map_view)
        awaitMain { map.markers.any { it.id == image.id } }
        // Every fix lies on longitude 11.4, so the image marker must be placed exactly there.
        assertEquals(11.4, map.markers.single { it.id == image.id }.position.longitude, 1e-9)
    }

    @Test
    fun theGpsSignalLostAndFoundIsSpoken() {
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The TextToSpeech instance is reported as initialised before recording, so later messages
        // are spoken.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        record()
        // A minute without a fix, then the next one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertEquals(listOf("GPS signal lost."), tts.spokenTextList)
        send(47.25 + 4 * 0.0009, 11.4, 300)
        // The spoken list keeps the earlier message, and the new one follows it.
        assertEquals(listOf("GPS signal lost.", "GPS signal found."), tts.spokenTextList)
    }

    @Test
    fun tappingTheNotificationBringsBackTheRecorder() {
        // The controller is kept so a new intent can later be delivered to the same activity.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        record()
        // Switches the bar away from the recorder, to item id 0.
        controller.get().findViewById<BottomNavigationView>(R.id.bottom_bar).selectedItemId = 0
        idle()
        // Delivers the notification's content intent as a new intent. The PAUSE tool shows again
        // only when the recorder is back and still recording.
        controller.newIntent(shadowOf(foreground!!.contentIntent).savedIntent)
        awaitMain { tool(controller.get(), "PAUSE") != null }
    }

    @Test
    fun editTheRecordedTrackCropAndUndoItSaveAndSync() {
        val activity = record()
        // Paused and resumed from the notification ten minutes later, then three more fixes.
        foreground!!.tap(0)
        // The first tap pauses and the second resumes.
        foreground!!.tap(0)
        // Fixes 4 to 6 come at 780, 840 and 900 s. The last recorded fix was at 180 s, so ten
        // minutes pass in the pause.
        for (i in 4..6) send(47.25 + i * 0.0009, 11.4, 540 + i * 60L)
        finish(activity)
        val trackId = activity.module()!!.requireArguments().getString("ooi_id")!!
        fun stored() = stored(trackId)
        // The distinct latitudes of all stored points across segments, in order, are used to
        // compare the track's shape.
        fun points() = stored().path.segments.flatMap { it.main.joinedCoordinates() }.map { it.latitude }.distinct()
        val recorded = points()
        // The track's elevation profile shows below the editor's app bar.
        val appBar = activity.module()!!.requireView().findViewById<View>(R.id.app_bar)
        assertTrue(activity.module()!!.requireView().allViews.filterIsInstance<OoiElevationProfileView>().single().windowTop() >= appBar.windowTop() + appBar.height)

        // The crop screen's back arrow shows over the editor's app bar: a tap there closes it.
        val editor = activity.module() as EditTrackFragment
        // The crop screen opens as a TrackDetailModule child of the editor.
        fun openCrop(): View {
            editor.requireView().findViewById<View>(R.id.static_map_button_edit).performClick()
            idle()
            return editor.childFragmentManager.fragments.filterIsInstance<TrackDetailModule>().single().requireView()
        }
        val back = openCrop().allViews.filterIsInstance<ImageButton>().single()
        // The back arrow's position in the window coordinates the activity dispatches in.
        val at = IntArray(2).also { back.getLocationInWindow(it) }
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            // Dispatching to the activity sends the touch through the whole window, so the view on
            // top at that spot gets it, not simply the arrow.
            activity.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), it, at[0] + back.width / 2f, at[1] + back.height / 2f, 0))
        }
        awaitMain { editor.childFragmentManager.fragments.none { it is TrackDetailModule } }
        // Closing the crop screen leaves the editor resumed.
        assertTrue(editor.isResumed)

        // The crop screen again: the last fix off, saved.
        val crop = openCrop()
        val slider = crop.allViews.filterIsInstance<RangeSlider>().single()
        // Touches are sent only once the slider is enabled.
        awaitMain { slider.isEnabled }
        val pad = slider.trackSidePadding.toFloat()
        listOf(MotionEvent.ACTION_DOWN to 1f, MotionEvent.ACTION_MOVE to 0.95f, MotionEvent.ACTION_MOVE to 0.9f, MotionEvent.ACTION_UP to 0.9f).forEach { (action, at) ->
            slider.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, pad + at * (slider.width - 2 * pad), slider.height / 2f, 0))
        }
        crop.allViews.first { it is Button && it.text == context.getString(R.string.save) }.performClick()
        // The crop is saved once the screen is gone and the stored points are the recording minus
        // its last one.
        awaitMain { editor.childFragmentManager.fragments.none { it is TrackDetailModule } && points() == recorded.dropLast(1) }
        // The cut track's duration is the time recorded on its lines, the pause's not counted: 3
        // minutes, below the whole 5; its length is what was walked, not the 100 m moved while paused.
        assertEquals(3.0, stored().metrics!!.duration!!.minimal, 0.01)
        assertEquals(400, stored().metrics!!.length)

        // Undone in the editor: the whole way with its figures again.
        val undo = editor.requireView().allViews.first { it is Button && it.text == context.getString(R.string.undo_crop) }
        awaitMain { undo.isShown }
        undo.performClick()
        idle()
        ((editor.childFragmentManager.findFragmentByTag("undo_cropping_dialog") as AlertDialogFragment).dialog as AlertDialog)
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        // The editor: another category from the picker, saved; My page follows.
        editor.requireView().findViewById<View>(R.id.selection_button_category).performClick()
        idle()
        val picker = editor.childFragmentManager.fragments.filterIsInstance<CategoryPickerFragment>().single()
        val list = picker.requireView().findViewById<ListView>(R.id.list_categories)
        // Waits for the picker to list its three categories.
        awaitMain { list.adapter?.count == 3 }
        // The click passes a null view with position 1 and id 0; the stored category is then
        // checked.
        list.performItemClick(null, 1, 0)
        idle()
        editor.requireView().findViewById<View>(R.id.button_left).performClick()
        awaitMain { activity.module() is MyPageModule }
        assertEquals("12", stored().category.id)
        assertEquals(recorded, points())
        // With the crop undone, the figures count only the recorded lines. That is 300 m plus 200
        // m = 500 m, and 3 plus 2 minutes (780 to 900 s) = 5 minutes, with the paused ten minutes
        // left out.
        assertEquals(500, stored().metrics!!.length)
        assertEquals(5.0, stored().metrics!!.duration!!.minimal, 0.01)

        // Saved in the editor, the recording syncs: after a sync the server has it.
        var synced = false
        // The callback's argument is taken as the error, so null means the track sync succeeded.
        RepositoryManager.instance(context).sync(SyncTrigger.USER, Repository.Type.TRACKS) { synced = it == null }
        awaitMain { synced }
        val sync = oax.communityX().synchronization()
        val ids = sync.loadContentIds("tracks").sync()!!.data!!.contents.map { it.id }
        // The server's single track must have the locally stored title.
        assertEquals(stored().title, sync.loadContents("tracks", ids).sync()!!.data!!.single().title)
    }

    @Test
    fun navigateARouteWhileRecordingPauseAndResume() {
        // Lena is user u3 here.
        logInWithProfile("lena", "lena-pw", "u3")
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        val intent = IntentFactory.showMenuItem(context, "track_recorder")
            .putExtra("template_mode", TrackRecorder.TemplateMode.NAVIGATION).putExtra("template_id", "9220").putExtra("start_directly", true)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Navigation runs once the service has loaded the route as its template and is recording.
        awaitMain { service.getTrackData().value?.template != null && service.trackingState == DataCollectorStatus.STARTED }

        // Along the route's first leg towards the left turn.
        send(47.0, 11.0, 0)
        send(47.001, 11.0, 60)
        // Three fixes north, 0.001° of latitude, about 110 m, apart every minute.
        send(47.002, 11.0, 120)
        // Reads the navigation notification posted under id 10.
        fun notification() = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(10)
        assertEquals("Turn left", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The content intent reopens the track_recorder menu item.
        assertEquals("track_recorder", shadowOf(notification().contentIntent).savedIntent.getStringExtra(IntentFactory.EXTRA_MENU_ITEM))
        assertEquals(listOf("Let's go!", "Follow the path north."), shadowOf(tts).spokenTextList.take(2))

        // Paused from the notification, it offers to resume while the fixes go on, and resumes.
        notification().tap(0)
        // A fix while paused; the action must still offer start.
        send(47.003, 11.0, 180)
        assertEquals(context.getString(com.zendelix.navigation.R.string.tourplanner_start), notification().actions.single().title)
        notification().tap(0)
        assertEquals(DataCollectorStatus.STARTED, service.trackingState)

        // A marker tapped shows its card and is selected, and the map keeps the route and the markers.
        val map = activity.findViewById<PlainMapView>(R.id.map_view)
        map.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        // The map is measured and laid out at 1000 by 1000 pixels, so toScreen gives a point
        // inside it.
        map.layout(0, 0, 1000, 1000)
        val marker = map.markers.first()
        val point = map.toScreen(marker.position)
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { map.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, point.x, point.y, 0)) }
        idle()
        // A tapped marker shows its card in the bottom_view container.
        assertTrue(activity.module()!!.childFragmentManager.findFragmentById(R.id.bottom_view) != null)
        assertTrue(map.markers.any { it.id == marker.id && it.selected } && map.shapes.isNotEmpty())

        // The navigation's report is shared through the app's file provider.
        activity.module()!!.requireView().findViewById<View>(R.id.app_bar_start).findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.item_send_report, 0)
        val started = mutableListOf<Intent>()
        // Drains every started activity into the list until one is a chooser; generateSequence
        // stops at the first null.
        awaitMain { generateSequence { shadowOf(activity).nextStartedActivity }.toCollection(started).any { it.action == Intent.ACTION_CHOOSER } }
        val report = started.single { it.action == Intent.ACTION_CHOOSER }.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Every stream URI in the shared report uses the content scheme.
        assertEquals(listOf("content"), report.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.map { it.scheme }.distinct())
    }
}
