/*
 * Drives the POI editor end to end in Robolectric against the test server. A helper opens My
 * page's POI list and starts a new POI from its toolbar, which lands in the geometry picker; the
 * picker's done button, or a back press, then leads on to the editor. The first test fills title,
 * text, category and a gallery image, checks the saved POI on the server, reopens it by its local
 * id and deletes it. The second test leaves a new POI empty and checks that nothing is stored or
 * sent. `activity` is set only by newPoiFromMyPage, so current() and every lookup through it must
 * come after that call.
 */
package com.zendelix.showcase.modules

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.allViews
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.alpenverein.R
import com.zendelix.sdk.PlatformServerTest
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.stubs.map.PlainMapView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.net.URL
import java.time.Duration

class EditPoiFragmentTest : PlatformServerTest() {

    /**
     * Assigned in newPoiFromMyPage; reading it before then throws, as with any unset lateinit
     * property.
     */
    private lateinit var activity: MainActivity

    /**
     * The fragment now in the main container, or null when there is none; the tests poll it to see
     * which screen is on top.
     */
    private fun current(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container)

    /** Runs the main thread on for the time given, as the user pausing after typing. */
    private fun pause() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))

    /**
     * Finds the dialog fragment that the given fragment shows under the tag and returns its
     * AlertDialog. It throws if no child fragment has that tag, so callers first wait for the tag
     * to appear.
     */
    private fun dialog(fragment: Fragment, tag: String) =
        (fragment.childFragmentManager.findFragmentByTag(tag) as AlertDialogFragment).dialog as AlertDialog

    private fun serverPois(): List<Poi> {
        val sync = oax.communityX().synchronization()
        // Reads the user's POIs straight from the server in two steps: the ids, then the POIs for
        // them.
        val ids = sync.loadPoiIds().sync()!!.data!!.contents.map { it.id }
        // With no ids, the second request is skipped and an empty list is returned; the
        // empty-server checks compare against that list.
        return if (ids.isEmpty()) emptyList() else sync.loadPois(ids).sync()!!.data!!
    }

    /** My page's list of the user's POIs, then its "New point of interest": its editor opens the geometry picker first. */
    private fun newPoiFromMyPage(): GeometryPickerFragment {
        activity = Robolectric.buildActivity(MainActivity::class.java, IntentFactory.showMenuItem(context, "community")).setup().visible().get()
        val page = activity.supportFragmentManager.findFragmentByTag("community")!!
        // Matches the my-POIs label only while it is actually shown, so the wait below ends once
        // the page has drawn it.
        fun pois() = page.view?.allViews?.firstOrNull { it is TextView && it.text.toString() == context.getString(R.string.community_myPois) && it.isShown }
        awaitMain { pois() != null }
        // The label may have no click listener of its own. The walk up its parents clicks the
        // first ancestor that has one, and throws if none does.
        generateSequence(pois()) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        awaitMain { current() is MapListModule && current()!!.view != null }
        current()!!.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.create_poi, 0)
        // The map's width must be above zero, because the test turns fractions of width and height
        // into a map point; at zero size every tap would land on the corner.
        awaitMain { current() is GeometryPickerFragment && current()?.view?.findViewById<PlainMapView>(R.id.map_view)?.width ?: 0 > 0 }
        return current() as GeometryPickerFragment
    }

    private fun shownEditor(): EditPoiFragment {
        // The editor counts as shown once its content container is visible, not merely once it is
        // the current fragment.
        awaitMain { current() is EditPoiFragment && current()?.view?.findViewById<View>(R.id.content_container)?.visibility == View.VISIBLE }
        return current() as EditPoiFragment
    }

    @Test
    fun createsAPoiSyncsItWithItsImageReopensAndDeletesIt() {
        logInWithProfile("anna", "anna-pw", "u1")
        // The gallery result below points at this URI.
        val picture = Uri.parse("content://media/external/images/media/42")
        // The registered stream makes the resolver return these bytes, and the image later served
        // by the server must match them.
        shadowOf(context.contentResolver).registerInputStream(picture, ByteArrayInputStream("jpeg bytes".toByteArray()))

        // The point from the geometry picker: a tap on its map, then done.
        val picker = newPoiFromMyPage()
        val map = picker.requireView().findViewById<PlainMapView>(R.id.map_view)
        // The point is taken from the same screen position as the tap below. For example, on a
        // 1000-pixel-wide map 60% across is x = 600. The saved POI's coordinates are later
        // compared with this point to within 1e-9.
        val tapped = map.fromScreen(map.width * 0.6f, map.height * 0.4f)
        // A single ACTION_UP with equal down and event times is what the test sends as the tap on
        // the map.
        map.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, map.width * 0.6f, map.height * 0.4f, 0))
        picker.requireView().findViewById<Button>(R.id.button_done).performClick()
        val editor = shownEditor()
        editor.requireView().findViewById<EditText>(R.id.edit_title).setText("Quelle am Weg")
        // Each field change is followed by a pause, so the editor takes it up before the next
        // step.
        pause()
        editor.requireView().findViewById<EditText>(R.id.edit_text_poi).setText("Frisches Wasser")
        pause()

        // Leaving with unsaved changes asks first; "cancel" stays.
        activity.onBackPressed()
        awaitMain { editor.childFragmentManager.findFragmentByTag("discard_dialog") != null }
        // The neutral button is the one that keeps the editor, and the check below proves the same
        // editor instance stays on top.
        dialog(editor, "discard_dialog").getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        awaitMain { editor.childFragmentManager.findFragmentByTag("discard_dialog") == null }
        assertTrue(current() === editor)

        // The category from the picker.
        editor.requireView().findViewById<View>(R.id.button_poi_category).performClick()
        // Waits for the category list to have rows before reading it.
        awaitMain { (editor.view?.findViewById<ListView>(R.id.list_categories)?.adapter?.count ?: 0) > 0 }
        val list = editor.requireView().findViewById<ListView>(R.id.list_categories)
        // Picks the index of the row whose text, trimmed, is "Quelle"; first throws if the list
        // has no such row.
        val spring = (0 until list.adapter.count).first { list.adapter.getItem(it).toString().trim() == "Quelle" }
        list.performItemClick(null, spring, spring.toLong())
        editor.requireView().findViewById<Button>(R.id.button_done).performClick()
        // The category picker counts as closed when the editor's child back stack is empty and its
        // list is gone from the view.
        awaitMain { editor.childFragmentManager.backStackEntryCount == 0 && editor.view?.findViewById<ListView>(R.id.list_categories) == null }

        // An image from the gallery, copied through the copy-file dialog.
        awaitMain { editor.view?.findViewById<RecyclerView>(R.id.recycler_view)?.findViewHolderForAdapterPosition(0) != null }
        editor.requireView().findViewById<RecyclerView>(R.id.recycler_view).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Idling runs the click's posted work, so the picker intent is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertNotNull(pick)
        // Feeds the picked URI back as a successful result; the wait below expects the image
        // adapter to hold two items afterwards.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picture))
        awaitMain { (editor.view?.findViewById<RecyclerView>(R.id.recycler_view)?.adapter?.itemCount ?: 0) == 2 }

        // Save: stored locally, and after the sync the server holds it with its image.
        editor.requireView().findViewById<Button>(R.id.button_left).performClick()
        awaitMain { current() !is EditPoiFragment }
        val pois = RepositoryManager.instance(context).pois
        // The upload comes after the local save, so the server is polled until it holds exactly
        // one POI.
        awaitMain { serverPois().size == 1 }
        val onServer = serverPois().single()
        assertEquals("Quelle am Weg", onServer.title)
        assertEquals("Frisches Wasser", onServer.texts?.long)
        assertEquals("32", onServer.category?.id)
        assertEquals(tapped.latitude, onServer.point!!.latitude, 1e-9)
        assertEquals(tapped.longitude, onServer.point!!.longitude, 1e-9)
        val image = onServer.images!!.single()
        // The single uploaded image must also be the primary one.
        assertEquals(image.id, onServer.primaryImage?.id)
        assertEquals("jpeg bytes", URL(server.url + "img/" + image.id).readText())
        // The reopened editor takes the local id, so the server id is mapped back through the sync
        // engine.
        val localId = pois.syncEngine.find(onServer.id)!!.localId

        // Reopened, the fields show again.
        activity.open(EditPoiFragment.newInstance(localId), null)
        val reopened = shownEditor()
        assertEquals("Quelle am Weg", reopened.requireView().findViewById<EditText>(R.id.edit_title).text.toString())
        assertEquals("Frisches Wasser", reopened.requireView().findViewById<EditText>(R.id.edit_text_poi).text.toString())
        assertEquals(2, reopened.requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)

        // Deleted: gone locally and, after the sync, on the server.
        reopened.requireView().findViewById<Button>(R.id.button_delete).performClick()
        awaitMain { reopened.childFragmentManager.findFragmentByTag("delete_dialog") != null }
        dialog(reopened, "delete_dialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitMain { current() !is EditPoiFragment }
        // The local record is gone right after the delete; the server check after it waits for the
        // sync.
        assertEquals(null, pois.syncEngine.find(localId))
        awaitMain { serverPois().isEmpty() }
        // The reopened POI went to the recently viewed list, which stays on the device: the server holds the user's list only.
        var synced = false
        // The callback's argument is the sync error. `synced` turns true only when it is null, so
        // a failed sync leaves the wait below unmet.
        RepositoryManager.instance(context).sync(SyncTrigger.FORCED, Repository.Type.BASKETS) { synced = it == null }
        awaitMain { synced }
        assertEquals(listOf("9500"), oax.communityX().synchronization().loadContentIds("baskets").sync()!!.data!!.contents.map { it.id })
    }

    @Test
    fun aNewPoiLeftEmptyIsNeitherStoredNorSent() {
        logInWithProfile("anna", "anna-pw", "u1")
        // Leaving the picker with back and no point set still opens the editor, whose save button
        // is then pressed with every field empty.
        newPoiFromMyPage()
        activity.onBackPressed()
        shownEditor().requireView().findViewById<Button>(R.id.button_left).performClick()
        awaitMain { current() !is EditPoiFragment }
        var synced = false
        // A forced POI sync pushes anything pending, so both checks below see the state after any
        // upload would have happened.
        RepositoryManager.instance(context).sync(SyncTrigger.FORCED, Repository.Type.POIS) { synced = it == null }
        awaitMain { synced }
        // There is neither a local nor a server POI: the empty draft was dropped rather than
        // saved.
        assertEquals(0, RepositoryManager.instance(context).pois.countRequest.sync())
        assertEquals(emptyList<Poi>(), serverPois())
    }

}
