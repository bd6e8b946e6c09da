/*
 * Exercises the main screen's map-and-list module against the test server's seed data. Expected
 * counts are read from the seed JSON under stubs/server, filtered by owner and type, and compared
 * with list rows, map markers and suggestion labels. Helpers measure and lay out the RecyclerViews
 * and the map by hand at fixed sizes, so their children and marker screen positions exist in the
 * test. tapMarker turns a marker's position into a down and an up touch. The tests cover the
 * list/map switch and its card, area overlays, suggestions and the search filter, challenge and
 * media rows, recent searches, and list-marker selection on a tablet layout.
 */
package com.zendelix.showcase.modules

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.zendelix.alpenverein.R
import com.zendelix.sdk.PlatformServerTest
import com.zendelix.showcase.MainActivity
import com.zendelix.stubs.map.PlainMapView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import java.io.File

class MapListModuleTest : PlatformServerTest() {

    /** The number of seed contents the user (null: no one logged in) sees that match. */
    private fun seed(user: String? = null, matches: (JsonNode) -> Boolean = { true }) =
        ObjectMapper().readTree(File("stubs/server/data/contents.json"))
            .count { item -> item["owner"].let { it == null || it.asText() == user } && matches(item) }

    /**
     * Builds a matcher on an item's type field, used as in seed(matches = type("tour")).
     */
    private fun type(type: String): (JsonNode) -> Boolean = { it["type"].asText() == type }

    /**
     * Builds and sets up a new MainActivity on each call; the restart check uses a second call as
     * the restarted app.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Casts the main container's fragment, so it throws when anything other than the module is on
     * top.
     */
    private fun MainActivity.module() = supportFragmentManager.findFragmentById(R.id.main_fragment_container) as MapListModule

    private fun MainActivity.list() = module().requireView().findViewById<RecyclerView>(R.id.snippet_list)

