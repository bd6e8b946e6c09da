/*
 * Checks which modules a detail page shows for a challenge and for a facility, and the texts and
 * wiring of its additional buttons. openPage starts MainActivity, lays out the start list, clicks
 * the row with the title and returns the DetailPageFragment once its item is loaded. module() then
 * looks up views in that page by id. The challenge test reads the buttons view's private listener
 * by reflection, then swaps in its own listener to record what each button sends.
 */
package com.zendelix.showcase.modules

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.alpenverein.R
import com.zendelix.sdk.PlatformServerTest
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.content.verbose.VerboseAction
import com.zendelix.showcase.content.verbose.VerboseActionListener
import com.zendelix.showcase.content.verbose.views.OoiAdditionalButtonsView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Robolectric

class DetailPageButtonsTest : PlatformServerTest() {

    /** Starts the app and taps the list row of the item, as a user on a phone opens its page. */
    private fun openPage(title: String): DetailPageFragment {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A lambda, so the list is looked up again on each call; the cast throws if another
        // fragment is on top.
        val list = { (activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as MapListModule).requireView().findViewById<RecyclerView>(R.id.snippet_list) }
        fun row(): View? = list().let { list ->
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 20000)
            list.children.firstOrNull { it.findViewById<TextView>(R.id.snippet_title).text == title }
        }
        awaitMain { row() != null }
        row()!!.performClick()
        // The page is returned only once ooiDetailed is set, so every test starts from a loaded
        // item.
        awaitMain { (activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as? DetailPageFragment)?.ooiDetailed != null }
        return activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as DetailPageFragment
    }

    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> children.filter { it.visibility == View.VISIBLE }.flatMap { it.texts() }.toList()
        else -> emptyList()
    }

    private fun DetailPageFragment.module(id: Int): View = requireView().findViewById(id)

    @Test
    fun aChallengePageShowsItsSponsorAndTheButtonsOfTheActionsItHasAndATapSendsTheAction() {
        val page = openPage("Gipfelsammler Karwendel")

        val sponsors = page.module(R.id.challenges_sponsors_view)
        assertEquals(View.VISIBLE, sponsors.visibility)
        // Visible texts in layout order: the heading, the sponsor's text, then its name.
        assertEquals(listOf("In cooperation with our partner", "Ausrüstung und Kurse für die Berge.", "Bergsport Tirol"), sponsors.texts())
        // A challenge has no responsibles, so that module is GONE.
        assertEquals(View.GONE, page.module(R.id.facility_responsibles_view).visibility)

        // Rules and prizes it has, terms it has not; it takes questions and has its leaderboard.
        val buttons = page.module(R.id.ooi_additional_buttons_view) as OoiAdditionalButtonsView
        assertEquals(View.VISIBLE, buttons.visibility)
        assertEquals(listOf("Details", "Rules", "Prizes", "Questions", "Leaderboard"), buttons.texts())

        // listener is private, so reflection reads it to check that the page itself receives the
        // button actions before the test replaces it.
        val listener = OoiAdditionalButtonsView::class.java.getDeclaredField("listener").apply { isAccessible = true }
        assertSame(page, listener.get(buttons))
        val sent = mutableListOf<VerboseAction>()
        buttons.setListener(object : VerboseActionListener {
            override fun onAction(action: VerboseAction) { sent += action }
        })
        // Each child is clicked once in order, so the recorded actions line up with the button
        // texts above.
        buttons.children.forEach { it.performClick() }
        // Details, Rules and Prizes all send OPEN_DETAILS, so three of the five actions are the
        // same.
        assertEquals(listOf(VerboseAction.OPEN_DETAILS, VerboseAction.OPEN_DETAILS, VerboseAction.OPEN_DETAILS, VerboseAction.OPEN_QUESTIONS, VerboseAction.OPEN_LEADERBOARD), sent)
    }

    @Test
    fun aFacilityPageShowsFiveOfItsResponsiblesTheClaimButtonAndTheButtonsOfItsDocumentsAndTasks() {
        val page = openPage("Wegweiser Höttinger Alm")

        val responsibles = page.module(R.id.facility_responsibles_view)
        assertEquals(View.VISIBLE, responsibles.visibility)
        // Five names are followed by an ellipsis and then the claim button.
        assertEquals(
            listOf("Responsible persons", "Anna Berger", "Max Huber", "Lena Huber", "Jakob Moser", "Eva Gruber", "\u2026", "Claim responsibility"),
            responsibles.texts()
        )
        assertEquals(View.GONE, page.module(R.id.challenges_sponsors_view).visibility)
        assertEquals(listOf("Documents", "Tasks and inspections"), page.module(R.id.ooi_additional_buttons_view).texts())
        // all checks every child, so each of the two entries has to be a Button.
        assertEquals(true, (page.module(R.id.ooi_additional_buttons_view) as ViewGroup).children.all { it is Button })
    }
}
