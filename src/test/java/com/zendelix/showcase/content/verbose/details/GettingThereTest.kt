/*
 * Drives a tour's getting-there page under Robolectric. It opens the page from the detail page's
 * additional buttons, checks the page's texts and coordinates, copies the decimal coordinates to
 * the clipboard, and picks both entries of the directions dialog. top returns the container's
 * current fragment; texts lays out the whole window and collects the visible TextViews depth
 * first. choose opens the dialog through the details action button and clicks a list position. A
 * user is logged in before the activity is built.
 */
package com.zendelix.showcase.content.verbose.details

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zendelix.alpenverein.R
import com.zendelix.sdk.PlatformServerTest
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.utils.parcelable.ooi.ApiLocationWrapper
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.modules.DetailPageFragment
import com.zendelix.showcase.modules.TourPlannerFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class GettingThereTest : PlatformServerTest() {

    /**
     * The non-null assertion makes any helper fail at once if the container is empty.
     */
    private fun MainActivity.top() = supportFragmentManager.findFragmentById(R.id.main_fragment_container)!!

    private fun MainActivity.texts(): List<TextView> {
        // OR-ing a pixel size with EXACTLY yields the same spec as makeMeasureSpec for sizes this
        // small.
        window.decorView.apply { measure(1080 or View.MeasureSpec.EXACTLY, 20000 or View.MeasureSpec.EXACTLY); layout(0, 0, 1080, 20000) }
        // A hidden view drops its whole subtree, and a view that is neither a TextView nor a
        // ViewGroup contributes nothing.
        fun walk(v: View): List<TextView> = if (!v.isShown) emptyList() else (v as? TextView)?.let(::listOf) ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } }.orEmpty()
        return walk(top().requireView())
    }

    private fun MainActivity.choose(which: Int) {
        top().requireView().findViewById<View>(R.id.details_action_button).performClick()
        // The dialog is a child of the page and is found by its tag; it must exist before its list
        // item is clicked, or the cast and the click would fail.
        awaitMain { top().childFragmentManager.findFragmentByTag("getting_there_dialog_tag") != null }
        ((top().childFragmentManager.findFragmentByTag("getting_there_dialog_tag") as AlertDialogFragment).dialog as androidx.appcompat.app.AlertDialog)
            .listView.performItemClick(null, which, 0)
    }

    @Test
    fun gettingThereShowsTheTextsAndCoordinatesAndLeadsThereByDirectionsOrPlanner() {
        logIn("anna", "anna-pw")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.open(DetailPageFragment.newInstance("9450", OoiType.TOUR), null)
        awaitMain { (activity.top() as? DetailPageFragment)?.ooiDetailed != null }
        val buttons = activity.top().requireView().findViewById<ViewGroup>(R.id.ooi_additional_buttons_view)
        (0 until buttons.childCount).map { buttons.getChildAt(it) }.first { (it as? TextView)?.text == "Getting there" }.performClick()
        // The page's arrival alone is not enough: the wait also needs the parking text, so the
        // content is on screen before any texts are compared.
        awaitMain { activity.top() is GettingThereFragment && activity.texts().any { it.text.toString() == "Car park at the Congress." } }

        val expected = listOf("Getting there", "Public transport", "Bus J to the valley station of the Hungerburgbahn.", "Reachable by public transport",
            "From the old town on foot to the Congress.", "Parking", "Car park at the Congress.", "Coordinates",
            "Decimal", "47.28600, 11.40000", "Copy", "what3words", "///table.lamp.window", "Look up")
        // Texts outside the expected list are dropped and repeats removed, so this checks the
        // order in which the expected texts first appear, not everything the page shows.
        assertEquals(expected, activity.texts().map { it.text.toString() }.filter { it in expected }.distinct())
        activity.texts().first { it.text.toString() == "Copy" }.performClick()
        assertEquals("47.28600, 11.40000", (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)

        // Position 1 starts a geo intent whose query carries the coordinates as 47.286 and 11.4,
        // without the trailing zeros of the five decimals shown on the page.
        activity.choose(1)
        assertEquals("geo:0,0?q=47.286,11.4", shadowOf(activity).nextStartedActivity.data.toString())
        // Position 0 opens the tour planner and passes the tour's point as its end_point argument.
        activity.choose(0)
        awaitMain { activity.top() is TourPlannerFragment }
        assertEquals(ApiLocation(47.286, 11.4), activity.top().requireArguments().getParcelable<ApiLocationWrapper>("end_point")!!.value())
    }
}
