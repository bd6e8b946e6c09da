package com.zendelix.showcase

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
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class BottomBarTest : PlatformServerTest() {

    @Test
    fun theBarShowsTheFourModulesKeepsEachOnesStateAndTheModuleIntentsReachThem() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val bar = activity.findViewById<BottomNavigationView>(R.id.bottom_bar)
        val module = { activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) }
        fun select(index: Int) {
            bar.selectedItemId = bar.menu.getItem(index).itemId
            awaitMain { module()?.isResumed == true }
        }
        assertEquals(listOf("Map", "Tour planner", "Track recorder", "My page"), (0 until bar.menu.size()).map { bar.menu.getItem(it).title.toString() })

        // A point tapped on the planner's map is still there after the other three modules.
        select(1)
        val planner = module() as TourPlannerFragment
        val tour = ViewModelProvider(planner)[TourPlannerViewModel::class.java].openTour(null, false)
        (activity.supportFragmentManager.findFragmentByTag("map") as MapBoxFragment).onMapClick!!(LatLng(47.25, 11.2))
        awaitMain { tour.value?.path?.segments?.size == 1 }
        for ((index, type) in listOf(2 to TrackRecorderModuleFragment::class.java, 3 to MyPageModule::class.java, 0 to MapListModule::class.java)) {
            select(index)
            assertTrue(type.isInstance(module()))
            assertFalse(activity.hasModule("tour_planner"))
        }
        select(1)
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
