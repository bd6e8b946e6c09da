/*
 * Runs the content editors against the platform server. It creates a gastronomy entry from my
 * page's facility list and then edits it, saves a task and an inspection for facility 8202, and
 * checks that the task editor refuses to start without related items. Each editor comes from
 * openEditor, is filled through its views and the helpers pickFromList, pickCategory and pickDate,
 * and is saved with button_left. The results are read back from the server through serverContents,
 * not from the screens. Each test sets activity before any helper reads it, and pause() idles the
 * main looper between text edits.
 */
package com.zendelix.showcase.modules

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.zendelix.alpenverein.R
import com.zendelix.sdk.PlatformServerTest
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.stubs.map.PlainMapView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

class EditGastronomyAndTaskTest : PlatformServerTest() {

    /**
     * Set at the start of each test; lateinit throws if a helper reads it earlier.
     */
    private lateinit var activity: MainActivity

    private fun current(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container)

    /**
     * Advances the main looper's clock by 600 ms and runs what falls due, so tasks posted with a
     * delay up to that long run before the next step.
     */
    private fun pause() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))

    /**
     * reified F lets the wait check the fragment's class at run time. With a fragment given, it is
     * opened first; otherwise an earlier tap must open the editor. The editor counts as ready only
     * when content_container is VISIBLE.
     */
    private inline fun <reified F : Fragment> openEditor(fragment: Fragment? = null): F {
        fragment?.let { activity.open(it, null) }
        awaitMain { current() is F && current()?.view?.findViewById<View>(R.id.content_container)?.visibility == View.VISIBLE }
        return current() as F
    }

    /**
     * Fetches the ids of the kind, then their full items; with no ids it returns an empty list
     * without the second request.
     */
    private fun serverContents(kind: String): List<OoiDetailed> {
        val sync = oax.communityX().synchronization()
        val ids = sync.loadContentIds(kind).sync()!!.data!!.contents.map { it.id }
        return if (ids.isEmpty()) emptyList() else sync.loadContents(kind, ids).sync()!!.data!!
    }

    /** Taps the item with the title in the list that shows first in the editor's sub-screen. */
    private fun pickFromList(editor: Fragment, title: String) {
        // The first ListView found in any child fragment's view tree, looked up again on each
        // call.
        fun list() = editor.childFragmentManager.fragments.firstNotNullOfOrNull { it.view?.first { v -> v is ListView } } as ListView?
        awaitMain { (list()?.adapter?.count ?: 0) > 0 }
        val list = list()!!
        // Items match by their trimmed toString; first throws when no title matches.
        val index = (0 until list.adapter.count).first { list.adapter.getItem(it).toString().trim() == title }
        // performItemClick with a null view still fires the list's item click listener for that
        // position.
        list.performItemClick(null, index, index.toLong())
    }

    /** Taps the categories in the picker (a tap on a picked one unpicks it) and confirms. */
    private fun pickCategory(editor: Fragment, buttonId: Int, vararg titles: String) {
        editor.requireView().findViewById<View>(buttonId).performClick()
        titles.forEach { pickFromList(editor, it) }
        editor.requireView().findViewById<Button>(R.id.button_done).performClick()
        // Done pops the picker, so an empty child back stack shows the editor is back on its form.
        awaitMain { editor.childFragmentManager.backStackEntryCount == 0 }
    }

    /** Picks the day in the date picker that the button opens and confirms it. */
    private fun pickDate(editor: Fragment, buttonId: Int, tag: String, day: LocalDate) {
        editor.requireView().findViewById<View>(buttonId).performClick()
        awaitMain { (editor.childFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dialog != null }
        val dialog = (editor.childFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as DatePickerDialog
        // DatePickerDialog months are zero-based: April, monthValue 4, is passed as 3.
        dialog.updateDate(day.year, day.monthValue - 1, day.dayOfMonth)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitMain { editor.childFragmentManager.findFragmentByTag(tag) == null }
    }

    /**
     * Converts a server timestamp to a date in the system zone, the same zone LocalDate.now() uses
     * for the expected dates; Instant.parse throws on null.
     */
    private fun day(iso: String?) = Instant.parse(iso).atZone(ZoneId.systemDefault()).toLocalDate()

    /** This view or the first one inside it that matches. */
    private fun View.first(match: (View) -> Boolean): View? = when {
        match(this) -> this
        this is ViewGroup -> (0 until childCount).asSequence().mapNotNull { getChildAt(it).first(match) }.firstOrNull()
        else -> null
    }

    @Test
    fun aGastronomyEntryIsCreatedAndEditedThroughItsSetActions() {
        logInWithProfile("anna", "anna-pw", "u1")
        // visible() makes the window visible, which the map's width check below relies on.
        activity = Robolectric.buildActivity(MainActivity::class.java, IntentFactory.showMenuItem(context, "community")).setup().visible().get()

        // My page's list of facilities (its button shows where DMS is on, not in this app), then its "New facility".
        val page = activity.supportFragmentManager.findFragmentByTag("community") as MyPageModule
        awaitMain { page.view != null }
        page.onMyPageAction(MyPageAction.OPEN_FACILITY_LOCATIONS)
        awaitMain { current() is MapListModule && current()!!.view != null }
        // create_facility is fired through the toolbar menu without opening it.
        current()!!.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.create_facility, 0)

        // The new entry's editor opens the geometry picker first: a tap on its map, then done.
        awaitMain { current() is GeometryPickerFragment && current()?.view?.findViewById<PlainMapView>(R.id.map_view)?.width ?: 0 > 0 }
        val map = current()!!.requireView().findViewById<PlainMapView>(R.id.map_view)
        // The point under 30% across and 70% down is worked out first, then compared with the
        // saved point.
        val tapped = map.fromScreen(map.width * 0.3f, map.height * 0.7f)
        // Only an ACTION_UP is sent, at the same screen point given to fromScreen.
        map.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, map.width * 0.3f, map.height * 0.7f, 0))
        current()!!.requireView().findViewById<Button>(R.id.button_done).performClick()
        val editor = openEditor<GastronomyEditFragment>()
        editor.requireView().findViewById<EditText>(R.id.edit_title).setText("Seestüberl")
        pause()
        editor.requireView().findViewById<EditText>(R.id.edit_text_gastronomy).setText("Kaiserschmarrn")
        pause()
        // Café is the only category picked; the server reports it as id 52.
        pickCategory(editor, R.id.button_gastronomy_category, "Café")

        editor.requireView().findViewById<Button>(R.id.button_left).performClick()
        awaitMain { current() !is GastronomyEditFragment }
        awaitMain { serverContents("gastronomies").any { it.title == "Seestüberl" } }
        val created = serverContents("gastronomies").first { it.title == "Seestüberl" } as Gastronomy
        assertEquals("Kaiserschmarrn", created.texts?.long)
        assertEquals("52", created.category?.id)
        // Each coordinate must match the tapped point within 1e-9 degrees.
        assertEquals(tapped.latitude, created.point!!.latitude, 1e-9)
        assertEquals(tapped.longitude, created.point!!.longitude, 1e-9)

        // Edited: reopened, it shows its text; a new text and category reach the server.
        val localId = RepositoryManager.instance(context).gastronomies.syncEngine.find(created.id)!!.localId
        val reopened = openEditor<GastronomyEditFragment>(GastronomyEditFragment.newInstance(localId))
        val text = reopened.requireView().findViewById<EditText>(R.id.edit_text_gastronomy)
        assertEquals("Kaiserschmarrn", text.text.toString())
        text.setText("Kaiserschmarrn und Buttermilch")
        pause()
        // Tapping the picked Café unpicks it and Alm is picked, so the category the server reports
        // becomes 53.
        pickCategory(reopened, R.id.button_gastronomy_category, "Café", "Alm")
        reopened.requireView().findViewById<Button>(R.id.button_left).performClick()
        awaitMain { current() !is GastronomyEditFragment }
        awaitMain { (serverContents("gastronomies").first { it.id == created.id } as Gastronomy).category?.id == "53" }
        val edited = serverContents("gastronomies").first { it.id == created.id } as Gastronomy
        assertEquals("Kaiserschmarrn und Buttermilch", edited.texts?.long)
        // The point keeps its value, as the edit did not touch the geometry.
        assertEquals(tapped.latitude, edited.point!!.latitude, 1e-9)
    }

    @Test
    fun aTaskAndAnInspectionAreSavedAndATaskWithoutRelatedItemsIsRefused() {
        logInWithProfile("anna", "anna-pw", "u1")
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()

        // The facility's open tasks on its detail page open a new task for it.
        activity.open(DetailPageFragment.newInstance("8202", OoiType.FACILITY), null)
        val openTasks = context.getString(R.string.openTasks)
        // The open tasks fact is found by its label from the app's strings; its parent is the view
        // that takes the click.
        fun openTasksFact() = current()?.view?.first { it is TextView && it.text.toString() == openTasks }
        awaitMain { openTasksFact() != null }
        (openTasksFact()!!.parent as View).performClick()
        val editor = openEditor<EditTaskFragment>()
        editor.requireView().findViewById<EditText>(R.id.edit_text_task).setText("Schild neu montieren")
        pause()

        // Assignees from the user picker, then back to the form; a due date from the date picker.
        editor.requireView().findViewById<View>(R.id.btn_assignees).performClick()
        pickFromList(editor, "Max Huber")
        // Back leaves the user picker, and the assertion below shows the pick is kept.
        activity.onBackPressed()
        awaitMain { editor.childFragmentManager.backStackEntryCount == 0 }
        val due = LocalDate.now().plusDays(30)
        pickDate(editor, R.id.btn_due_date, "date_picker_due_date", due)

        editor.requireView().findViewById<Button>(R.id.button_left).performClick()
        awaitMain { current() !is EditTaskFragment }
        awaitMain { serverContents("tasks").any { it.texts?.long == "Schild neu montieren" } }
        val task = serverContents("tasks").first { it.texts?.long == "Schild neu montieren" } as Task
        assertEquals(listOf("Max Huber"), task.assignees!!.map { it.title })
        assertEquals(due, day(task.dueAt))
        // The new task is related to the facility whose page opened it.
        assertEquals(listOf("8202"), task.relatedOois.map { it.id })
        assertTrue(task.isOpen)

        // An inspection with its date, opened as a module.
        val facility = RelatedOoi.builder().id("8202").type(OoiType.FACILITY).build()
        val inspection = openEditor<EditTaskFragment>(EditTaskFragment.create(null, true, facility))
        val inspected = LocalDate.now().minusDays(10)
        // The inspection gets no text, so it is found again by its inspection date.
        pickDate(inspection, R.id.btn_date_of_inspection, "date_picker_date_of_inspection", inspected)
        inspection.requireView().findViewById<Button>(R.id.button_left).performClick()
        awaitMain { current() !is EditTaskFragment }
        awaitMain { serverContents("tasks").any { (it as Task).dateOfInspection?.let(::day) == inspected } }
        val saved = serverContents("tasks").first { (it as Task).dateOfInspection?.let(::day) == inspected } as Task
        // A saved inspection is not open.
        assertEquals(false, saved.isOpen)
        assertEquals(listOf("8202"), saved.relatedOois.map { it.id })

        // Without related items the editor refuses to start.
        activity.open(EditTaskFragment.create(null, false, emptyList()), null)
        // The refusal is thrown while the main looper runs the pending fragment work, so it is
        // caught around idle() rather than around open().
        val refused = runCatching { shadowOf(Looper.getMainLooper()).idle() }.exceptionOrNull()
        // The exception may come wrapped, so the whole cause chain is searched for an
        // IllegalArgumentException with this message.
        assertTrue(generateSequence(refused) { it.cause }.any { it is IllegalArgumentException && it.message == "Must not be started without relatedOois argument" })
    }
}
