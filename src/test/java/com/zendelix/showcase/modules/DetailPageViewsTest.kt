/*
 * Opens three kinds of detail page from the start list and checks which parts each shows. A tour's
 * description expands and collapses along with the author's tip, an organization shows its badges,
 * and a track shows its statistics. open() clicks the row with the title and waits for the item.
 * It then measures and lays out the page at 1080 by 1920 before returning it. Back presses between
 * the pages return to the list, which open() casts to MapListModule.
 */
package com.zendelix.showcase.modules

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.alpenverein.R
import com.zendelix.sdk.PlatformServerTest
import com.zendelix.showcase.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class DetailPageViewsTest : PlatformServerTest() {

    private fun MainActivity.current() = supportFragmentManager.findFragmentById(R.id.main_fragment_container)

    private fun MainActivity.open(title: String): View {
        val list = (current() as MapListModule).requireView().findViewById<RecyclerView>(R.id.snippet_list)
        fun row(): View? {
            // A tall fixed size lets the RecyclerView bind rows down the list; a row only matches
            // once it is bound and its title equals the text.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 20000)
            return (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.snippet_title).text == title }
        }
        awaitMain { row() != null }
        row()!!.performClick()
        awaitMain { (current() as? DetailPageFragment)?.ooiDetailed != null }
        // The page is laid out only here; views changed by later clicks are checked through
        // isShown, which reads visibility rather than layout.
        return current()!!.requireView().also { page ->
            page.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            page.layout(0, 0, 1080, 1920)
        }
    }

    /**
     * isShown is false if the view or any ancestor is not VISIBLE; findViewById yields null for a
     * missing id, so the call throws.
     */
    private fun View.shown(id: Int) = findViewById<View>(id).isShown

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun aTappedRowOpensItsPageWithTheDescriptionThatExpandsAndCollapsesAndTheBadgesItHas() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val page = activity.open("Rumer Spitze über die Arzler Scharte")
        assertEquals("Steep but rewarding summit tour above Innsbruck.", page.text(R.id.description_text))
        assertTrue(page.shown(R.id.description_text))
        // Collapsed, only the short description shows; the long text, author's tip, badges and
        // track statistics are hidden.
        assertFalse(page.shown(R.id.text_long))
        assertFalse(page.shown(R.id.author_tip))
        assertFalse(page.shown(R.id.ooi_badges_view))
        assertFalse(page.shown(R.id.track_statistics_view))

        // The first tap replaces description_text with text_short, text_long and the author's tip,
        // and relabels the button Show less.
        page.findViewById<View>(R.id.description_button_expand).performClick()
        assertFalse(page.shown(R.id.description_text))
        assertTrue(page.shown(R.id.text_short))
        assertTrue(page.text(R.id.text_long).startsWith("From the Arzler Alm"))
        assertTrue(page.shown(R.id.text_long))
        assertEquals("Start early: the south slopes get hot by noon.", page.text(R.id.text_additional_text))
        assertTrue(page.shown(R.id.author_tip))
        assertEquals("Show less", page.text(R.id.description_button_expand))

        // A second tap restores the collapsed state and the Read more label.
        page.findViewById<View>(R.id.description_button_expand).performClick()
        assertTrue(page.shown(R.id.description_text))
        assertFalse(page.shown(R.id.text_long))
        assertEquals("Read more", page.text(R.id.description_button_expand))

        activity.onBackPressedDispatcher.onBackPressed()
        val organization = activity.open("Bergsteigerdorf Verein")
        assertTrue(organization.shown(R.id.ooi_badges_view))
        val badges = organization.findViewById<android.view.ViewGroup>(R.id.badges_view_container)
        // Each badge is a ViewGroup whose second child is its title; mapNotNull drops children
        // without a TextView in that place.
        val titles = (0 until badges.childCount).mapNotNull { (badges.getChildAt(it) as? android.view.ViewGroup)?.getChildAt(1) as? TextView }.map { it.text.toString() }
        assertEquals(listOf("Explorer's Choice", "Award winner"), titles)
        // The organization has no expandable description, so its expand button is hidden.
        assertFalse(organization.shown(R.id.description_button_expand))

        activity.onBackPressedDispatcher.onBackPressed()
        val track = activity.open("Abendrunde Lanser Köpfe")
        assertTrue(track.shown(R.id.track_statistics_view))
        assertTrue(track.shown(R.id.track_statistics_elevation_profile))
        // The expected strings show the app's formatting, such as the separator in 1,010 m and the
        // hours and minutes in 1:45 h.
        assertEquals("1,010 m", track.text(R.id.track_statistics_highest_point))
        assertEquals("870 m", track.text(R.id.track_statistics_lowest_point))
        assertEquals("6.2 km", track.text(R.id.total_distance))
        assertEquals("40%", track.text(R.id.track_statistics_section_uphill))
        assertEquals("1:45 h", track.text(R.id.track_moving_time))
        assertEquals("3.5 km/h", track.text(R.id.track_statistics_average_speed))
        assertFalse(track.shown(R.id.description_text))
        assertFalse(track.shown(R.id.ooi_badges_view))
    }
}
