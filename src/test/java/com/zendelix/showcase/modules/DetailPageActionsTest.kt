/*
 * Takes a logged-in user through a tour's detail page: opening it from the start list, the
 * question preview, the full question list, asking a question, then the challenge strip, the
 * challenge's sponsor, the sponsor's badge page and the tour's details. Each hop clicks a view
 * found by id or text, then waits on the fragment in the main container. handleBack calls unwind
 * the stack so the next step starts on the expected page. texts() flattens visible text in view
 * order, and the list asserts depend on that order.
 */
package com.zendelix.showcase.modules

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.allViews
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.alpenverein.R
import com.zendelix.sdk.PlatformServerTest
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.content.verbose.KnowledgePage
import com.zendelix.showcase.content.verbose.details.OoiDetailsFragment
import com.zendelix.showcase.framework.views.ExpositionView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class DetailPageActionsTest : PlatformServerTest() {

    /**
     * Null while the container is empty, so it can be tested inside awaitMain before the first
     * fragment arrives.
     */
    private fun MainActivity.current(): Fragment? = supportFragmentManager.findFragmentById(R.id.main_fragment_container)

    /**
     * Collects TextView texts depth-first, skipping children that are not VISIBLE together with
     * everything below them; the receiver's own visibility is not checked.
     */
    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> children.filter { it.visibility == View.VISIBLE }.flatMap { it.texts() }.toList()
        else -> emptyList()
    }

    /**
     * The first TextView in allViews order with exactly this text gets the click; first throws if
     * there is none.
     */
    private fun View.tap(text: String) = allViews.first { it is TextView && it.text.toString() == text }.performClick()

    @Test
    fun aTourPageShowsItsNewestQuestionAndTheChallengeCollectingItAndTheirPagesOpen() {
        logInWithProfile("anna", "anna-pw", "u1")
        // The list row of the tour opens its page, as on a phone.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.current()!!.requireView().findViewById<RecyclerView>(R.id.snippet_list)
        fun row(): View? = list.let {
            // Measured and laid out at 1080 by 40000 pixels so the RecyclerView binds rows far
            // down the list without scrolling; until the tour's row is bound, row() returns null.
            it.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY))
            it.layout(0, 0, 1080, 40000)
            it.children.firstOrNull { r -> r.findViewById<TextView>(R.id.snippet_title).text == "Zirbenweg Rundweg" }
        }
        awaitMain { row() != null }
        row()!!.performClick()
        // The page counts as open once its detailed item has the tour's id 9200.
        awaitMain { (activity.current() as? DetailPageFragment)?.ooiDetailed?.id == "9200" }

        // The newest of its three questions, and the buttons to all of them and to ask one.
        val questions = activity.current()!!.requireView().findViewById<View>(R.id.detail_questions)
        awaitMain { "Gibt es unterwegs eine Einkehr?" in questions.texts() }
        val preview = questions.texts()
        // The second text is the author line, which varies, so it is removed for the exact
        // comparison and checked by prefix next; the list itself is the failure message.
        assertEquals(preview.toString(), listOf("Gibt es unterwegs eine Einkehr?", "Show all questions", "Ask a question"), preview - preview[1])
        assertTrue(preview[1], preview[1].startsWith("Max · "))
        questions.tap("Show all questions")
        // Waiting for the 3 entries text as well as the page type means the entries are read only
        // after they have loaded.
        awaitMain { activity.current() is QuestionsAndAnswersPage && activity.current()!!.view?.texts().orEmpty().contains("3 entries") }
        assertEquals(
            listOf("Gibt es unterwegs eine Einkehr?", "Fährt die Patscherkofelbahn auch im Herbst?", "Ist der Weg im Juni schneefrei?"),
            activity.current()!!.requireView().texts().filter { it.endsWith("?") }
        )
        activity.handleBack()

        // Back on the page, the preview offers all the questions still.
        awaitMain { activity.current() is DetailPageFragment && "Show all questions" in activity.current()!!.requireView().findViewById<View>(R.id.detail_questions).texts() }

        // Asked, a question reaches the platform and shows as the newest.
        activity.current()!!.requireView().findViewById<View>(R.id.detail_questions).tap("Ask a question")
        awaitMain { activity.current() is ContributionPage }
        activity.current()!!.requireView().findViewById<EditText>(R.id.contribution_text).setText("Ist der Weg hundefreundlich?")
        // The wait below covers both the page closing and the new question coming back from the
        // server.
        activity.current()!!.requireView().tap("Send")
        awaitMain { activity.current() is DetailPageFragment && "Ist der Weg hundefreundlich?" in activity.current()!!.requireView().findViewById<View>(R.id.detail_questions).texts() }

        // The challenge whose goal it is: its strip opens the challenge's page, whose questions button opens its (empty) questions.
        awaitMain { activity.current() is DetailPageFragment }
        val badges = activity.current()!!.requireView().findViewById<ViewGroup>(R.id.detail_challenge_badges)
        awaitMain { "Zirben-Sammler" in badges.texts() }
        // The first strip is expected to lead to the challenge with id 9204.
        badges.getChildAt(0).performClick()
        awaitMain { (activity.current() as? DetailPageFragment)?.ooiDetailed?.id == "9204" }
        activity.current()!!.requireView().findViewById<View>(R.id.ooi_additional_buttons_view).tap("Questions")
        awaitMain { activity.current() is QuestionsAndAnswersPage && activity.current()!!.view?.texts().orEmpty().contains("No questions yet. Be the first to ask one.") }
        activity.handleBack()

        // Its sponsor opens the sponsor's page, whose Explorer's Choice badge opens the page that explains it.
        awaitMain { activity.current() is DetailPageFragment }
        // The sponsor is clicked as the first view inside challenges_sponsors_view that has a
        // click listener, not by its text.
        activity.current()!!.requireView().findViewById<View>(R.id.challenges_sponsors_view).allViews.first { it.hasOnClickListeners() }.performClick()
        awaitMain { (activity.current() as? DetailPageFragment)?.ooiDetailed?.id == "9205" }
        // The badge is the first clickable ImageView in ooi_badges_view.
        activity.current()!!.requireView().findViewById<View>(R.id.ooi_badges_view).allViews.first { it is ImageView && it.hasOnClickListeners() }.performClick()
        awaitMain { activity.current() is KnowledgePage }
        assertEquals("Explorer's Choice", activity.current()!!.requireView().texts().first())
        // Three backs leave the knowledge page, the sponsor's page and the challenge's page in
        // turn, landing on the tour again.
        activity.handleBack()
        activity.handleBack()
        activity.handleBack()

        // Its details show the slopes it faces.
        awaitMain { (activity.current() as? DetailPageFragment)?.ooiDetailed?.id == "9200" }
        activity.current()!!.requireView().findViewById<View>(R.id.ooi_additional_buttons_view).tap("Details")
        // The details load after the page opens, so the check waits for a VISIBLE ExpositionView
        // anywhere in its tree.
        awaitMain { (activity.current() as? OoiDetailsFragment)?.view?.allViews?.any { it is ExpositionView && it.visibility == View.VISIBLE } == true }
    }
}
