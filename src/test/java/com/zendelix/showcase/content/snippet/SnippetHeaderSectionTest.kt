/*
 * Verifies a section built with SnippetHeaderFragment.builder that has a top list and a bottom
 * list. A host page adds one section with items and one with none, and the test reads the rendered
 * titles, header texts and button visibilities. The host implements OnSeeAllListener, so a tap on
 * the header button can be checked to arrive with the section as its argument. The empty section,
 * built with autoHideIfEmpty, must hide its header, the views in both list containers and its
 * large button.
 */
package com.zendelix.showcase.content.snippet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.alpenverein.R
import com.zendelix.sdk.PlatformServerTest
import com.zendelix.showcase.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class SnippetHeaderSectionTest : PlatformServerTest() {

    /** A page that places two sections, one with items and one without, and hears "see all". */
    class SectionsPage : Fragment(), SnippetHeaderFragment.OnSeeAllListener {
        /**
         * Every section handed to onSeeAllClick, in order; the test expects exactly one entry
         * after one tap.
         */
        val seeAll = mutableListOf<SnippetHeaderFragment>()

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                // The ids 1 and 2 name the containers for the two sections; they must be in the
                // view before the transaction below adds fragments into them.
                addView(android.widget.FrameLayout(context).apply { id = 1 })
                addView(android.widget.FrameLayout(context).apply { id = 2 })
                // The guard keeps the sections from being added a second time when the view is
                // created again while restored child fragments already exist.
                if (childFragmentManager.fragments.isEmpty()) childFragmentManager.beginTransaction()
                    .add(1, section(listOf("1001", "1002"), listOf("1003")), "tours")
                    .add(2, section(emptyList(), emptyList()), "none")
                    .commit()
            }

        /**
         * The top ids go to setList and the bottom ids to setSnippetBuilder. "tours" therefore
         * shows 2 titles in fragment_container_top and 1 in fragment_container_bottom, while
         * "none" shows nothing in either.
         */
        private fun section(top: List<String>, bottom: List<String>) = SnippetHeaderFragment.builder()
            .title("Touren rund um Innsbruck").description("Drei Vorschläge")
            .autoHideIfEmpty(true)
            .setList(SnippetListFragment.builder().ids(top))
            .setSnippetBuilder(SnippetListFragment.builder().ids(bottom))
            .build()

        override fun onSeeAllClick(snippetFragment: SnippetHeaderFragment) {
            seeAll.add(snippetFragment)
        }
    }

    /**
     * Lays the list out at 1080×5000 so its rows exist, then reads each row's snippet_title in
     * child order.
     */
    private fun View.titles(container: Int): List<String> = findViewById<ViewGroup>(container).findViewById<RecyclerView>(R.id.snippet_list).let { list ->
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 5000)
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.snippet_title).text.toString() }
    }

    @Test
    fun aSectionShowsItsHeaderAndBothListsSeeAllCallsItsListenerAndAnEmptySectionHidesItself() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val page = SectionsPage()
        activity.open(page, null)
        // The section is looked up by tag and may not exist yet; the safe calls let the condition
        // stay false until its bottom list has its one row.
        awaitMain { page.isAdded && page.childFragmentManager.findFragmentByTag("tours")?.view?.titles(R.id.fragment_container_bottom)?.size == 1 }
        val section = page.childFragmentManager.findFragmentByTag("tours") as SnippetHeaderFragment
        val view = section.requireView()
        // The top list loads separately, so it gets its own wait.
        awaitMain { view.titles(R.id.fragment_container_top).size == 2 }

        assertEquals(listOf("Patscherkofel über Heiligwasser", "Hafelekarspitze von der Seegrube"), view.titles(R.id.fragment_container_top))
        assertEquals(listOf("Arzler Alm"), view.titles(R.id.fragment_container_bottom))
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.header_layout).visibility)
        assertEquals("Touren rund um Innsbruck", view.findViewById<TextView>(R.id.header_text_title).text)
        assertEquals("Drei Vorschläge", view.findViewById<TextView>(R.id.header_text_subtitle).text)
        // Built without a large "see all" text, the section shows no blank large button.
        assertEquals(View.GONE, view.findViewById<View>(R.id.large_see_all_button_container).visibility)

        // One tap on the header button must reach the host's listener once, with this section.
        view.findViewById<View>(R.id.header_button).performClick()
        assertEquals(listOf(section), page.seeAll)

        val empty = page.childFragmentManager.findFragmentByTag("none")!!.requireView()
        // Hiding the empty section happens asynchronously, so it is awaited before the other views
        // are checked.
        awaitMain { empty.findViewById<View>(R.id.header_layout).visibility == View.GONE }
        // getChildAt(0) is the view placed in each container; in the empty section both are GONE.
        assertEquals(View.GONE, empty.findViewById<ViewGroup>(R.id.fragment_container_top).getChildAt(0).visibility)
        assertEquals(View.GONE, empty.findViewById<ViewGroup>(R.id.fragment_container_bottom).getChildAt(0).visibility)
        assertEquals(View.GONE, empty.findViewById<View>(R.id.large_see_all_button_container).visibility)
    }
}
