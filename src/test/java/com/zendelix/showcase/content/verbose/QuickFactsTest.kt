/*
 * Checks, under Robolectric, that the quick facts strip of a tour's detail page and of a hut's
 * detail page shows its values and labels in order, and that tapping the hut's rating hands
 * OPEN_REVIEWS to the page. openPage navigates through the Navigator and waits until the container
 * holds a detail page loaded with the requested id. texts flattens the strip's visible views depth
 * first into their TextViews, so the asserted lists follow screen order. Both pages are opened one
 * after the other in the same activity.
 */
package com.zendelix.showcase.content.verbose

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zendelix.alpenverein.R
import com.zendelix.sdk.PlatformServerTest
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.content.verbose.views.OoiQuickFactsAndLabelsView
import com.zendelix.showcase.framework.navigation.Navigator
import com.zendelix.showcase.modules.DetailPageFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class QuickFactsTest : PlatformServerTest() {

    /**
     * The wait checks the loaded object's id, not just the fragment type, so opening the hut after
     * the tour cannot return the tour's page or a page that has not loaded yet.
     */
    private fun MainActivity.openPage(id: String, type: OoiType): DetailPageFragment {
        (this as Navigator).open(DetailPageFragment.newInstance(id, type), null)
        awaitMain { (supportFragmentManager.findFragmentById(R.id.main_fragment_container) as? DetailPageFragment)?.ooiDetailed?.id == id }
        return supportFragmentManager.findFragmentById(R.id.main_fragment_container) as DetailPageFragment
    }

    /** The texts the quick facts show, in screen order. */
    private fun View.texts(): List<TextView> = when {
        // A hidden view drops itself and all its children, so facts that are laid out but not
        // shown never reach the assertions.
        !isShown -> emptyList()
        this is TextView -> listOf(this)
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    @Test
    fun aTourAndAHutShowTheirQuickFactsAndATappedRatingOpensTheReviews() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val tour = activity.openPage("9100", OoiType.TOUR)
        val tourFacts = tour.requireView().findViewById<OoiQuickFactsAndLabelsView>(R.id.ooi_quick_facts_view)
        assertEquals(
            listOf("7.4 km", "2:30 h", "310 m", "520 m", "★ 4.5", "12 ratings", "Open", "moderate", "Aussichtsreich", "Familienfreundlich"),
            tourFacts.texts().map { it.text.toString() }
        )

        val hut = activity.openPage("9101", OoiType.HUT)
        val hutFacts = hut.requireView().findViewById<OoiQuickFactsAndLabelsView>(R.id.ooi_quick_facts_view)
        val texts = hutFacts.texts()
        assertEquals(listOf("56", "Sleeping places", "2,079 m", "Altitude", "★ 4.0", "1 rating", "Closed", "Winterraum"), texts.map { it.text.toString() })

        // The page's listener gets the action, seen on its way through.
        val actions = mutableListOf<VerboseAction>()
        // The recording listener also forwards each action to the hut page, so the tap is both
        // counted and handled.
        hutFacts.setListener(object : VerboseActionListener {
            override fun onAction(action: VerboseAction) {
                actions.add(action)
                hut.onAction(action)
            }
        })
        (texts.first { it.text == "★ 4.0" }.parent as View).performClick()
        // The click goes to the rating text's container, and exactly one action must arrive from
        // it: OPEN_REVIEWS.
        assertEquals(listOf(VerboseAction.OPEN_REVIEWS), actions)
        // The altitude fact's container must not take clicks.
        assertTrue((texts.first { it.text == "Altitude" }.parent as View).isClickable.not())
    }
}
