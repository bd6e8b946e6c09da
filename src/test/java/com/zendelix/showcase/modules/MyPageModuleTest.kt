/*
 * Drives My page in Robolectric against the test server, logged out and logged in. It covers
 * sign-in and registration with the network on and off, offline map downloads, the profile link,
 * sync progress, errors and retry, and the latest tour's edit and navigate actions. It also covers
 * logout and the user's own lists and POIs. Helpers find views by their exact text, depth first,
 * and click the nearest ancestor with a click listener, so rows are reached by what the screen
 * shows. Changes made in the app are checked on screen and by reading the server's sync endpoints
 * once the sync that carries them has run.
 */
package com.zendelix.showcase.modules

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.allViews
import androidx.core.view.children
import androidx.fragment.app.Fragment
import com.zendelix.alpenverein.R
import com.zendelix.sdk.PlatformServerTest
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncAuthority
import com.zendelix.sdk.objects.JsonObject
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.offline.OfflineMapSnippetFragment
import com.zendelix.showcase.settings.SettingsFragment
import com.zendelix.showcase.trackrecorder.TrackRecorderService
import com.zendelix.showcase.viewmodel.MapViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import com.google.android.material.R as MaterialR

/**
 * My page as the user reaches it from the bottom bar, logged out and logged in.
 */
class MyPageModuleTest : PlatformServerTest() {

    /**
     * Opens the main activity on the community menu item; each call builds a new activity.
     */
    private fun openMyPage(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, IntentFactory.showMenuItem(context, "community")).setup().get()

    private fun MainActivity.module(): Fragment? = supportFragmentManager.findFragmentById(R.id.main_fragment_container)

    /**
     * Looks My page up by its tag, unlike module(), which returns whatever is in the main
     * container; the cast throws if nothing has the tag.
     */
    private fun MainActivity.myPage() = supportFragmentManager.findFragmentByTag("community") as MyPageModule

    private fun MyPageModule.click(id: Int) = requireView().findViewById<View>(id).performClick()

    /**
     * isShown is false when the view or any of its ancestors is not visible.
     */
    private fun MyPageModule.shown(id: Int) = requireView().findViewById<View>(id).isShown

    /**
     * Depth-first search for a TextView whose text equals the given one exactly, this view
     * included. Children are tried in index order and the first match wins, so with duplicate
     * texts the earlier one in the tree is returned.
     */
    private fun View.withText(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
        else -> null
    }

    /**
     * True only when the text is found and that view is on screen; a hidden match counts as
     * absent.
     */
    private fun MyPageModule.showsText(text: String) = requireView().withText(text)?.isShown == true

    /**
     * Walks from the matching view up through its parents and clicks the first that has a click
     * listener. first throws when the text is missing or no ancestor is clickable.
     */
    private fun Fragment.tap(text: String) = generateSequence(requireView().withText(text)) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()

    /**
     * Null when the window holds no snackbar, which the waits use to see that one has gone.
     */
    private fun MainActivity.snackbarText() = window.decorView.findViewById<TextView>(MaterialR.id.snackbar_text)?.text?.toString()

    @Test
    fun loggedOutSignInOpensTheLoginAndRegisterTheRegistrationWhenOnline() {
        val activity = openMyPage()
        val page = activity.myPage()
        awaitMain { page.shown(R.id.layout_logged_out) }
        assertTrue(!page.shown(R.id.layout_logged_in))

        page.click(R.id.button_sign_in)
        awaitMain { activity.module() is SignInModule }
        // The sign-in screen's title comes from its module_title argument, here the login string.
        assertEquals(context.getString(R.string.login), activity.module()!!.requireArguments().getString("module_title"))
        activity.onBackPressed()
        // Back returns to the same My page instance, with its view present again.
        awaitMain { activity.module() === page && page.view != null }

        // Offline, registering says so instead.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        // The current network is kept so it can be restored; setting null makes the device look
        // offline.
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        page.click(R.id.button_register)
        // Offline, registering shows an alert dialog fragment and leaves My page on top.
        awaitMain { page.childFragmentManager.fragments.any { it is AlertDialogFragment } }
        assertTrue(activity.module() === page)

        shadowOf(connectivity).setActiveNetworkInfo(network)
        page.click(R.id.button_register)
        awaitMain { activity.module() is SignInModule }
    }

