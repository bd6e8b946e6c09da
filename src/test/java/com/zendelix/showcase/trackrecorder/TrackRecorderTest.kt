package com.zendelix.showcase.trackrecorder

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.zendelix.alpenverein.R
import com.zendelix.datacollector.DataCollector.DataCollectorStatus
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.sdk.PlatformServerTest
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncUtils
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.modules.EndTrackOverviewDialog
import com.zendelix.showcase.viewmodel.EditViewModelBase.EditorAction
import com.zendelix.showcase.viewmodel.TrackCropViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The recording engine as the recorder screen drives it: fixes from the GPS in, a stored track
 * out; its overview at the end, and its crop.
 */
class TrackRecorderTest : PlatformServerTest() {

    private val start = 1_700_000_000_000L

    // 100 m apart northwards, a minute apart; after a 7 minute pause two more.
    private val before = listOf(fix(0, 600.0, 0), fix(1, 610.0, 60), fix(2, 620.0, 120), fix(3, 615.0, 180))
    private val after = listOf(fix(4, 630.0, 600), fix(5, 640.0, 660))

    private val managers = mutableListOf<RouteCourseManager>()
    private val recorders = mutableListOf<TrackRecorder>()
    private val store = ViewModelStore()

    @Before
    fun logInAndAllowLocation() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        logInWithProfile("anna", "anna-pw", "u1")
    }

    @After
    fun release() {
        recorders.forEach { it.release() }
        managers.forEach { it.release() }
        store.clear()
    }

    private fun fix(index: Int, altitude: Double, seconds: Long) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 47.25 + index * 0.0009
        longitude = 11.4
        this.altitude = altitude
        accuracy = 5f
        time = start + seconds * 1000
    }

    private fun manager() = RouteCourseManager(context, false, false).also { managers.add(it); it.initialize() }

    private fun recorder(manager: RouteCourseManager) = TrackRecorder(context, manager).also { recorders.add(it) }

    private fun send(location: Location) {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The GPS gives a fix a second at most.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        location.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        shadowOf(locationManager).simulateLocation(location)
        // The next fix is a minute away: what the recorder saves meanwhile is saved before it.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(15)
        }
    }

    private val LiveData<TrackRecorder.TemplateAndTrack>.track get() = value?.track

    private fun stored(localId: String): Track = RepositoryManager.instance(context).tracks.load(localId)!!.sync()!!

    private fun Track.times() = path.segments.flatMap { segment ->
        segment.main.features.flatMap { feature -> feature.properties!!.path("times").map { it.asLong() } }
    }

    private fun Track.points() = path.segments.flatMap { it.main.joinedCoordinates() }.map { ApiLocation(it.latitude, it.longitude) }.distinct()

    /**
     * Records the six fixes with a pause between the fourth and fifth, and gives the local id of the
     * stored track.
     */
    private fun record(): String {
        val manager = manager()
        val recorder = recorder(manager)
        val data = recorder.startTracking(null, false).apply { observeForever {} }
        awaitMain { data.track != null }
        var screen: TrackRecorder.RecorderScreen? = null
        recorder.screenState.observeForever { screen = it }

        manager.start()
        before.forEach { send(it) }
        // The figures are saved every two minutes of recording, the first time at the third fix:
        // that stored the new track.
        awaitMain { data.track?.let { SyncUtils.getLocalId(it) } != null }
        val localId = SyncUtils.getLocalId(data.track!!)!!

        manager.pause()
        // Saved on pause; the recorder has the stored track back before the user resumes.
        awaitMain { stored(localId).points().size == 4 && data.track?.json == stored(localId).json }
        // The fixes so far with their times.
        assertEquals(before.map { it.time }, stored(localId).times().distinct())

        manager.start()
        after.forEach { send(it) }
        manager.stop()
        awaitMain { screen == TrackRecorder.RecorderScreen.EDIT_TRACK }
        assertEquals(DataCollectorStatus.STOPPED, manager.state)
        return localId
    }

    @Test
    fun recordATrackWithAPauseAndResumeItById() {
        val localId = record()

        val track = stored(localId)
        // The path holds every fix with its time, the pause as a segment of its own.
        assertEquals((before + after).map { ApiLocation(it.latitude, it.longitude) }, track.points())
        assertEquals((before + after).map { it.time }, track.times().distinct())
        assertTrue(track.path.segments.any { it.meta.isPauseSegment })
        // 400 m moved in 4 minutes of recording (the pause not counted), 45 m up and 5 m down.
        val metrics = track.metrics!!
        assertEquals(400.0, metrics.length.toDouble(), 1.0)
        assertEquals(4.0, metrics.duration!!.minimal, 0.01)
        assertEquals(45, metrics.elevation!!.ascent)
        assertEquals(5, metrics.elevation!!.descent)
        assertEquals(400.0, track.path.meta.summary.length, 1.0)

        // The recorder screen opens the stored track again: the collector goes on from its totals, paused.
        val manager = manager()
        val data = recorder(manager).startTracking(localId, false).apply { observeForever {} }
        awaitMain { data.track != null && manager.state == DataCollectorStatus.PAUSED }
        assertEquals(400.0, manager.latestData.totalDistance, 1.0)
        assertEquals(45.0, manager.latestData.totalAscent, 0.01)
        assertEquals(5.0, manager.latestData.totalDescent, 0.01)
        assertEquals(240_000L, manager.latestData.trackedMilliseconds)
        assertEquals(after.last().latitude, manager.latestLocations.last().latitude, 1e-9)
    }

    /** The recorder screen's side of the dialog. */
    class RecorderScreen : Fragment(), EndTrackOverviewDialog.Listener {
        var action: String? = null
        override fun onPrimaryAction() { action = "continue" }
        override fun onSecondaryAction() { action = "finish" }
    }

    @Test
    fun theEndOfRecordingOverviewShowsTheFigures() {
        val track = stored(record())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = RecorderScreen()
        activity.supportFragmentManager.beginTransaction().add(screen, "recorder").commitNow()

        val dialog = EndTrackOverviewDialog.newInstance(activity, track)
        dialog.show(screen.childFragmentManager, "overview")
        shadowOf(Looper.getMainLooper()).idle()

        val texts = mutableListOf<String>()
        fun collect(view: android.view.View) {
            if (view is TextView && view !is android.widget.Button) texts.add(view.text.toString())
            if (view is android.view.ViewGroup) (0 until view.childCount).forEach { collect(view.getChildAt(it)) }
        }
        collect(dialog.requireView().findViewById(R.id.quick_facts))
        assertTrue(texts.toString(), texts.containsAll(listOf("400 m", "0 h 4 min 0 s", "45 m", "5 m")))

        // Finishing tells the recorder screen and closes the overview.
        dialog.requireView().findViewById<android.view.View>(R.id.button_right).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("finish", screen.action)
        assertNull(screen.childFragmentManager.findFragmentByTag("overview"))
    }

    @Test
    fun cropARecordedTrackAndResetIt() {
        val localId = record()
        val full = stored(localId)
        val viewModel = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory.getInstance(context))[TrackCropViewModel::class.java]
        val events = mutableListOf<EditorAction?>()
        viewModel.navigationEvents.observeForever { events.add(it) }
        viewModel.loadTrack(context, localId, null)
        awaitMain { viewModel.getCropState().value != null }
        assertEquals(viewModel.sampleCount, viewModel.getCropState().value!!.cropLocations.size)
        // 400 m recorded over 400 m of line: the 100 m moved while paused is not counted.
        assertEquals(1.0, viewModel.getCropState().value!!.distanceErrorFactor, 0.01)

        // From a quarter of the way on: the path starts at the second fix.
        viewModel.applyCropRange(0.25, 1.0)
        val cropped = viewModel.ooiData().value!!
        assertTrue(viewModel.isModified)
        assertEquals(full.points().drop(1), cropped.points())
        assertEquals(cropped.path.meta.summary.length.toInt(), cropped.metrics!!.length)
        // The kept part's figures: the 300 m walked on it and the 3 minutes recorded on it (the
        // pause's way and time not counted).
        assertEquals(300.0, cropped.path.meta.summary.length, 1.0)
        assertEquals(3.0, cropped.metrics!!.duration!!.minimal, 0.01)

        // Reset brings back the full track.
        viewModel.resetCrop()
        assertEquals(full.points(), viewModel.ooiData().value!!.points())
        // So does the slider dragged back to the whole range.
        viewModel.applyCropRange(0.25, 1.0)
        viewModel.applyCropRange(0.0, 1.0)
        assertEquals(full.points(), viewModel.ooiData().value!!.points())
        assertFalse(viewModel.isModified)

        viewModel.applyCropRange(0.25, 1.0)
        viewModel.saveCrop()
        awaitMain { EditorAction.CLOSE_SAVED in events }

        // Saved: the cut path with its cut times, and the original kept beside it.
        val saved = stored(localId)
        assertEquals(full.points().drop(1), saved.points())
        assertNotNull(saved.path.meta.summary.cutStartTime)
        assertEquals(660_000L, saved.path.meta.summary.cutEndTime)
        assertEquals(full.points(), saved.path.original!!.segments.flatMap { it.main.joinedCoordinates() }
            .map { ApiLocation(it.latitude, it.longitude) }.distinct())
    }
}
