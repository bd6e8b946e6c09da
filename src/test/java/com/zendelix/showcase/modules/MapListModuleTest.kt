package com.zendelix.showcase.modules

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.alpenverein.R
import com.zendelix.sdk.PlatformServerTest
import com.zendelix.showcase.MainActivity
import com.zendelix.stubs.map.PlainMapView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config

class MapListModuleTest : PlatformServerTest() {

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.module() = supportFragmentManager.findFragmentById(R.id.main_fragment_container) as MapListModule

    private fun MainActivity.list() = module().requireView().findViewById<RecyclerView>(R.id.snippet_list)

    private fun MainActivity.rows(): List<String> = list().let { list ->
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.snippet_title).text.toString() }
    }

    private fun MainActivity.markers() = findViewById<PlainMapView>(R.id.map_view).markers

    private fun MainActivity.click(id: Int) = module().requireView().findViewById<View>(id).performClick()

    @Test
    fun opensOnTheListOfTheServersContentsAndTheMapShowsTheirMarkers() {
        val activity = start()
        awaitMain { activity.rows().size == 24 }
        assertTrue(activity.rows().containsAll(listOf("Arzler Alm", "Sommer-Laufchallenge 50 km", "Olympiaberg")))
        assertEquals("Best results", activity.module().requireView().findViewById<Toolbar>(R.id.toolbar).subtitle)

        activity.click(R.id.map_list_switch)
        awaitMain { activity.markers().size == 24 }
        assertTrue(activity.findViewById<View>(R.id.map_container).isShown)
        assertEquals("List", activity.module().requireView().findViewById<TextView>(R.id.map_list_switch).text)
    }

    @Test
    fun aSuggestionNarrowsListAndMarkersIsKeptAfterARestartAndAQueryWithoutResultsShowsTheEmptyState() {
        val activity = start()
        awaitMain { activity.rows().size == 24 }
        val chips = activity.module().requireView().findViewById<RecyclerView>(R.id.filter_items)
        awaitMain { chips.adapter!!.itemCount > 0 }
        activity.rows()
        chips.measure(0, 0); chips.layout(0, 0, 5000, 100)
        val tours = (0 until chips.childCount).map { chips.getChildAt(it) as TextView }.first { it.text == "Tour (5)" }
        tours.performClick()
        awaitMain { activity.rows().size == 5 }
        assertEquals(5, activity.markers().size)

        activity.click(R.id.filter_button)
        awaitMain { activity.module().childFragmentManager.findFragmentByTag("filter_module_fragment")?.view != null }
        activity.module().requireView().findViewById<EditText>(R.id.filter_query).setText("Gletscherbahn")
        activity.click(R.id.filter_apply)
        awaitMain { activity.module().requireView().findViewById<View>(R.id.empty_state).isShown }
        assertEquals("No results", activity.module().requireView().findViewById<TextView>(R.id.empty_state_title).text)

        val restarted = start()
        awaitMain { restarted.rows().size == 5 }
    }

    @Test
    fun recentSearchesKeepTheTenNewestNewestFirstAndClear() {
        val activity = start()
        awaitMain { activity.rows().size == 24 }
        for (i in 1..11) {
            activity.click(R.id.filter_button)
            awaitMain { activity.module().childFragmentManager.findFragmentByTag("filter_module_fragment")?.view != null }
            activity.module().requireView().findViewById<EditText>(R.id.filter_query).setText("search $i")
            activity.click(R.id.filter_apply)
            awaitMain { activity.module().childFragmentManager.findFragmentByTag("filter_module_fragment") == null }
            Thread.sleep(2)
        }
        activity.click(R.id.filter_button)
        awaitMain { activity.module().childFragmentManager.findFragmentByTag("filter_module_fragment")?.view != null }
        val recent = activity.module().requireView().findViewById<android.widget.LinearLayout>(R.id.recent_searches)
        assertEquals((11 downTo 2).map { "search $it" }, (0 until recent.childCount).map { (recent.getChildAt(it) as TextView).text.toString() })
        activity.click(R.id.recent_searches_clear)
        assertEquals(0, recent.childCount)
    }

    @Test
    @Config(qualifiers = "sw720dp")
    fun onATabletARowTapSelectsItOnTheMapAndAMarkerTapSelectsItsRow() {
        val activity = start()
        awaitMain { activity.rows().size == 24 }
        val list = activity.list()
        val row = list.getChildAt(2)
        val title = row.findViewById<TextView>(R.id.snippet_title).text.toString()
        row.performClick()
        awaitMain { activity.markers().single { it.selected }.id == "1003" }
        assertEquals("Arzler Alm", title)
        activity.rows()
        assertTrue(list.getChildAt(2).isSelected)

        val map = activity.findViewById<PlainMapView>(R.id.map_view)
        val target = activity.markers().first { it.id == "1001" }
        map.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        map.layout(0, 0, 1000, 1000)
        val point = map.toScreen(target.position)
        map.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, point.x, point.y, 0))
        map.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, point.x, point.y, 0))
        activity.rows()
        assertTrue(list.getChildAt(0).isSelected)
        assertTrue(!list.getChildAt(2).isSelected)
    }
}