    /**
     * Reads the titles of the rows that are attached as children after the layout below.
     */
    private fun MainActivity.rows(): List<String> = list().let { list ->
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.snippet_title).text.toString() }
    }

    /**
     * Lays the list out first through rows(), then returns the first row with exactly this title;
     * first throws if no row has it.
     */
    private fun MainActivity.row(title: String): View = list().let { list ->
        rows()
        (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.snippet_title).text == title }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.pick(suggestion: String) {
        val chips = module().requireView().findViewById<RecyclerView>(R.id.filter_items)
        awaitMain {
            // On each poll the chips are measured unconstrained and laid out 5000 by 100, so newly
            // added suggestions become children before their texts are compared.
            chips.measure(0, 0); chips.layout(0, 0, 5000, 100)
            (0 until chips.childCount).any { (chips.getChildAt(it) as TextView).text == suggestion }
        }
        (0 until chips.childCount).map { chips.getChildAt(it) as TextView }.first { it.text == suggestion }.performClick()
    }

    private fun MainActivity.markers() = findViewById<PlainMapView>(R.id.map_view).markers

    private fun MainActivity.click(id: Int) = module().requireView().findViewById<View>(id).performClick()

    @Test
    fun opensOnTheListOfTheServersContentsAndTheMapShowsTheirMarkers() {
        val activity = start()
        // seed() with no user counts only ownerless items: an owned item's asText() is a string
        // and never equals null.
        awaitMain { activity.rows().size == seed() }
        assertTrue(activity.rows().containsAll(listOf("Arzler Alm", "Sommer-Laufchallenge 50 km", "Olympiaberg")))
        assertEquals("Best results", activity.module().requireView().findViewById<Toolbar>(R.id.toolbar).subtitle)
        // The list beside it doesn't shrink the switch: it is drawn at full size.
        val switch = activity.module().requireView().findViewById<View>(R.id.map_list_switch)
        assertEquals(1f, switch.scaleX)

        activity.click(R.id.map_list_switch)
        // After the switch, the map holds one marker per seed item that has a point.
        awaitMain { activity.markers().size == seed { it.has("point") } }
        // Above the bottom bar.
        val bar = activity.findViewById<View>(R.id.bottom_bar)
        // The switch's bottom edge must not fall below the top of the bottom bar.
        awaitMain { switch.windowTop() + switch.height <= bar.windowTop() }
        assertTrue(activity.findViewById<View>(R.id.map_container).isShown)
        assertEquals("List", activity.module().requireView().findViewById<TextView>(R.id.map_list_switch).text)

        // A marker's card shows whole above the bar, its title clear of the switch; a tap on it opens the item's page.
        activity.tapMarker("1001")
        val card = activity.module().requireView().findViewById<ViewGroup>(R.id.bottom_view)
        // The card counts as shown once it holds one child with a measured height.
        awaitMain { card.childCount == 1 && card.getChildAt(0).height > 0 }
        val title = card.findViewById<View>(R.id.snippet_title)
        assertTrue(card.getChildAt(0).windowTop() + card.getChildAt(0).height <= bar.windowTop())
        assertTrue(title.windowTop() + title.height <= switch.windowTop())
        // The list shows no card over its rows; back on the map neither card nor selected marker.
        activity.click(R.id.map_list_switch)
        awaitMain { card.childCount == 0 }
        activity.click(R.id.map_list_switch)
        awaitMain { activity.markers().isNotEmpty() && activity.markers().none { it.selected } && card.childCount == 0 }
        activity.tapMarker("1001")
        awaitMain { card.childCount == 1 }
        // A tap on the card opens the item's detail page, which is checked by its toolbar title.
        card.getChildAt(0).performClick()
        activity.assertPageOpened("Patscherkofel über Heiligwasser")
    }

    @Test
    fun theAlertsAudioGuidesAndAvalancheRegionsOfTheAreaShowOnTheMap() {
        val activity = start()
        activity.click(R.id.map_list_switch)
        val map = activity.findViewById<PlainMapView>(R.id.map_view)
        // Overlay marker ids are grouped by the part before the first underscore, so ids that
        // share a prefix count once and ids without an underscore are kept whole; eleven groups
        // are expected.
        awaitMain { map.overlayMarkers.map { it.id.substringBefore("_") }.toSet().size == 11 }
        assertEquals(setOf("3001", "3002", "3003", "3004", "4001", "4002", "4003", "5001", "5002", "9301", "9302"), map.overlayMarkers.map { it.id.substringBefore("_") }.toSet())
        // Only closed shapes are counted here.
        assertEquals(4, map.shapes.count { it.closed })
    }

    @Test
    fun aSuggestionNarrowsListAndMarkersIsKeptAfterARestartAndAQueryWithoutResultsShowsTheEmptyState() {
        val activity = start()
        awaitMain { activity.rows().size == seed() }
        // The expected tour count comes from the seed and also forms the chip's label, so a wrong
        // count fails the pick as well.
        val tours = seed(matches = type("tour"))
        activity.pick("Tour ($tours)")
        awaitMain { activity.rows().size == tours }
        // The same suggestion narrows the markers to the same number.
        assertEquals(tours, activity.markers().size)

        activity.click(R.id.filter_button)
        // The filter fragment must be laid out before its field's position can be compared with
        // the toolbar.
        awaitMain { activity.module().childFragmentManager.findFragmentByTag("filter_module_fragment")?.view?.isLaidOut == true }
        // The search field shows below the toolbar.
        val toolbar = activity.module().requireView().findViewById<View>(R.id.toolbar)
        assertTrue(activity.module().requireView().findViewById<View>(R.id.filter_query).windowTop() >= toolbar.windowTop() + toolbar.height)
        activity.module().requireView().findViewById<EditText>(R.id.filter_query).setText("Gletscherbahn")
        activity.click(R.id.filter_apply)
        // A query with no matches shows the empty state instead of rows.
        awaitMain { activity.module().requireView().findViewById<View>(R.id.empty_state).isShown }
        assertEquals("No results", activity.module().requireView().findViewById<TextView>(R.id.empty_state_title).text)

        val restarted = start()
        // The new activity shows the tour count rather than the empty state. The suggestion comes
        // back after the restart, but the no-result query does not.
        awaitMain { restarted.rows().size == tours }
    }

    @Test
    fun challengeRowsShowProgressAndTimeLeftAndMediaRowsTheirImageAndCopyright() {
        logIn("anna", "anna-pw")
        val activity = start()
        // seed("u1") counts items with no owner plus those owned by u1, which is what the
        // logged-in list holds.
        awaitMain { activity.rows().size == seed("u1") }
        activity.pick("Challenge (${seed("u1", type("challenge"))})")
        awaitMain { activity.rows().size == seed("u1", type("challenge")) }
        val running = activity.row("Sommer-Laufchallenge 50 km")
        // The running challenge shows its participant count and then the time left, along with a
        // visible progress button and percentage.
        assertEquals("12 participants", running.text(R.id.text_teaser_first))
        assertTrue(running.text(R.id.text_teaser_second).startsWith("Ends in"))
        assertEquals(View.VISIBLE, running.findViewById<View>(R.id.progress_indicator_button).visibility)
        assertEquals("25%", running.text(R.id.percentage))
        // A challenge that is over and one yet to start put these texts where the running one
        // shows its time left.
        assertEquals("Ended", activity.row("Radeln rund um München").text(R.id.text_teaser_second))
        assertTrue(activity.row("10.000 Höhenmeter").text(R.id.text_teaser_second).startsWith("Starts in"))

        activity.pick("Image (${seed("u1", type("image"))})")
        awaitMain { activity.rows().size == seed("u1", type("image")) }
        val image = activity.row("Blick von der Seegrube")
        assertEquals("Photo: Lena Huber, CC BY", image.text(R.id.text_category))
        assertEquals(View.VISIBLE, image.findViewById<View>(R.id.image).visibility)
    }

    @Test
    fun recentSearchesKeepTheTenNewestNewestFirstAndClear() {
        val activity = start()
        awaitMain { activity.rows().size == seed() }
        // Eleven searches, one more than the ten the check below expects to be kept.
        for (i in 1..11) {
            activity.click(R.id.filter_button)
            awaitMain { activity.module().childFragmentManager.findFragmentByTag("filter_module_fragment")?.view != null }
            activity.module().requireView().findViewById<EditText>(R.id.filter_query).setText("search $i")
            activity.click(R.id.filter_apply)
            awaitMain { activity.module().childFragmentManager.findFragmentByTag("filter_module_fragment") == null }
            // The short sleep puts time between searches, since the order checked below is newest
            // first.
            Thread.sleep(2)
        }
        activity.click(R.id.filter_button)
        awaitMain { activity.module().childFragmentManager.findFragmentByTag("filter_module_fragment")?.view != null }
        val recent = activity.module().requireView().findViewById<android.widget.LinearLayout>(R.id.recent_searches)
        // Expected: "search 11" down to "search 2", ten entries; "search 1", the oldest, has
        // dropped out.
        assertEquals((11 downTo 2).map { "search $it" }, (0 until recent.childCount).map { (recent.getChildAt(it) as TextView).text.toString() })
        activity.click(R.id.recent_searches_clear)
        // Clearing empties the list at once, with no wait.
        assertEquals(0, recent.childCount)
    }

    @Test
    @Config(qualifiers = "sw720dp")
    fun onATabletARowTapSelectsItOnTheMapAMarkerTapSelectsItsRowAndATapOnTheSelectedRowOpensItsPage() {
        val activity = start()
        awaitMain { activity.rows().size == seed() }
        val list = activity.list()
        // The row at index 2 is the one checked to hold Arzler Alm and to select marker 1003.
        val row = list.getChildAt(2)
        val title = row.findViewById<TextView>(R.id.snippet_title).text.toString()
        row.performClick()
        awaitMain { activity.markers().single { it.selected }.id == "1003" }
        assertEquals("Arzler Alm", title)
        // rows() lays the list out again, so the children's selection state is current before it
        // is read.
        activity.rows()
        assertTrue(list.getChildAt(2).isSelected)

        // A marker tap moves the selection to row 0 and takes it from row 2.
        activity.tapMarker("1001")
        activity.rows()
        assertTrue(list.getChildAt(0).isSelected)
        assertTrue(!list.getChildAt(2).isSelected)

        // A tap on the row that is already selected opens its page.
        list.getChildAt(0).performClick()
        activity.assertPageOpened("Patscherkofel über Heiligwasser")
    }

    private fun MainActivity.tapMarker(id: String) {
        val map = findViewById<PlainMapView>(R.id.map_view)
        // The map gets a 1000 by 1000 layout only when it has none yet, so toScreen has a size to
        // map into.
        if (!map.isLaidOut) {
            map.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
            map.layout(0, 0, 1000, 1000)
        }
        // first throws if no marker has the id.
        val point = map.toScreen(markers().first { it.id == id }.position)
        // A down and then an up at the same point, both at time 0, make up the tap.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { map.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, point.x, point.y, 0)) }
    }

    private fun MainActivity.assertPageOpened(title: String) {
        // The page counts as open once the DetailPageFragment has loaded its item; only then is
        // the toolbar title compared.
        awaitMain { (supportFragmentManager.findFragmentById(R.id.main_fragment_container) as? DetailPageFragment)?.ooiDetailed != null }
        assertEquals(title, supportFragmentManager.findFragmentById(R.id.main_fragment_container)!!.requireView().findViewById<Toolbar>(R.id.toolbar).title)
    }
}