    @Test
    fun myDownloadsListsTheOfflineMapsAndRenamesAndDeletesOne() {
        logInWithProfile("max", "max-pw", "u2")
        val activity = openMyPage()
        val page = activity.myPage()
        awaitMain { page.showsText("My downloads") }
        // The label has no listener of its own, so the nearest clickable ancestor is what opens
        // the downloads screen.
        generateSequence(page.requireView().withText("My downloads")) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        awaitMain { activity.module() is SettingsFragment }
        val downloads = activity.module()!!
        // The rows are the views of the OfflineMapSnippetFragment children that have one, read
        // fresh on each call.
        val rows = { downloads.childFragmentManager.fragments.filterIsInstance<OfflineMapSnippetFragment>().mapNotNull { it.view } }
        // single throws unless exactly one row has the title.
        fun row(title: String) = rows().single { it.findViewById<TextView>(R.id.snippet_title).text == title }
        awaitMain { rows().map { it.findViewById<TextView>(R.id.snippet_title).text.toString() }.toSet() == setOf("Karwendel", "Zugspitze") }

        row("Karwendel").findViewById<View>(R.id.button_rename_offline_map).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Walks the dialog's view tree level by level: each step replaces the views with all their
        // children, and ifEmpty ends the sequence at a level with none. The one EditText found
        // takes the new name.
        generateSequence(listOf(dialog.window!!.decorView)) { views -> views.flatMap { (it as? ViewGroup)?.children?.toList().orEmpty() }.ifEmpty { null } }
            .flatten().filterIsInstance<EditText>().single().setText("Karwendel Nord")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitMain { rows().any { it.findViewById<TextView>(R.id.snippet_title).text == "Karwendel Nord" } }

        row("Zugspitze").findViewById<View>(R.id.button_delete_offline_map).performClick()
        awaitMain { rows().map { it.findViewById<TextView>(R.id.snippet_title).text.toString() } == listOf("Karwendel Nord") }
        // A community sync is requested here so that the rename and the delete reach the server.
        RepositoryManager.instance(context).requestCommunitySync()
        val sync = oax.communityX().synchronization()
        // Only om1 is left on the server, and it carries the new name.
        awaitMain { sync.loadOfflineMapIds().sync()?.data?.contents?.map { it.id } == listOf("om1") }
        assertEquals("Karwendel Nord", sync.loadOfflineMaps(listOf("om1")).sync()!!.data!!.single().title)
    }

