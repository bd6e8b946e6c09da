/*
 * Exercises the sub-pages reached from detail pages: current information, statistics, hut
 * availability, reviews, accessibility and the elevation profile. One test method runs five
 * private steps in order on one activity. Only the first step creates the activity through
 * start(), which stores the controller, and later steps reach it through controller!!, so that
 * step must stay first. The helpers lay out the whole window, collect the texts of shown views in
 * the top fragment, and tap a text through its nearest clickable ancestor. closeApp destroys the
 * activity after the test.
 */
package com.zendelix.showcase.content.verbose

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView
import androidx.core.view.allViews
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.alpenverein.R
import com.zendelix.sdk.PlatformServerTest
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.objects.availability.Availability
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.content.verbose.details.ConditionsFragment
import com.zendelix.showcase.content.verbose.details.ElevationProfileFragment
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.content.verbose.details.StatisticsFragment
import com.zendelix.showcase.modules.ContributionPage
import com.zendelix.showcase.modules.DetailPageFragment
import com.zendelix.showcase.modules.QuestionsAndAnswersPage
import com.zendelix.showcase.viewmodel.OoiAvailabilityViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class DetailSubPagesTest : PlatformServerTest() {

    /**
     * Set by start() and read by the later steps and by closeApp; it stays null if start() never
     * ran.
     */
    private var controller: org.robolectric.android.controller.ActivityController<MainActivity>? = null

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().also { controller = it }.get()

    /** Closes the app, so that its view models let go of their loaders. */
    @org.junit.After
    fun closeApp() {
        // Steps through the lifecycle in order; the ?. chain does nothing when no activity was
        // started.
        controller?.pause()?.stop()?.destroy()
    }

    private fun MainActivity.top() = supportFragmentManager.findFragmentById(R.id.main_fragment_container)!!

    /** The detail page of the tour, opened as a list row would; the sub-page then as the page's action would. */
    private fun MainActivity.openTourPage(id: String) {
        // Opens the page by id and type, then waits until the loaded object carries that id.
        open(DetailPageFragment.newInstance(id, OoiType.TOUR), null)
        awaitMain { (top() as? DetailPageFragment)?.ooiDetailed?.id == id }
    }

    /**
     * The whole decor view is laid out at 1080×20000 so that lists create their rows, but only the
     * top fragment's view is walked. isShown also checks ancestors, so anything under a hidden
     * parent is left out. The result is in tree order, which the steps rely on when they compare
     * texts.first() with the page title.
     */
    private fun MainActivity.texts(): List<String> {
        val root = window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 20000)
        fun walk(view: View): List<String> = when {
            !view.isShown -> emptyList()
            view is TextView -> listOf(view.text.toString())
            view is ViewGroup -> (0 until view.childCount).flatMap { walk(view.getChildAt(it)) }
            else -> emptyList()
        }
        return walk(top().requireView())
    }

    /** Taps the shown text, as a finger would: its view or the nearest parent that takes taps. */
    private fun MainActivity.tap(text: String, root: View = top().requireView()) {
        texts()
        generateSequence(root.allViews.first { it is TextView && it.isShown && it.text.toString() == text }) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
    }

    /**
     * One run of the app for all the jobs: the server and the app stay up between them.
     */
    @Test
    fun conditionsStatisticsAvailabilityReviewsAccessibilityAndElevationProfile() {
        // Order matters: the first step creates the activity, and the later ones reuse it.
        conditionsShowOneConditionWithSeeAllAndTheProtectedAreasWithTheirRules()
        statisticsShowTheReachNumbersOfTheServer()
        aHutsAvailabilityByDate()
        aTappedRatingOpensTheReviewsWithTheUsersRatingWhichTheirReviewChanges()
        aHutsAccessibilityReportAndATourElevationProfileWithItsWayTypes()
    }

    private fun conditionsShowOneConditionWithSeeAllAndTheProtectedAreasWithTheirRules() {
        val activity = start()
        activity.openTourPage("8400")
        // Searching only the buttons row makes the tap hit that button's label.
        activity.tap("Current information", activity.top().requireView().findViewById(R.id.ooi_additional_buttons_view))
        // The rules appear in one TextView with line breaks between them, so they are matched as a
        // single string.
        awaitMain { activity.texts().containsAll(listOf("Hunde an der Leine führen\nAuf den Wegen bleiben\nKeine Drohnen", "Altschnee unter der Hafelekarspitze")) }
        val texts = activity.texts()
        assertEquals("Current information", texts.first())
        assertTrue(texts.contains("Altschnee unter der Hafelekarspitze"))
        // The page itself shows only one condition; the second appears only in the full list.
        assertFalse(texts.contains("Steig nach Steinschlag gesperrt"))
        assertTrue(texts.containsAll(listOf("See all", "Protected areas", "Alpenpark Karwendel", "Ruhezone Frau Hitt", "Rules of the protected areas")))

        // Gathers the RecyclerViews in tree order; lists[1], the second one, is taken as the
        // protected areas list.
        val lists = mutableListOf<RecyclerView>()
        fun collect(v: View) { if (v is RecyclerView) lists.add(v) else if (v is ViewGroup) (0 until v.childCount).forEach { collect(v.getChildAt(it)) } }
        collect(activity.top().requireView())
        val area = (0 until lists[1].childCount).map { lists[1].getChildAt(it) }.first { it.findViewById<TextView>(R.id.snippet_title).text == "Ruhezone Frau Hitt" }
        // Tapping the area row opens that area's own detail page, 8404.
        area.performClick()
        awaitMain { (activity.top() as? DetailPageFragment)?.ooiDetailed?.id == "8404" }

        // Back on the current information, its "See all" (above the protected areas' one) lists every condition of the tour.
        activity.handleBack()
        // Both lists' "See all" entries must be shown again before either is tapped.
        awaitMain { activity.top() is ConditionsFragment && activity.texts().count { it == "See all" } == 2 }
        activity.tap("See all")
        awaitMain { activity.texts().contains("Steig nach Steinschlag gesperrt") }
        // The filter keeps the heading and both conditions, so their order is checked too.
        assertEquals(listOf("Current conditions", "Altschnee unter der Hafelekarspitze", "Steig nach Steinschlag gesperrt"),
            activity.texts().filter { it == "Current conditions" || it.startsWith("Altschnee") || it.startsWith("Steig") })

        // The protected areas' "See all" lists all the tour's protected areas.
        activity.handleBack()
        awaitMain { activity.top() is ConditionsFragment && activity.texts().count { it == "See all" } == 2 }
        // Searching only snippet_config_header picks the protected areas' "See all" rather than
        // the first one in the tree.
        activity.tap("See all", activity.top().requireView().findViewById(R.id.snippet_config_header))
        awaitMain { activity.texts().firstOrNull() == "Protected areas" && activity.texts().containsAll(listOf("Alpenpark Karwendel", "Ruhezone Frau Hitt")) }
    }

    private fun statisticsShowTheReachNumbersOfTheServer() {
        val activity = controller!!.get()
        activity.openTourPage("8400")
        // The statistics page is opened directly with the tag "statistics".
        activity.open(StatisticsFragment.newInstance("8400"), "statistics")
        awaitMain { activity.texts().contains("Ranking") }
        val texts = activity.texts()
        // dropWhile discards everything before "Seen in lists". The compared list therefore checks
        // the label and value pairs in order and that nothing follows "72.0".
        assertEquals(listOf("Seen in lists", "1520", "Page views", "340", "Actions", "45", "Ranking", "72.0"),
            texts.dropWhile { it != "Seen in lists" })
        assertTrue(texts.contains("Created on"))
        // A metric left out of the shown list must not appear.
        assertFalse(texts.contains("Prints and downloads"))
    }

    private fun aHutsAvailabilityByDate() {
        val activity = controller!!.get()
        val availability = mutableListOf<List<Availability>?>()
        // The view model is scoped to the activity; every emitted value, including null, is
        // recorded, and the last one is checked.
        ViewModelProvider(activity)[OoiAvailabilityViewModel::class.java].loadAvailability("8405", OoiType.HUT).observeForever { availability.add(it) }
        awaitMain { availability.isNotEmpty() }
        // Each day is reduced to its date and numTotal; three days in this order are expected.
        assertEquals(listOf("2026-12-27" to 14, "2026-12-28" to 3, "2026-12-29" to 0), availability.last()!!.map { it.date to it.numTotal })
        // The second entry, with numTotal 3, carries the matching display text.
        assertEquals("3 Plätze frei", availability.last()!![1].textTotal)
    }

    private fun aTappedRatingOpensTheReviewsWithTheUsersRatingWhichTheirReviewChanges() {
        val activity = controller!!.get()
        logInWithProfile("anna", "anna-pw", "u1")
        var done = false
        // done becomes true only when the callback receives null; any other value keeps the wait
        // from passing.
        RepositoryManager.instance(context).sync(SyncTrigger.FORCED, Repository.Type.COMMENTS) { done = it == null }
        awaitMain { done }
        activity.openTourPage("8400")
        // Tapping the rating shown on the tour page opens the reviews.
        activity.tap("★ 4.5")
        awaitMain { activity.top() is QuestionsAndAnswersPage && activity.texts().containsAll(listOf("Your rating: ★ 4.0", "Aussicht bis zum Alpenhauptkamm")) }
        val texts = activity.texts()
        assertEquals("Reviews", texts.first())
        // Only the start of the user's review line is checked; the rest of that text is not
        // compared.
        assertTrue(texts.toString(), texts.any { it.startsWith("★ 4.0 · Anna · ") })
        // The reviews page leaves out the question that belongs to the same tour.
        assertFalse(texts.contains("Ist der Weg für Kinder geeignet?"))

        // Their review, with five stars now, changes the rating the page shows.
        activity.tap("Write a review")
        awaitMain { activity.top() is ContributionPage && activity.texts().contains("Aussicht bis zum Alpenhauptkamm") }
        // The rating is set on the RatingBar directly before sending.
        activity.top().requireView().findViewById<RatingBar>(R.id.contribution_rating).rating = 5f
        activity.tap("Send")
        awaitMain { activity.top() is QuestionsAndAnswersPage && activity.texts().contains("Your rating: ★ 5.0") }
        // The second forced sync is awaited the same way, so the step ends only after the sync
        // reports back.
        done = false
        RepositoryManager.instance(context).sync(SyncTrigger.FORCED, Repository.Type.COMMENTS) { done = it == null }
        awaitMain { done }
    }

    private fun aHutsAccessibilityReportAndATourElevationProfileWithItsWayTypes() {
        val activity = controller!!.get()
        activity.open(DetailPageFragment.newInstance("8405", OoiType.HUT), null)
        awaitMain { (activity.top() as? DetailPageFragment)?.ooiDetailed?.id == "8405" }
        // On the hut's page, Accessibility opens a further detail page, 8409.
        activity.tap("Accessibility", activity.top().requireView().findViewById(R.id.ooi_additional_buttons_view))
        awaitMain { (activity.top() as? DetailPageFragment)?.ooiDetailed?.id == "8409" }
        // Tapping the group heading reveals its entries, which are checked right away without a
        // wait.
        activity.tap("People with walking disabilities")
        assertTrue(activity.texts().containsAll(listOf("Stufenloser Eingang", "Gastraum und Terrasse sind stufenlos erreichbar.")))

        activity.openTourPage("8400")
        activity.tap("Elevation profile and way types", activity.top().requireView().findViewById(R.id.ooi_additional_buttons_view))
        awaitMain { activity.top() is ElevationProfileFragment && activity.texts().contains("road") }
        // The texts must be exactly the title and each way type followed by its length.
        assertEquals(listOf("Elevation profile and way types", "path", "5.9 km", "road", "1.5 km"), activity.texts())
        // The profile view's content description gives a length and the elevation range as text.
        assertEquals("1.1 km · 1,905 m – 2,256 m", activity.top().requireView().allViews.single { it is OoiElevationProfileView }.contentDescription)
    }
}
