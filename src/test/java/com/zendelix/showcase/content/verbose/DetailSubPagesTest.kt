package com.zendelix.showcase.content.verbose

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.alpenverein.R
import com.zendelix.sdk.PlatformServerTest
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.objects.availability.Availability
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.content.verbose.details.ConditionsFragment
import com.zendelix.showcase.content.verbose.details.StatisticsFragment
import com.zendelix.showcase.modules.DetailPageFragment
import com.zendelix.showcase.ooieditor.CommentsLiveData
import com.zendelix.showcase.viewmodel.CommentAssessmentViewModel
import com.zendelix.showcase.viewmodel.OoiAvailabilityViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class DetailSubPagesTest : PlatformServerTest() {

    private var controller: org.robolectric.android.controller.ActivityController<MainActivity>? = null

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().also { controller = it }.get()

    /** Closes the app, so that its view models let go of their loaders. */
    @org.junit.After
    fun closeApp() {
        controller?.pause()?.stop()?.destroy()
    }

    private fun MainActivity.top() = supportFragmentManager.findFragmentById(R.id.main_fragment_container)!!

    /** The detail page of the tour, opened as a list row would; the sub-page then as the page's action would. */
    private fun MainActivity.openTourPage(id: String) {
        open(DetailPageFragment.newInstance(id, OoiType.TOUR), null)
        awaitMain { (top() as? DetailPageFragment)?.ooiDetailed != null }
    }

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

    /**
     * One run of the app for all four jobs: the server and the app stay up between them.
     */
    @Test
    fun conditionsStatisticsAvailabilityAndAssessment() {
        conditionsShowOneConditionWithSeeAllAndTheProtectedAreasWithTheirRules()
        statisticsShowTheReachNumbersOfTheServer()
        aHutsAvailabilityByDate()
        aCommentsAssessmentFromTheSyncAndFromANewComment()
    }

    private fun conditionsShowOneConditionWithSeeAllAndTheProtectedAreasWithTheirRules() {
        val activity = start()
        activity.openTourPage("8400")
        // DetailPageFragment.onAction is another helper's: the sub-page is opened as the page does.
        activity.open(ConditionsFragment.create().apply { requireArguments().putString("ooi_id", "8400") }, "conditions")
        awaitMain { activity.texts().containsAll(listOf("Hunde an der Leine führen\nAuf den Wegen bleiben\nKeine Drohnen", "Altschnee unter der Hafelekarspitze")) }
        val texts = activity.texts()
        assertEquals("Current information", texts.first())
        assertTrue(texts.contains("Altschnee unter der Hafelekarspitze"))
        assertFalse(texts.contains("Steig nach Steinschlag gesperrt"))
        assertTrue(texts.containsAll(listOf("See all", "Protected areas", "Alpenpark Karwendel", "Ruhezone Frau Hitt", "Rules of the protected areas")))

        val lists = mutableListOf<RecyclerView>()
        fun collect(v: View) { if (v is RecyclerView) lists.add(v) else if (v is ViewGroup) (0 until v.childCount).forEach { collect(v.getChildAt(it)) } }
        collect(activity.top().requireView())
        val area = (0 until lists[1].childCount).map { lists[1].getChildAt(it) }.first { it.findViewById<TextView>(R.id.snippet_title).text == "Ruhezone Frau Hitt" }
        area.performClick()
        awaitMain { (activity.top() as? DetailPageFragment)?.ooiDetailed?.id == "8404" }
    }

    private fun statisticsShowTheReachNumbersOfTheServer() {
        val activity = controller!!.get()
        activity.openTourPage("8400")
        activity.open(StatisticsFragment.newInstance("8400"), "statistics")
        awaitMain { activity.texts().contains("Ranking") }
        val texts = activity.texts()
        assertEquals(listOf("Seen in lists", "1520", "Page views", "340", "Actions", "45", "Ranking", "72.0"),
            texts.dropWhile { it != "Seen in lists" })
        assertTrue(texts.contains("Created on"))
        assertFalse(texts.contains("Prints and downloads"))
    }

    private fun aHutsAvailabilityByDate() {
        val activity = controller!!.get()
        val availability = mutableListOf<List<Availability>?>()
        ViewModelProvider(activity)[OoiAvailabilityViewModel::class.java].loadAvailability("8405", OoiType.HUT).observeForever { availability.add(it) }
        awaitMain { availability.isNotEmpty() }
        assertEquals(listOf("2026-12-27" to 14, "2026-12-28" to 3, "2026-12-29" to 0), availability.last()!!.map { it.date to it.numTotal })
        assertEquals("3 Plätze frei", availability.last()!![1].textTotal)
    }

    private fun aCommentsAssessmentFromTheSyncAndFromANewComment() {
        val activity = controller!!.get()
        logIn("anna", "anna-pw")
        var synced: CommentAssessmentViewModel.Assessment? = null
        var done = false
        RepositoryManager.instance(context).sync(SyncTrigger.FORCED, Repository.Type.COMMENTS) { done = it == null }
        awaitMain { done }
        val viewModel = ViewModelProvider(activity)[CommentAssessmentViewModel::class.java]
        viewModel.loadAssessment("8400").observeForever { synced = it }
        awaitMain { synced?.assessment == 4.0 }
        assertEquals("8408", synced!!.id)

        var hut: CommentAssessmentViewModel.Assessment? = null
        ViewModelProvider(activity)[CommentAssessmentViewModel::class.java].loadAssessment("8405").observeForever { hut = it }
        awaitMain { hut != null }
        assertEquals(null, hut!!.assessment)

        val editor = CommentsLiveData(context, null, null).apply { observeForever {} }
        awaitMain { editor.value != null }
        editor.publish(editor.value!!.newBuilder().title("Freundliche Wirtsleute")
            .relatedOoi(RelatedOoi.builder().id("8405").build()).rating(5.0).build())
        editor.save()
        awaitMain { hut?.assessment == 5.0 }
        done = false
        RepositoryManager.instance(context).sync(SyncTrigger.FORCED, Repository.Type.COMMENTS) { done = it == null }
        awaitMain { done }
    }
}
