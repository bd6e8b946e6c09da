package com.zendelix.showcase.modules

import android.os.SystemClock
import android.view.MotionEvent
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.view.allViews
import androidx.fragment.app.Fragment
import com.zendelix.sdk.api.sync.RepositoryManager
import androidx.fragment.app.DialogFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.alpenverein.R
import com.zendelix.sdk.PlatformServerTest
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.framework.views.ToolsCardView
import com.zendelix.stubs.map.PlainMapView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class TourPlannerScreenTest : PlatformServerTest() {

    private fun MainActivity.module() = supportFragmentManager.findFragmentById(R.id.main_fragment_container)

    /** A tap on the map at the position, as a finger would give it. */
    private fun PlainMapView.tap(latitude: Double, longitude: Double) {
        val point = toScreen(LatLng(latitude, longitude))
        dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, point.x, point.y, 0))
    }

    @Test
    fun mapTapsPlanARoutedTourUndoWorksAndSaveAsksForLoginThenStoresItAndOpensTheEditor() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bar = activity.findViewById<BottomNavigationView>(R.id.bottom_bar)
        bar.selectedItemId = bar.menu.getItem(1).itemId
        awaitMain { activity.module() is TourPlannerFragment && activity.module()!!.view != null }
        val planner = activity.module() as TourPlannerFragment
        val map = activity.findViewById<PlainMapView>(R.id.map_view)
        awaitMain { map.isShown && map.width > 0 }
        planner.childFragmentManager.fragments.filterIsInstance<DialogFragment>().forEach { it.dismiss() }
        // The user zooms the map to the valley.
        map.camera = BoundingBox(47.2, 11.1, 47.45, 11.5)

        val save = planner.requireView().findViewById<View>(R.id.button_save)
        // Each tap adds a point; the route to it comes from the server, then save is offered.
        val routed = { map.shapes.count { !it.closed && it.points.size > 10 } }
        for ((count, point) in listOf(47.25 to 11.2, 47.25 to 11.4, 47.375 to 11.4).withIndex()) {
            map.tap(point.first, point.second)
            awaitMain { map.markers.size == count + 1 && save.isEnabled }
        }
        assertEquals(2, routed())

        val tools = planner.requireView().findViewById<ToolsCardView>(R.id.tools_card_view)
        tools.findView("UNDO")!!.performClick()
        awaitMain { map.markers.size == 2 }
        assertEquals(1, routed())

        // Logged out, save asks to log in first; the login dialog logs the user in over the plan.
        save.performClick()
        awaitMain { planner.childFragmentManager.findFragmentByTag("tour_planner_login_barrier") != null }
        planner.dialog("tour_planner_login_barrier").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitMain { planner.childFragmentManager.findFragmentByTag("login_dialog") != null }
        val login = planner.dialog("login_dialog")
        val fields = login.window!!.decorView.allViews.filterIsInstance<EditText>().toList()
        fields[0].setText("anna")
        fields[1].setText("anna-pw")
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitMain { planner.childFragmentManager.findFragmentByTag("login_dialog") == null }

        // Logged in, save stores the plan and the tour editor opens on it.
        save.performClick()
        awaitMain { activity.module() is TourEditorModule && activity.module()!!.view != null }
        val tourId = activity.module()!!.requireArguments().getString("ooi_id")!!
        val stored = RepositoryManager.instance(context).tours.load(tourId)!!.sync()!!
        assertEquals(2, stored.path.segments.size)
        assertTrue(stored.path.segments[0].main.joinedCoordinates().size > 10)
    }

    private fun Fragment.dialog(tag: String) = (childFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog
}
