/*
 * Checks three tour sub-editors: description, getting there and exposition. Each is hosted in a
 * minimal editor fragment, opened into its child container and prefilled from a tour loaded by id.
 * Every change a sub-editor reports through the host's listener interfaces is recorded in one
 * list. The test asserts that prefilling reports nothing and that each user change gives the
 * expected report, in order. Closing by the toolbar's back arrow must pop the child back stack
 * before the next sub-editor opens, and reports is cleared in between so each assertion sees only
 * its own editor's events.
 */
package com.zendelix.showcase.content.edit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Switch
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputLayout
import com.zendelix.alpenverein.R
import com.zendelix.sdk.PlatformServerTest
import com.zendelix.sdk.objects.ooi.Exposition
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.platformdata.ResolvableView
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.framework.ModuleFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class TourSubEditorsTest : PlatformServerTest() {

    /**
     * Stands in for the tour editor: opens a sub-editor over itself as the editor does and keeps
     * every change the sub-editors report.
     */
    class TourEditorStandIn : ModuleFragment(), DescriptionEditFragment.TextChangeListener,
        GettingThereFragment.Listener, ExpositionEditFragment.ExpositionListener {

        /**
         * Holds (key, value) pairs for text and switch changes and plain sets for exposition
         * changes, in arrival order; the type Any lets one list mix both.
         */
        val reports = mutableListOf<Any>()

        /**
         * The container carries SUB_MODULE_CONTAINER so that replace() in openSubModule can target
         * it.
         */
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            FrameLayout(requireContext()).apply { id = SUB_MODULE_CONTAINER }

        /**
         * Added to the back stack, so the toolbar's back pops the sub-editor and
         * backStackEntryCount falls back to 0, which the test waits for.
         */
        fun openSubModule(fragment: Fragment) {
            childFragmentManager.beginTransaction()
                .replace(SUB_MODULE_CONTAINER, fragment, "submodule_fragment")
                .addToBackStack("submodule_fragment")
                .commit()
        }

        /**
         * The two onTextChanged overloads differ only in the first parameter's type; that key is
         * what tells description reports apart from getting-there reports.
         */
        override fun onTextChanged(key: TextKey, text: String) {
            reports += key to text
        }

        override fun onTextChanged(textField: GettingThereFragment.TextField, text: String) {
            reports += textField to text
        }

        override fun onPublicTransportFriendlyChanged(friendly: Boolean) {
            reports += "public transport friendly" to friendly
        }

        override fun onExpositionsSelected(expositions: Set<Exposition>) {
            // toSet() stores a separate set, so the recorded entry does not follow later changes
            // to the set the editor passed.
            reports.add(expositions.toSet())
        }

        companion object {
            /**
             * generateViewId returns an id that does not clash with the ids from R.
             */
            val SUB_MODULE_CONTAINER = View.generateViewId()
        }
    }

    /**
     * Waits until the sub-editor is resumed, so requireView succeeds and its views are filled.
     */
    private fun <F : Fragment> TourEditorStandIn.open(subEditor: F): View {
        openSubModule(subEditor)
        awaitMain { subEditor.isResumed }
        return subEditor.requireView()
    }

    /**
     * The EditText inside a TextInputLayout; the !! fails fast if the layout has none.
     */
    private fun View.field(id: Int) = findViewById<TextInputLayout>(id).editText!!

    /**
     * Appends one character at a time, so a text watcher sees every intermediate text the way
     * keystrokes would; "P2" yields "P" and then "P2".
     */
    private fun EditText.type(text: String) = text.forEach { append(it.toString()) }

    /**
     * Toolbar exposes no getter for its navigation button, so the button is found among its
     * touchables by the navigation content description.
     */
    private fun View.tapBack() = findViewById<Toolbar>(R.id.toolbar).run {
        touchables.first { it.contentDescription == navigationContentDescription }.performClick()
    }

    @Test
    fun eachSubEditorShowsTheTourAndReportsWhatTheUserChangesToTheTourEditor() {
        logIn("anna", "anna-pw")
        // Loads tour 9600 synchronously, so the sub-editors get a fully loaded Tour.
        val tour = oax.contents().loadOois(listOf("9600"), null).sync()!!.single() as Tour
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val editor = TourEditorStandIn()
        // The host is opened first; each sub-editor then goes into the host's child fragment
        // manager.
        activity.open(editor, null)
        awaitMain { editor.isResumed }

        // Description texts: prefilled without a report, then each keystroke sends the whole text.
        val description = editor.open(DescriptionEditFragment.newInstance(tour))
        assertEquals("Short round to the Arzler Alm.", description.field(R.id.edit_text_short).text.toString())
        assertEquals("", description.field(R.id.edit_text_tip).text.toString())
        assertEquals(emptyList<Any>(), editor.reports)
        // "Go early" has 8 characters, so 8 TIP reports follow, from "G" up to "Go early". The
        // single append on the long field then gives one LONG report holding the whole new text.
        description.field(R.id.edit_text_tip).type("Go early")
        description.field(R.id.edit_text_long).append(" Back the same way.")
        assertEquals(
            "Go early".indices.map { TextKey.TIP to "Go early".substring(0, it + 1) } +
                (TextKey.LONG to "From the Hungerburg through the forest to the alm and back. Back the same way."),
            editor.reports
        )
        // The wait for an empty back stack makes sure this editor is gone before its reports are
        // cleared.
        description.tapBack()
        awaitMain { editor.childFragmentManager.backStackEntryCount == 0 }
        editor.reports.clear()

        // Getting there: the label presets the switch; switching and typing are reported.
        val gettingThere = editor.open(GettingThereFragment.fromOoi(tour))
        val friendly = gettingThere.findViewById<Switch>(R.id.switch_public_transport_friendly)
        assertTrue(friendly.isChecked)
        assertEquals("Funicular to the Hungerburg.", gettingThere.field(R.id.edit_text_public_transport).text.toString())
        assertEquals(emptyList<Any>(), editor.reports)
        // performClick turns the preset switch off, which is reported as false before the two
        // parking reports.
        friendly.performClick()
        gettingThere.field(R.id.edit_text_parking).type("P2")
        assertEquals(
            listOf("public transport friendly" to false, GettingThereFragment.TextField.PARKING to "P", GettingThereFragment.TextField.PARKING to "P2"),
            editor.reports
        )
        gettingThere.tapBack()
        awaitMain { editor.childFragmentManager.backStackEntryCount == 0 }
        editor.reports.clear()

        // Exposition compass: the tour's north is checked and shown, not reported; each tap is.
        val exposition = editor.open(ExpositionEditFragment.newInstance(tour, listOf(ResolvableView.EXPOSITION_AND_RISK_POTENTIAL_EDIT)))
        assertTrue(exposition.findViewById<View>(R.id.edit_details_exposition_block).isShown)
        assertFalse(exposition.findViewById<View>(R.id.edit_details_belay_block).isShown)
        // Box 0 stands for NORTH and box 90 for EAST. Tapping 90 reports {NORTH, EAST}, and
        // tapping 0 then reports {EAST}; every tap reports the full selection, and each
        // direction's marker follows its box.
        assertTrue(exposition.findViewById<CheckBox>(R.id.check_box_0).isChecked)
        assertTrue(exposition.findViewById<View>(R.id.exposition_0).isShown)
        assertFalse(exposition.findViewById<View>(R.id.exposition_90).isShown)
        assertEquals(emptyList<Any>(), editor.reports)
        exposition.findViewById<CheckBox>(R.id.check_box_90).performClick()
        exposition.findViewById<CheckBox>(R.id.check_box_0).performClick()
        assertTrue(exposition.findViewById<View>(R.id.exposition_90).isShown)
        assertFalse(exposition.findViewById<View>(R.id.exposition_0).isShown)
        assertEquals(listOf(setOf(Exposition.NORTH, Exposition.EAST), setOf(Exposition.EAST)), editor.reports)
    }
}
