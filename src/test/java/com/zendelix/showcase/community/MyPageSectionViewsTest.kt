package com.zendelix.showcase.community

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import com.zendelix.alpenverein.R
import com.zendelix.sdk.PlatformServerTest
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.content.verbose.KnowledgePage
import com.zendelix.showcase.modules.MyPageModule
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class MyPageSectionViewsTest : PlatformServerTest() {

    private lateinit var activity: MainActivity

    private fun top() = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container)

    private fun <T : View> view(id: Int): T = top()!!.requireView().findViewById(id)

    private fun ViewGroup.rows() = (0 until childCount).map { getChildAt(it) }

    /** Clicks the view as the user would, names the page that opened and goes back to My page. */
    private fun opens(target: () -> View): String {
        target().performClick()
        awaitMain { top() !is MyPageModule }
        val title = if (top() is KnowledgePage) "knowledge page"
            else top()!!.requireView().findViewById<Toolbar>(R.id.toolbar)?.title?.toString() ?: context.getString(top()!!.requireArguments().getInt("module_title_id"))
        activity.onBackPressed()
        awaitMain { (top() as? MyPageModule)?.view != null }
        return title
    }

    @Test
    fun sectionViewsShowAndOpenWhatTheirActionsSay() {
        logInWithProfile("lena", "lena-pw", "u3")
        // A plan and a tour the user saved, as the tour planner stores them.
        RepositoryManager.instance(context).tours.run {
            create(newItem(bundleOf("title" to "Glungezer", "is_plan" to true))).sync()
            create(newItem(bundleOf("title" to "Am Inn"))).sync()
        }
        activity = Robolectric.buildActivity(MainActivity::class.java, IntentFactory.showMenuItem(context, "community")).setup().get()
        val lower = { view<ViewGroup>(R.id.my_page_lower_additional_buttons_view) }
        awaitMain { top() is MyPageModule && lower().childCount == 4 }

        // The profile's challenge badges: one per achievement, opening the completed challenges.
        assertEquals(2, view<ViewGroup>(R.id.my_page_challenges_badges_view).childCount)
        assertEquals(context.getString(R.string.challenges_title_mychallenges), opens { view(R.id.my_page_challenges_badges_view) })

        // Round shortcuts: lists; images only with images stored, so contributions shows instead.
        assertEquals(View.GONE, view<View>(R.id.circular_buttons_second_item).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.circular_buttons_third_item).visibility)
        assertEquals(context.getString(R.string.lists), opens { view(R.id.circular_buttons_first_item) })
        view<View>(R.id.circular_buttons_fourth_item).performClick()
        awaitMain { top()!!.childFragmentManager.findFragmentByTag("challenge_knowlegde_page") != null }

        // My contents with their counts, and downloads for the logged-in user.
        val library = { view<ViewGroup>(R.id.my_page_library_additional_buttons_view).rows() }
        assertEquals(listOf("0", "1", "1"), library().subList(1, 4).map { (it as ViewGroup).rows().filterIsInstance<TextView>().single().text.toString() })
        assertEquals(8, library().size)
        assertEquals(context.getString(R.string.community_myTracks), opens { library()[1] })

        // The navigation teaser opens the knowledge pages; once closed, it stays away.
        assertEquals(View.VISIBLE, view<View>(R.id.my_page_navigation_teaser_view).visibility)
        assertEquals("knowledge page", opens { view(R.id.my_page_navigation_teaser_view) })
        view<View>(R.id.navigation_teaser_close_view).performClick()

        // Community and account rows: contributions, then the membership page.
        assertEquals(context.getString(R.string.comments), opens { lower().rows()[1] })
        assertEquals(context.getString(R.string.membership_title), opens { lower().rows()[3] })
        assertEquals(View.GONE, view<View>(R.id.my_page_navigation_teaser_view).visibility)
    }
}
