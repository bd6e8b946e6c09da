/*
 * Runs a user list through its editing life against the test server: create a new one, rename a
 * stored one, delete the new one. After each save the test compares the server's lists with what
 * it expects. The baskets are force-synced first, so the stored list 9500 is available locally.
 * The deletion step waits until the new list has been given an id before publishing null.
 */
package com.zendelix.showcase.ooieditor

import com.zendelix.sdk.PlatformServerTest
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.showcase.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric

class BasketLiveDataTest : PlatformServerTest() {

    /** The titles of the user's lists as the server holds them, by id. */
    private fun serverBaskets(): Map<String, String?> {
        val sync = oax.communityX().synchronization()
        val ids = sync.loadContentIds("baskets").sync()!!.data!!.contents.map { it.id }
        // Loading contents is skipped for an empty id list, which yields an empty map instead.
        return if (ids.isEmpty()) emptyMap() else sync.loadContents("baskets", ids).sync()!!.data!!.associate { it.id to it.title }
    }

    @Test
    fun aListIsCreatedRenamedAndDeletedAndSynced() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        logInWithProfile("anna", "anna-pw", "u1")
        var synced = false
        // Only a null result passed to the callback counts as a finished sync.
        RepositoryManager.instance(context).sync(SyncTrigger.FORCED, Repository.Type.BASKETS) { synced = it == null }
        awaitMain { synced }

        // A new list, titled and saved
        val created = BasketLiveData(context, null, null).apply { observe(activity) {} }
        awaitMain { created.value != null }
        created.publish(created.value!!.newBuilder().title("Hütten 2027").build())
        // Its callback runs once the list is stored, with its new id.
        var savedId: String? = null
        created.save(onItemSaved = { savedId = created.getOoiId() })
        awaitMain { "Hütten 2027" in serverBaskets().values }
        assertNotNull(savedId)

        // The stored list renamed
        val stored = BasketLiveData(context, "9500", null).apply { observe(activity) {} }
        awaitMain { stored.value != null }
        assertEquals("Lieblingsgipfel", stored.value!!.title)
        stored.publish(stored.value!!.newBuilder().title("Gipfelziele").build())
        stored.save()
        awaitMain { serverBaskets()["9500"] == "Gipfelziele" }

        // The new list deleted
        awaitMain { created.value?.id?.isNotEmpty() == true }
        // Publishing null and then saving removes the list, leaving only 9500 on the server and
        // one list counted locally.
        created.publish(null)
        created.save()
        awaitMain { "Hütten 2027" !in serverBaskets().values }
        assertEquals(mapOf("9500" to "Gipfelziele"), serverBaskets())
        assertEquals(1, RepositoryManager.instance(context).baskets.countRequest.sync())
    }
}
