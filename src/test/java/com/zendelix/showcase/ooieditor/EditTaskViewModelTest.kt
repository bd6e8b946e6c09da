package com.zendelix.showcase.ooieditor

import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.zendelix.sdk.PlatformServerTest
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.viewmodel.EditGastronomyViewModel
import com.zendelix.showcase.viewmodel.EditGastronomyViewModelBase.EditorAction
import com.zendelix.showcase.viewmodel.EditTaskViewModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class EditTaskViewModelTest : PlatformServerTest() {

    private fun serverContents(kind: String): List<OoiDetailed> {
        val sync = oax.communityX().synchronization()
        val ids = sync.loadContentIds(kind).sync()!!.data!!.contents.map { it.id }
        return if (ids.isEmpty()) emptyList() else sync.loadContents(kind, ids).sync()!!.data!!
    }

    @Test
    fun aTaskWithAssigneesAndADueDateIsSavedAndSynced() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        logInWithProfile("anna", "anna-pw", "u1")
        val max = oax.communityX().synchronization().loadUsers().sync()!!.data!!.first { it.id == "u2" }

        val initialArgs = BundleUtils.putRelatedOois(Bundle(), "relatedOois", listOf(RelatedOoi.builder().id("1001").type(OoiType.TOUR).build()))
            .apply { putBoolean("is_open", true) }
        val editor = ViewModelProvider(activity)[EditTaskViewModel::class.java]
        editor.init(null, initialArgs)
        editor.detailed.observe(activity) {}
        var closed: EditorAction? = null
        editor.navigationEvents.observe(activity) { closed = it }
        awaitMain { editor.detailed.value != null }

        editor.update { builder, _ ->
            builder.assignees(listOf(max)).dueAt("2027-03-01T00:00:00Z").texts(Texts.Builder().longText("Markierung nachmalen").build())
        }
        editor.dispatch(EditorAction.CLOSE_SAVED)
        awaitMain { closed == EditorAction.CLOSE_SAVED }
        awaitMain { serverContents("tasks").any { it.title == null && (it as Task).dueAt == "2027-03-01T00:00:00Z" } }

        val task = serverContents("tasks").first { (it as Task).dueAt == "2027-03-01T00:00:00Z" } as Task
        assertEquals(listOf("Max Huber"), task.assignees!!.map { it.title })
        assertEquals(listOf("1001"), task.relatedOois.map { it.id })
        assertEquals(true, task.isOpen)
        assertEquals("Markierung nachmalen", task.texts!!.long)
    }

    @Test
    fun aGastronomyEntryIsEditedAndSynced() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        logInWithProfile("anna", "anna-pw", "u1")
        var synced = false
        RepositoryManager.instance(context).sync(SyncTrigger.FORCED, Repository.Type.GASTRONOMIES) { synced = it == null }
        awaitMain { synced }

        val editor = ViewModelProvider(activity)[EditGastronomyViewModel::class.java]
        editor.init("9502", null)
        editor.data.observe(activity) {}
        var closed: EditorAction? = null
        editor.navigationEvents.observe(activity) { closed = it }
        awaitMain { editor.data.value != null }
        assertEquals("Alm", editor.data.value!!.category!!.title)

        editor.update { builder, _ -> builder.category(CategoryTree("51", "Gasthaus")).point(ApiLocation(47.31, 11.39)) }
        editor.dispatch(EditorAction.CLOSE_SAVED)
        awaitMain { closed == EditorAction.CLOSE_SAVED }
        awaitMain { (serverContents("gastronomies").single() as Gastronomy).category?.id == "51" }
        val stored = serverContents("gastronomies").single() as Gastronomy
        assertEquals("Gasthaus", stored.category!!.title)
        assertEquals(47.31, stored.point!!.latitude, 1e-9)
        assertEquals("Kaspressknödel und Buttermilch.", stored.texts!!.long)
    }
}
