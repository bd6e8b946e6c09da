/*
 * End-to-end Robolectric tests of the tour planner reached from the bottom bar, against the test
 * platform server. The `plan` helper opens the planner, dismisses its dialogs, frames the map and
 * taps points, waiting for each routed leg before the next. The tests then undo points, save
 * through the login barrier into the tour editor, turn a point into a waypoint and delete it, or
 * edit the saved tour and check what the server stores. Two tests bind the track recorder service
 * by hand. They then navigate a planned tour and feed GPS fixes, checking the crossing card and
 * the watch state.
 */
package com.zendelix.showcase.modules

import android.Manifest
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.allViews
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputLayout
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.alpenverein.R
import com.zendelix.navigation.WearNavigationState
import com.zendelix.sdk.PlatformServerTest
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.Exposition
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.location.TourPlannerViewModel
import com.zendelix.showcase.framework.AppReviewRequestFragment
import com.zendelix.showcase.framework.views.ToolsCardView
import com.zendelix.showcase.navigation.CrossingView
import com.zendelix.showcase.trackrecorder.TrackRecorderService
import com.zendelix.stubs.map.PlainMapView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The tour planner screen and the tour editor it hands the plan to, from the bottom bar.
 */
class TourPlannerScreenTest : PlatformServerTest() {

    /**
     * The fragment currently in the main container; each module the tests move to replaces it
     * there.
     */
    private fun MainActivity.module() = supportFragmentManager.findFragmentById(R.id.main_fragment_container)