    @Test
    fun loggedInTheProfileListsLatestTourAndSyncWithItsProgressErrorAndRetryThenLogoutAfterConfirming() {
        // A tour planned before the login waits to be synced.
        val tour = JsonObject.emptyJson().put("type", "tour").put("title", "Abendrunde am Inn").apply { putObject("category").put("id", "11") }
        // The tour is plain JSON: type, title, category 11, and a LineString geometry.
        val line = tour.putObject("geometry").put("type", "LineString").putArray("coordinates")
        // Each coordinate pair is written lon first, then lat, two points in all.
        listOf(11.39 to 47.26, 11.40 to 47.27).forEach { (lon, lat) -> line.addArray().add(lon).add(lat) }
        // The tour is created locally before the login, and the snackbar awaited below counts it
        // as the one pending change.
        RepositoryManager.instance(context).tours.create(Tour(tour)).sync()
        logInWithProfile("anna", "anna-pw", "u1")
        val activity = openMyPage()
        val page = activity.myPage()
        awaitMain { page.shown(R.id.layout_logged_in) && page.shown(R.id.user_public_profile_link) && activity.snackbarText() == "1 change waits to be synced" }
        assertTrue(!page.shown(R.id.layout_logged_out))

        page.click(R.id.user_public_profile_link)
        awaitMain { activity.module() is ProfileFragment }
        // The profile screen's title argument is the user's name.
        assertEquals("Anna Berger", activity.module()!!.requireArguments().getString("module_title"))
        activity.onBackPressed()
        awaitMain { activity.module() === page && page.view != null }

        // The sync names the repository it is at; then the lists and the latest tour are the user's.
        page.click(R.id.button_synchronize)
        val seen = mutableSetOf<String?>()
        val main = shadowOf(Looper.getMainLooper())
        awaitMain {
            // Main-thread tasks run one at a time, and the snackbar text is recorded after each. A
            // progress message that is replaced before the condition returns is therefore still
            // caught.
            while (!main.isIdle) { main.runOneTask(); seen.add(activity.snackbarText()) }
            page.showsText("Abendrunde am Inn") && page.showsText("Lieblingsgipfel")
        }
        // The set serves as the failure message, listing every text that was seen.
        assertTrue(seen.toString(), "Syncing Tours" in seen)

        page.requireView().withText(context.getString(R.string.latest_tour_edit))!!.performClick()
        awaitMain { activity.module() is TourEditorModule }
        activity.onBackPressed()
        awaitMain { activity.module() === page && page.view != null && page.showsText("Abendrunde am Inn") }
        // Navigating along it marks it on the map and opens the recorder with it as the route.
        val recorder = Robolectric.buildService(TrackRecorderService::class.java).create()
        // The recorder service is created by Robolectric and its binder is registered, so a bind
        // to TrackRecorderService gets this instance.
        shadowOf(context).setComponentNameAndServiceForBindService(ComponentName(context, TrackRecorderService::class.java), recorder.get().onBind(Intent()))
        page.requireView().withText(context.getString(R.string.latest_tour_navigate))!!.performClick()
        // Navigation is done when the recorder screen is on top, the service has a route course
        // active and its loading state is back to IDLE.
        awaitMain { activity.module() is TrackRecorderModuleFragment && recorder.get().isRouteCourseActive && recorder.get().connectionState.value == MapViewModel.TrackLoadingState.IDLE }
        activity.onBackPressed()
        awaitMain { activity.module() === page && page.view != null }
        recorder.destroy()

        // Sync error, then the retry.
        server.stop()
        // With the server stopped just before, this sync fails with the network error snackbar.
        page.click(R.id.button_synchronize)
        awaitMain { activity.snackbarText() == context.getString(R.string.sync_error_network) }
        server.start()
        // The snackbar's action retries the sync once the server is back.
        activity.window.decorView.findViewById<View>(MaterialR.id.snackbar_action).performClick()
        // Success means the community sync has stopped with no error and the snackbar is gone.
        awaitMain { RepositoryManager.instance(context).getSyncStatus(SyncAuthority.COMMUNITY).let { !it.isRunning && it.syncError == null } && activity.snackbarText() == null }

        page.click(R.id.my_page_logout)
        awaitMain { page.childFragmentManager.findFragmentByTag("logout_dialog") != null }
        ((page.childFragmentManager.findFragmentByTag("logout_dialog") as AlertDialogFragment).dialog as AlertDialog)
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The logout dialog's positive button confirms, and the logged-out layout shows again.
        awaitMain { page.shown(R.id.layout_logged_out) }
    }

    /** Taps the row with the title, on My page or a list of it; its page opens with the item loaded. */
    private fun MainActivity.openList(page: Fragment, title: String): DetailPageFragment {
        page.tap(title)
        // The page counts as open once its loaded item's title equals the tapped one.
        awaitMain { (module() as? DetailPageFragment)?.ooiDetailed?.title == title }
        return module() as DetailPageFragment
    }

