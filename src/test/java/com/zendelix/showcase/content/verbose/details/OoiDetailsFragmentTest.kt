/*
 * Opens a via ferrata's detail page from the start list, sends OPEN_DETAILS to it directly, and
 * checks the figures, texts and rating rows of the details fragment. Tapping the first rating row
 * must bring up an alert dialog titled Technique, tagged with the technique action's name. row
 * lays the list out at a fixed size on every call so that its children exist. texts flattens a
 * view into its strings without regard to visibility.
 */
package com.zendelix.showcase.content.verbose.details

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.alpenverein.R
import com.zendelix.sdk.PlatformServerTest
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.content.verbose.VerboseAction
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.views.ClassificationView
import com.zendelix.showcase.modules.DetailPageFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class OoiDetailsFragmentTest : PlatformServerTest() {

    private fun MainActivity.top() = supportFragmentManager.findFragmentById(R.id.main_fragment_container)

    /**
     * Returns null while the container has no view or list yet, so awaitMain can poll it from the
     * start.
     */
    private fun MainActivity.row(title: String): View? {
        val list = top()?.view?.findViewById<RecyclerView>(R.id.snippet_list) ?: return null
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return list.children.firstOrNull { it.findViewById<TextView>(R.id.snippet_title).text == title }
    }

    /**
     * Hidden views are kept here, and a TextView ends the walk on its branch.
     */
    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> children.flatMap { it.texts() }.toList()
        else -> emptyList()
    }

    @Test
    fun theDetailsActionShowsTheTourFiguresAndATapOnTheTechniqueRowExplainsTheScale() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        awaitMain { activity.row("Nordkette-Klettersteig") != null }
        activity.row("Nordkette-Klettersteig")!!.performClick()
        awaitMain { (activity.top() as? DetailPageFragment)?.ooiDetailed != null }

        (activity.top() as DetailPageFragment).onAction(VerboseAction.OPEN_DETAILS)
        awaitMain { (activity.top() as? OoiDetailsFragment)?.detailed() != null }
        val details = activity.top() as OoiDetailsFragment
        val content = details.contentLayout()!!
        val texts = content.texts()
        // The full text list serves as the failure message, so a missing entry shows what was
        // there instead.
        assertTrue(texts.toString(), texts.containsAll(listOf("Distance", "2.4 km", "Ascent", "520 m", "Highest point", "2,334 m", "Best season", "Safety guidelines", "Equipment", "Gipfelsieg")))
        assertTrue(texts.toString(), texts.contains("Klettersteigset, Helm und feste Bergschuhe."))

        val ratings = content.children.filterIsInstance<ClassificationView>().toList()
        // The first text of each ClassificationView is its label; only rating rows that are direct
        // children of the content layout are counted.
        assertEquals(listOf("Technique", "Stamina", "Experience", "Landscape", "Risk potential"), ratings.map { it.texts().first() })
        // Before the tap, no fragment carries the technique action's name as its tag, so the
        // dialog found later can only come from the tap.
        assertTrue(activity.supportFragmentManager.findFragmentByTag(VerboseAction.OPEN_TECHNIQUE_DESCRIPTION.name) == null)
        ratings.first().performClick()
        awaitMain { activity.supportFragmentManager.findFragmentByTag(VerboseAction.OPEN_TECHNIQUE_DESCRIPTION.name) is AlertDialogFragment }
        assertEquals("Technique", activity.supportFragmentManager.findFragmentByTag(VerboseAction.OPEN_TECHNIQUE_DESCRIPTION.name)!!.requireArguments().getString("title"))
    }
}
