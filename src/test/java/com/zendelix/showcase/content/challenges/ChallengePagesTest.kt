/*
 * Drives the challenge pages in a Robolectric MainActivity, with the base class PlatformServerTest
 * supplying logIn and awaitMain. A logged-in user taps a challenge row in the start list and
 * reaches its detail page. The badges, tracks and leaderboard pages are then opened on top of that
 * page. The helper extensions force a layout and turn views into lists of visible texts, so the
 * assertions compare strings rather than view objects. Each step waits with awaitMain for
 * asynchronous loading, and handleBack calls unwind the fragment stack in the reverse order of
 * opening.
 */
package com.zendelix.showcase.content.challenges

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.alpenverein.R
import com.zendelix.sdk.PlatformServerTest
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.content.verbose.KnowledgePage
import com.zendelix.showcase.modules.DetailPageFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class ChallengePagesTest : PlatformServerTest() {

    /**
     * The fragment now in the main container; the !! makes the test fail at once if the container
     * is empty.
     */
    private fun MainActivity.current(): Fragment = supportFragmentManager.findFragmentById(R.id.main_fragment_container)!!

    /** Lays the view out at the width of a phone and the given height. */
    private fun View.layOut(height: Int = 20000) {
        // EXACTLY specs force this size whatever the layout params say, so a RecyclerView inside
        // creates rows for the whole area; at the default 20000 most lists fit completely.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, height)
    }

    /**
     * Depth-first collection of every TextView's text. A ViewGroup's INVISIBLE or GONE children
     * are skipped with their whole subtree, but the receiver itself is not checked, so a hidden
     * TextView passed in still returns its text. Other views contribute nothing.
     */
    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> children.filter { it.visibility == View.VISIBLE }.flatMap { it.texts() }.toList()
        else -> emptyList()
    }

    /**
     * Lays the list out first because RecyclerView only creates child views for the laid-out area.
     * Each child then becomes one row of texts, in child order, so a small height returns fewer
     * rows than a large one.
     */
    private fun RecyclerView.rows(height: Int = 20000): List<List<String>> {
        layOut(height)
        return (0 until childCount).map { getChildAt(it).texts() }
    }

    @Test
    fun aChallengesPageShowsItsBadgeItsTracksAndItsLeaderboardPageByPage() {
        logIn("max", "max-pw")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.current().requireView().findViewById<RecyclerView>(R.id.snippet_list)
        // Polls until a laid-out row holds the challenge title; the next line searches the current
        // children again, because each rows() call lays the list out anew.
        awaitMain { list.rows().any { "Sommer-Laufchallenge 50 km" in it } }
        (0 until list.childCount).map { list.getChildAt(it) }.first { "Sommer-Laufchallenge 50 km" in it.texts() }.performClick()
        // Opening is asynchronous; the detail page counts as ready only once ooiDetailed is set.
        awaitMain { (activity.current() as? DetailPageFragment)?.ooiDetailed != null }
        val challengeId = (activity.current() as DetailPageFragment).ooiDetailed!!.id
        // This id is passed to each sub-page opened below.
        assertEquals("2001", challengeId)

        // The page's actions open these (helper dsub1's DetailPageFragment.onAction); until then as the page would.
        activity.open(ChallengeBadgesFragment.newInstance(challengeId), null)
        // The badges page is taken as loaded once its visible texts include the challenge title.
        awaitMain { (activity.current() as? ChallengeBadgesFragment)?.view?.texts()?.contains("Sommer-Laufchallenge 50 km") == true }
        val badges = activity.current().requireView()
        // Max ran 31.02 of the 50 km.
        assertTrue(badges.texts().toString(), badges.texts().any { it.startsWith("62") })
        // A tap on the badges page leads back to the challenge's detail page; handleBack then
        // returns to the badges page.
        badges.performClick()
        awaitMain { (activity.current() as? DetailPageFragment)?.ooiDetailed?.id == "2001" }
        activity.handleBack()

        activity.open(ChallengeTracksFragment.newInstance(challengeId), null)
        // Both track lists use the id snippet_list, so the container is looked up first. Each row
        // is joined into one string. A missing view gives an empty list instead of throwing, which
        // lets awaitMain keep polling.
        fun tracks(container: Int) = activity.current().view?.findViewById<ViewGroup>(container)?.findViewById<RecyclerView>(R.id.snippet_list)
            ?.rows()?.map { it.joinToString(" ") }.orEmpty()
        awaitMain { activity.current() is ChallengeTracksFragment }
        // Waits until both lists are loaded: at least one rejected track and exactly two qualified
        // ones.
        awaitMain { tracks(R.id.my_challenges_disqualified_tracks_container).isNotEmpty() && tracks(R.id.challenge_qualified_tracks_container).size == 2 }
        val page = activity.current().requireView()
        assertEquals("Tracks", page.findViewById<Toolbar>(R.id.toolbar).title)
        assertTrue(tracks(R.id.challenge_qualified_tracks_container).toString(), tracks(R.id.challenge_qualified_tracks_container).any { "Morgenlauf am Inn" in it })
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.divider).visibility)
        val rejected = page.findViewById<View>(R.id.my_challenges_disqualified_tracks_container)
        // The rejected section is checked for both its heading and one of its track titles.
        assertTrue(rejected.texts().toString(), rejected.texts().containsAll(listOf("Tracks that do not count", "Radtour nach Hall")))
        // The section's help button opens a KnowledgePage; handleBack returns to the tracks page.
        rejected.findViewById<View>(R.id.snippet_config_help).performClick()
        awaitMain { activity.current() is KnowledgePage }
        activity.handleBack()

        // Back past the tracks and the badges on the challenge's page, its leaderboard button opens the leaderboard.
        activity.handleBack()
        activity.handleBack()
        awaitMain { (activity.current() as? DetailPageFragment)?.view != null }
        activity.current().requireView().findViewById<ViewGroup>(R.id.ooi_additional_buttons_view).children.first { it.texts() == listOf("Leaderboard") }.performClick()
        awaitMain { activity.current() is ChallengeParticipantsFragment }
        // The fragment can be current before its view exists, so the view is awaited before
        // requireView.
        val board = activity.current().let { awaitMain { it.view != null }; it.requireView() }
        assertEquals("Leaderboard", board.findViewById<Toolbar>(R.id.toolbar).title)
        val participants = board.findViewById<RecyclerView>(R.id.participants_list)
        // First waits for any row in a 300-high viewport, then for at least five in a 3000-high
        // one.
        awaitMain { participants.rows(300).isNotEmpty() }
        awaitMain { participants.rows(3000).size >= 5 }
        assertEquals(listOf("1.", "Florian", "50.1 km"), participants.rows(3000)[0])
        assertEquals(listOf("2.", "Lena Hofer", "48.7 km"), participants.rows(3000)[1])
        // Scrolled to its end, the list loads the next page.
        participants.rows(300)
        participants.scrollBy(0, 5000)
        awaitMain { participants.rows(3000).size == 6 }
        // Index 5 is the sixth rank, which becomes visible only after the count reaches six.
        assertEquals(listOf("6.", "Dominik", "5.2 km"), participants.rows(3000)[5])
    }
}