    /** Opens the list's page and renames it there through its toolbar's rename dialog. */
    private fun MainActivity.renameList(page: MyPageModule, title: String, newTitle: String) {
        // performIdentifierAction returns whether the menu item was handled, so a missing rename
        // action fails here.
        assertTrue(openList(page, title).requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.list_rename, 0))
        val rename = ShadowDialog.getLatestDialog() as AlertDialog
        // The rename dialog holds a single EditText; single throws otherwise.
        rename.window!!.decorView.allViews.filterIsInstance<EditText>().single().setText(newTitle)
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun aListMadeInTheAppOpensAndIsRenamedBeforeASyncAndOpensAfterIt() {
        logInWithProfile("max", "max-pw", "u2")
        val activity = openMyPage()
        val page = activity.myPage()
        awaitMain { page.shown(R.id.button_create_list) }
        page.click(R.id.button_create_list)
        awaitMain { activity.module() is CreateListModule && activity.module()!!.view != null }
        val form = activity.module()!!.requireView()
        // The form has one text field, for the name; the first Button in its tree submits it.
        form.allViews.filterIsInstance<EditText>().single().setText("Hütten 2027")
        form.allViews.first { it is Button }.performClick()
        // Creating returns to My page, which then lists the new title.
        awaitMain { activity.module() === page && page.view != null && page.showsText("Hütten 2027") }

        // Renamed on its page before any sync.
        activity.renameList(page, "Hütten 2027", "Hütten 2028")
        activity.onBackPressed()
        awaitMain { activity.module() === page && page.view != null && page.showsText("Hütten 2028") }
        page.click(R.id.button_synchronize)
        // After the sync, the local list with the new title has a non-empty id; single needs
        // exactly one list with that title.
        awaitMain { RepositoryManager.instance(context).baskets.loadAll().sync()!!.single { it.title == "Hütten 2028" }.id.isNotEmpty() }
        // My page opened anew lists it under the id that the server gave it.
        val again = openMyPage()
        awaitMain { again.myPage().showsText("Hütten 2028") }
        // Opening it from the new activity checks that the page loads the item after the sync.
        again.openList(again.myPage(), "Hütten 2028")
    }

    @Test
    fun anOwnPointOfInterestNotYetOnTheServerOpensFromMyPointsOfInterest() {
        val poi = JsonObject.emptyJson().put("type", "poi").put("title", "Quelle am Inn")
        // The POI has a point at lat 47.26, lon 11.39.
        poi.putObject("point").put("lat", 47.26).put("lon", 11.39)
        // It is stored locally before the login and is never synced in this test.
        RepositoryManager.instance(context).pois.create(Poi(poi)).sync()
        logInWithProfile("anna", "anna-pw", "u1")
        val activity = openMyPage()
        awaitMain { activity.myPage().showsText(context.getString(R.string.community_myPois)) }
        activity.myPage().tap(context.getString(R.string.community_myPois))
        // The my-POIs screen is a MapListModule, and the wait ends when its view has the POI's
        // title.
        awaitMain { (activity.module() as? MapListModule)?.view?.withText("Quelle am Inn") != null }
        activity.openList(activity.module()!!, "Quelle am Inn")
    }

    @Test
    fun anOwnListsPageRenamesAndDeletesIt() {
        logInWithProfile("anna", "anna-pw", "u1")
        val activity = openMyPage()
        val page = activity.myPage()
        awaitMain { page.shown(R.id.layout_logged_in) }
        // A sync first brings the user's list down from the server.
        page.click(R.id.button_synchronize)
        awaitMain { page.showsText("Lieblingsgipfel") }
        val sync = oax.communityX().synchronization()
        // Reads the server's basket titles in two requests: the ids, then the contents for them.
        fun serverTitles() = sync.loadContents("baskets", sync.loadContentIds("baskets").sync()!!.data!!.contents.map { it.id }).sync()!!.data!!.map { it.title }

        activity.renameList(page, "Lieblingsgipfel", "Gipfelziele")
        // The rename reaches the server without another tap on the sync button.
        awaitMain { serverTitles() == listOf("Gipfelziele") }
        activity.onBackPressed()
        awaitMain { activity.module() === page && page.view != null && page.showsText("Gipfelziele") }
        assertTrue(!page.showsText("Lieblingsgipfel"))

        activity.openList(page, "Gipfelziele").requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.item_delete, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitMain { activity.module() === page && page.view != null }
        // The wait needs the server to hold no baskets and the community sync to have stopped, so
        // the local state is settled before it is checked.
        awaitMain { sync.loadContentIds("baskets").sync()!!.data!!.contents.isEmpty() && !RepositoryManager.instance(context).getSyncStatus(SyncAuthority.COMMUNITY).isRunning }
        // The local sync engine finds nothing under id 9500 any more.
        assertEquals(null, RepositoryManager.instance(context).baskets.syncEngine.find("9500"))
        // My page no longer lists it either.
        assertTrue(!page.showsText("Gipfelziele"))
    }
}
