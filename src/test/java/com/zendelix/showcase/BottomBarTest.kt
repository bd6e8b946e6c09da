package com.zendelix.showcase

import android.content.ComponentName
import android.content.Intent
import android.widget.TextView
import androidx.core.view.allViews
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.alpenverein.R
import com.zendelix.sdk.PlatformServerTest
import com.zendelix.showcase.location.TourPlannerViewModel
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.modules.MapListModule
import com.zendelix.showcase.modules.MyPageModule
import com.zendelix.showcase.modules.TourPlannerFragment
import com.zendelix.showcase.modules.TrackRecorderModuleFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import com.zendelix.showcase.trackrecorder.TrackRecorderService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Drives MainActivity's bottom navigation under Robolectric. It checks the four labels and that
 * each module keeps its state while another is selected: the same tour planner fragment with the
 * same tour. It also checks that intents from IntentFactory.showMenuItem select the module named
 * by their key.
 */
class BottomBarTest : PlatformServerTest() {

    @Test
    fun theBarShowsTheFourModulesKeepsEachOnesStateAndTheModuleIntentsReachThem() {
        // The recorder screen binds its service, as Robolectric is told to answer.
        val recorder = Robolectric.setupService(TrackRecorderService::class.java)
        // The binder of the service set up just above is what a bindService call for that
        // component receives.
        shadowOf(context).setComponentNameAndServiceForBindService(ComponentName(context, TrackRecorderService::class.java), recorder.onBind(Intent()))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val bar = activity.findViewById<BottomNavigationView>(R.id.bottom_bar)
        val module = { activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) }
        // Selects the bar item at index and waits until the container's fragment is of the given
        // type and resumed.
        fun select(index: Int, type: Class<*>) {
            bar.selectedItemId = bar.menu.getItem(index).itemId
            awaitMain { type.isInstance(module()) && module()!!.isResumed }
        }
        // Each of the four items shows its label, selected or not.
        assertEquals(listOf("Map", "Tour planner", "Track recorder", "My page"), bar.allViews.filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }.toList())

        // A point tapped on the planner's map is still there after the other three modules.
        select(1, TourPlannerFragment::class.java)
        val planner = module() as TourPlannerFragment
        // The LiveData returned by openTour is kept, to check the tour's path after switching
        // modules.
        val tour = ViewModelProvider(planner)[TourPlannerViewModel::class.java].openTour(null, false)
        (activity.supportFragmentManager.findFragmentByTag("map") as MapBoxFragment).onMapClick!!(LatLng(47.25, 11.2))
        // One tap, passed straight to the map fragment's click handler, gives the path one
        // segment.
        awaitMain { tour.value?.path?.segments?.size == 1 }
        for ((index, type) in listOf(2 to TrackRecorderModuleFragment::class.java, 3 to MyPageModule::class.java, 0 to MapListModule::class.java)) {
            select(index, type)
            // hasModule("tour_planner") is false while another module is selected, yet reselecting
            // the planner below brings back the same fragment.
            assertFalse(activity.hasModule("tour_planner"))
        }
        select(1, TourPlannerFragment::class.java)
        // assertSame: the very same fragment instance, and its tour still has the one segment.
        assertSame(planner, module())
        assertEquals(1, tour.value!!.path.segments.size)

        // The notifications' and widgets' intents name the modules by key.
        controller.newIntent(IntentFactory.showMenuItem(context, "track_recorder"))
        awaitMain { module() is TrackRecorderModuleFragment && module()!!.isResumed }
        assertEquals(bar.menu.getItem(2).itemId, bar.selectedItemId)
        controller.newIntent(IntentFactory.showMenuItem(context, "community"))
        awaitMain { module() is MyPageModule && module()!!.isResumed }
        assertEquals(bar.menu.getItem(3).itemId, bar.selectedItemId)
    }
}
