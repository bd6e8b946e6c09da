package com.zendelix.sdk.api

import android.os.Looper
import com.zendelix.sdk.PlatformServerTest
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Checks that category trees load per type and that the async callback runs on the main looper. It
 * also checks that a tree loaded once is still served from a cache after the server stops.
 */
class CategoryApiTest : PlatformServerTest() {

    @Test
    fun loadsTheTreeOfATypeOnTheMainThreadAlsoAfterCancel() {
        // Cancelling the OAX first shows that a later request still completes. awaitMain drives
        // the main looper so the async callback can run.
        oax.cancel()
        var tree: CategoryTree? = null
        var onMainThread = false
        oax.category().loadTree(OoiType.TOUR).async { result ->
            onMainThread = Looper.myLooper() == Looper.getMainLooper()
            tree = result
        }
        awaitMain { tree != null }

        assertTrue(onMainThread)
        assertEquals("10", tree!!.id)
        assertEquals(listOf("Wandern", "Skitour", "Radtour"), tree!!.categories.map { it.title })
        assertEquals(listOf("111", "112"), tree!!.categories[0].categories.map { it.id })
        assertEquals(listOf("10", "20"), oax.category().loadTrees(listOf(OoiType.TOUR, OoiType.CHALLENGE)).sync()!!.map { it.id })
    }

    @Test
    fun servesATreeFromTheCacheOnceTheServerIsGone() {
        oax.category().loadTree(OoiType.CHALLENGE).sync()
        server.stop()

        // Only the challenge tree was loaded before the stop, so it is the only one that comes
        // back; the tour tree gives null.
        assertEquals("20", oax.category().loadTree(OoiType.CHALLENGE).sync()?.id)
        assertEquals(null, oax.category().loadTree(OoiType.TOUR).sync())
    }
}