    /** A tap on the map at the position, as a finger would give it. */
    private fun PlainMapView.tap(latitude: Double, longitude: Double) {
        // Converts the geographic position to screen pixels with the map's current camera, so the
        // map must be laid out and framed before taps are sent.
        val point = toScreen(LatLng(latitude, longitude))
        // Only an ACTION_UP is dispatched, with the same time for down and event, at the converted
        // pixel.
        dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, point.x, point.y, 0))
    }

    /** Opens the planner from the bottom bar and taps the points on its map, each routed before the next. */
    private fun MainActivity.plan(vararg points: Pair<Double, Double>): Pair<TourPlannerFragment, PlainMapView> {
        val bar = findViewById<BottomNavigationView>(R.id.bottom_bar)
        // Selects the bar's second menu item by index, which opens the planner here.
        bar.selectedItemId = bar.menu.getItem(1).itemId
        // The view check matters because the fragment can be in the container before its view
        // exists.
        awaitMain { module() is TourPlannerFragment && module()!!.view != null }
        val planner = module() as TourPlannerFragment
        val map = findViewById<PlainMapView>(R.id.map_view)
        // Ready once its tools show.
        awaitMain { map.isShown && map.width > 0 && planner.requireView().findViewById<View>(R.id.tools_card_view).isShown }
        // Any dialog the planner opened on start is dismissed so it cannot sit over the map during
        // the taps.
        planner.childFragmentManager.fragments.filterIsInstance<DialogFragment>().forEach { it.dismiss() }
        // The user zooms the map to the valley.
        map.camera = BoundingBox(47.2, 11.1, 47.45, 11.5)
        val save = planner.requireView().findViewById<View>(R.id.button_save)
        // Each tap adds a point; the route to it comes from the server, then save is offered.
        for ((count, point) in points.withIndex()) {
            map.tap(point.first, point.second)
            // The loop index is the count of points already tapped, so after tap n the map must
            // show n+1 markers. Save is enabled only once the route to the new point has come
            // back.
            awaitMain { map.markers.size == count + 1 && save.isEnabled }
        }
        return planner to map
    }

    /**
     * Looks up the dialog fragment by tag and casts its dialog; this fails if the tag is missing
     * or the dialog is not an AlertDialog.
     */
    private fun Fragment.dialog(tag: String) = (childFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog

    @Test
    fun mapTapsPlanARoutedTourUndoWorksAndSaveAsksForLoginThenStoresItAndOpensTheEditor() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Three points give two legs: east along latitude 47.25 from 11.2 to 11.4, then north to
        // 47.375.
        val (planner, map) = activity.plan(47.25 to 11.2, 47.25 to 11.4, 47.375 to 11.4)
        val save = planner.requireView().findViewById<View>(R.id.button_save)
        // A routed leg is told from other shapes by being open and having more than 10 points; a
        // straight two-point line or a closed area does not count.
        val routed = { map.shapes.count { !it.closed && it.points.size > 10 } }
        assertEquals(2, routed())

        // Undo removes the last tapped point, leaving two markers and so one routed leg.
        planner.requireView().findViewById<ToolsCardView>(R.id.tools_card_view).findView("UNDO")!!.performClick()
        awaitMain { map.markers.size == 2 }
        assertEquals(1, routed())

        // Logged out, save asks to log in first; the login dialog logs the user in over the plan.
        save.performClick()
        // The tapped save is answered first by the login barrier dialog, since no user is logged
        // in yet.
        awaitMain { planner.childFragmentManager.findFragmentByTag("tour_planner_login_barrier") != null }
        planner.dialog("tour_planner_login_barrier").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitMain { planner.childFragmentManager.findFragmentByTag("login_dialog") != null }
        val login = planner.dialog("login_dialog")
        // The login dialog's text fields are found in view order: the first takes the user name,
        // the second the password.
        val fields = login.window!!.decorView.allViews.filterIsInstance<EditText>().toList()
        fields[0].setText("anna")
        fields[1].setText("anna-pw")
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The login dialog is gone only once the login is done. The plan stays in the planner, so
        // the second save stores it.
        awaitMain { planner.childFragmentManager.findFragmentByTag("login_dialog") == null }

        // Logged in, save stores the plan and the tour editor opens on it.
        save.performClick()
        awaitMain { activity.module() is TourEditorModule && activity.module()!!.view != null }
        // The editor's "ooi_id" argument names the tour stored in the local repository, which is
        // loaded synchronously.
        val stored = RepositoryManager.instance(context).tours.load(activity.module()!!.requireArguments().getString("ooi_id")!!)!!.sync()!!
        assertEquals(2, stored.path.segments.size)
        // The first segment holds the server's routed geometry, so it has more than the two
        // endpoints.
        assertTrue(stored.path.segments[0].main.joinedCoordinates().size > 10)
    }

    /** Taps the planned point, then the action of its card. */
    private fun TourPlannerFragment.pointAction(map: PlainMapView, latitude: Double, longitude: Double, action: Int) {
        map.tap(latitude, longitude)
        // The point's card appears as a child fragment in the bottom_view container; the button is
        // then found by its text.
        awaitMain { childFragmentManager.findFragmentById(R.id.bottom_view)?.view != null }
        requireView().findViewById<View>(R.id.bottom_view).allViews.first { (it as? Button)?.text == getString(action) }.performClick()
        // The action opens the waypoint bottom sheet, found by its tag, whose buttons the
        // sheetButton helper clicks.
        awaitMain { childFragmentManager.findFragmentByTag("waypoint_bottom_sheet")?.view != null }
    }

    /** The waypoint sheet's button. */
    private fun TourPlannerFragment.sheetButton(text: Int) =
        (childFragmentManager.findFragmentByTag("waypoint_bottom_sheet") as DialogFragment).requireView().allViews.first { (it as? Button)?.text == getString(text) }

    @Test
    fun aPlannedPointsCardMakesItAWaypointWhoseSheetRemovesItJoiningItsTwoLines() {
        // Logged in before the activity starts, so no login barrier interrupts the plan.
        logIn("anna", "anna-pw")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val (planner, map) = activity.plan(47.25 to 11.2, 47.25 to 11.4, 47.375 to 11.4)
        val routed = { map.shapes.filter { !it.closed && it.points.size > 10 } }
        // Reads the waypoints from the planner's view model, treating null as none.
        val waypoints = { ViewModelProvider(planner)[TourPlannerViewModel::class.java].tourHolder!!.value!!.waypoints.orEmpty() }
        // The middle point at 47.25, 11.4 becomes the waypoint.
        planner.pointAction(map, 47.25, 11.4, R.string.waypoint_create)
        planner.sheetButton(R.string.save).performClick()
        awaitMain { waypoints().size == 1 }

        planner.pointAction(map, 47.25, 11.4, R.string.edit)
        planner.sheetButton(R.string.delete).performClick()
        // Deleting the waypoint removes its point, leaving two markers.
        awaitMain { map.markers.size == 2 }
        assertEquals(0, waypoints().size)
        // The two legs around the removed point become one routed line. It starts at longitude
        // 11.2 and ends at latitude 47.375, the first and last tapped points.
        assertEquals(1, routed().size)
        assertEquals(47.375, routed()[0].points.last().latitude, 0.001)
        assertEquals(11.2, routed()[0].points.first().longitude, 0.001)
    }

    /** Opens the tour editor's sub-editor with the button, changes it and goes back. */
    private fun TourEditorModule.sub(button: Int, change: View.() -> Unit) {
        requireView().findViewById<View>(button).performClick()
        // Waits until the sub-editor is the single entry on the editor's child back stack and is
        // resumed, so its view can be changed.
        awaitMain { childFragmentManager.backStackEntryCount == 1 && childFragmentManager.fragments.lastOrNull()?.isResumed == true }
        val sub = childFragmentManager.fragments.last().requireView()
        sub.change()
        // The toolbar's navigation button is found among its touchable views by its content
        // description, and clicking it goes back.
        sub.findViewById<Toolbar>(R.id.toolbar).run { touchables.first { it.contentDescription == navigationContentDescription }.performClick() }
        awaitMain { childFragmentManager.backStackEntryCount == 0 }
    }

    /**
     * The EditText inside a TextInputLayout, found by the layout's id.
     */
    private fun View.field(id: Int) = findViewById<TextInputLayout>(id).editText!!

    @Test
    fun theEditorSetsTextsCategoryGettingThereAndExpositionThenSavesSyncsAndAsksForAReview() {
        logIn("anna", "anna-pw")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Two points give one routed leg, which is enough for the elevation profile.
        val (planner, _) = activity.plan(47.25 to 11.2, 47.25 to 11.4)
        // The plan's elevation profile shows below the planner's tools.
        val profile = planner.requireView().findViewById<View>(R.id.elevation_profile_view)
        val tools = planner.requireView().findViewById<View>(R.id.tools_card_view)
        // The tools card's bottom edge must be at or above the profile's top edge in window
        // coordinates.
        awaitMain { profile.isShown && tools.windowTop() + tools.height <= profile.windowTop() }
        val save = planner.requireView().findViewById<View>(R.id.button_save)
        save.performClick()
        // The editor counts as ready once its content container is shown, not merely when the
        // fragment is in place.
        awaitMain { activity.module() is TourEditorModule && activity.module()!!.view?.findViewById<View>(R.id.content_container)?.isShown == true }
        val editor = activity.module() as TourEditorModule
        val view = editor.requireView()
        // The editor's own profile shows below its app bar.
        val appBar = view.findViewById<View>(R.id.app_bar)
        // Exactly one elevation profile view is expected in the editor, and it starts at or below
        // the bottom of the app bar.
        assertTrue(view.allViews.filterIsInstance<OoiElevationProfileView>().single().windowTop() >= appBar.windowTop() + appBar.height)

        view.findViewById<EditText>(R.id.edit_tour_short_description).setText("Zur Seegrube")
        // The user pauses typing: the text reaches the tour.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        // The category.
        view.findViewById<View>(R.id.selection_button_category).performClick()
        // The category list is read through editor.view each time, because it can appear only
        // after the click is handled.
        awaitMain { (editor.view?.findViewById<ListView>(R.id.list_categories)?.adapter?.count ?: 0) > 0 }
        val list = view.findViewById<ListView>(R.id.list_categories)
        // The index of the item whose trimmed text is "Skitour"; first() fails the test if the
        // list has no such item.
        val skitour = (0 until list.adapter.count).first { list.adapter.getItem(it).toString().trim() == "Skitour" }
        list.performItemClick(null, skitour, skitour.toLong())
        view.findViewById<View>(R.id.button_done).performClick()
        // Done closes the category picker, which leaves the editor's child back stack empty.
        awaitMain { editor.childFragmentManager.backStackEntryCount == 0 }

        editor.sub(R.id.selection_button_description) { field(R.id.edit_text_long).setText("Über die Seegrube zum Hafelekar.") }
        editor.sub(R.id.selection_button_getting_there) { field(R.id.edit_text_parking).setText("Parkplatz Hungerburg") }
        // The category offers the exposition editor.
        awaitMain { view.findViewById<View>(R.id.selection_button_specific_details).isShown }
        // Checking check_box_180 is what the last assertion reads back as a south exposition.
        editor.sub(R.id.selection_button_specific_details) { findViewById<CheckBox>(R.id.check_box_180).performClick() }

        // Save: stored, synced to the server; My page opens and the review request shows over it.
        view.findViewById<View>(R.id.button_left).performClick()
        // Saving moves to My page; the review request fragment is awaited separately because it
        // can attach later.
        awaitMain { activity.module() is MyPageModule }
        awaitMain { activity.supportFragmentManager.findFragmentByTag(AppReviewRequestFragment::class.java.name)?.view != null }
        val sync = oax.communityX().synchronization()
        // Polls the server until the sync has uploaded a tour id, then loads those tours and
        // expects exactly one.
        awaitMain { sync.loadTourIds().sync()!!.data!!.contents.isNotEmpty() }
        val onServer = sync.loadTours(sync.loadTourIds().sync()!!.data!!.contents.map { it.id }).sync()!!.data!!.single()
        assertEquals("Zur Seegrube", onServer.texts!!.short)
        assertEquals("Über die Seegrube zum Hafelekar.", onServer.texts!!.long)
        assertEquals("Parkplatz Hungerburg", onServer.texts!!.parking)
        // The stored category id expected after choosing "Skitour" in the list.
        assertEquals("12", onServer.category.id)
        // Re-routed for the category: its time is the length at Skitour's 3 km/h.
        assertEquals(onServer.metrics!!.length / 3000.0 * 60.0, onServer.metrics!!.duration!!.minimal, 1.0)
        assertEquals(setOf(Exposition.SOUTH), onServer.exposition)
    }

    /** A GPS fix at the position, some seconds after the last. */
    private fun fix(latitude: Double, longitude: Double) {
        // Each fix comes six seconds of looper time after the one before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            accuracy = 5f
            time = System.currentTimeMillis()
            // The realtime stamp is taken from the current clock, so it moves forward with the
            // idle time.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(location)
        // Alternates idling the main looper with short sleeps, so work handed between threads
        // after the fix reaches the main thread.
        repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
    }

    /** The recorder's service, bound as the app binds it, with the location permission granted. */
    private fun recorderService() = Robolectric.buildService(TrackRecorderService::class.java).create().also {
        // The location permission is granted before the app binds, so the recorder can take fixes.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Registers the created service's binder for its component. A bindService call to
        // TrackRecorderService then connects to this instance, which the test controls and must
        // destroy.
        shadowOf(context).setComponentNameAndServiceForBindService(ComponentName(context, TrackRecorderService::class.java), it.get().onBind(Intent()))
    }

    @Test
    fun aPlannedTourIsNavigatedFromMyPageWithTheCrossingCardAndTheWatchFollowing() {
        val recorder = recorderService()
        logInWithProfile("anna", "anna-pw", "u1")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The recorder tab was looked at before: it takes the route over.
        activity.findViewById<BottomNavigationView>(R.id.bottom_bar).selectedItemId = 2
        awaitMain { activity.module() is TrackRecorderModuleFragment && activity.module()!!.view != null }
        // East, then a left turn north; saved, and saved again from the editor: My page shows it.
        val (planner, _) = activity.plan(47.25 to 11.2, 47.25 to 11.25, 47.28 to 11.25)
        planner.requireView().findViewById<View>(R.id.button_save).performClick()
        awaitMain { activity.module() is TourEditorModule && activity.module()!!.view?.findViewById<View>(R.id.content_container)?.isShown == true }
        // button_left saves the tour again from the editor, and My page follows.
        activity.module()!!.requireView().findViewById<View>(R.id.button_left).performClick()
        awaitMain { activity.module() is MyPageModule }
        val page = activity.module()!!.requireView()
        // The navigate entry is looked up by its text each time, because My page can fill in after
        // it opens.
        val navigate = { page.allViews.firstOrNull { it is TextView && it.text.toString() == context.getString(R.string.latest_tour_navigate) } }
        awaitMain { navigate()?.isShown == true }
        navigate()!!.performClick()
        // Navigation is under way once the service's track data has the tour as its template.
        awaitMain { activity.module() is TrackRecorderModuleFragment && recorder.get().getTrackData().value?.template != null }

        // Along the first leg, the route's crossing card and the watch show the left turn ahead.
        fix(47.25, 11.2)
        // The fixes go east along the first leg, about 0.003° of longitude, or some 230 m, apart.
        // At 11.206 about 0.044° remains to the turn at 11.25, roughly 3.3 km at this latitude, as
        // the card shows.
        fix(47.25, 11.203)
        fix(47.25, 11.206)
        // single() also checks that only one crossing card is on the screen.
        val crossing = activity.window.decorView.allViews.filterIsInstance<CrossingView>().single()
        assertEquals(listOf("3.3 km", "Turn left"), crossing.allViews.filterIsInstance<TextView>().map { it.text.toString() }.toList())
        // The watch bridge's last state must be on-route, with the same distance and turn text as
        // the card.
        assertEquals(WearNavigationState.STATE_ON_ROUTE to "3.3 km Turn left", recorder.get().watchBridge.lastState!!.run { id to dashboardTexts!!.message })
        // The service was built by hand, so the test destroys it itself.
        recorder.destroy()
    }

    @Test
    fun aTourJustPlannedIsNavigatedBeforeAnySyncAndNoRemovesItOnceItsRouteIsLoaded() {
        val recorder = recorderService()
        logInWithProfile("anna", "anna-pw", "u1")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val (planner, _) = activity.plan(47.25 to 11.2, 47.25 to 11.25, 47.28 to 11.25)
        // Start tracking goes straight from the planner, without a save or an editor.
        planner.requireView().findViewById<View>(R.id.button_start_tracking).performClick()
        awaitMain { planner.childFragmentManager.findFragmentByTag("tour_planner_start_tracking") != null }
        // The negative answer in the start-tracking dialog still starts navigation on the plan.
        planner.dialog("tour_planner_start_tracking").getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // The recorder must hold the plan as its template while the local tour repository counts
        // zero tours, so the plan was not stored.
        awaitMain { recorder.get().getTrackData().value?.template != null && RepositoryManager.instance(context).tours.countRequest.sync() == 0 }

        fix(47.25, 11.2)
        fix(47.25, 11.203)
        fix(47.25, 11.206)
        val crossing = activity.window.decorView.allViews.filterIsInstance<CrossingView>().single()
        assertEquals(listOf("3.3 km", "Turn left"), crossing.allViews.filterIsInstance<TextView>().map { it.text.toString() }.toList())
        recorder.destroy()
    }
}
