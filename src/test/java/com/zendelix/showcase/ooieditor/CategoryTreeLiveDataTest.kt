/*
 * Loads one CategoryTreeLiveData per TreeType from the test server and checks the result. It
 * verifies the favored sports titles, the routing category names in the tour and track trees, and
 * the gastronomy titles. For types with an ooiType, it checks that the tree carries that type and
 * is not empty. Every tree is started before the wait and released at the end.
 */
package com.zendelix.showcase.ooieditor

import com.zendelix.sdk.PlatformServerTest
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.ooieditor.CategoryTreeLiveData.TreeType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class CategoryTreeLiveDataTest : PlatformServerTest() {

    @Test
    fun theTreeOfEachPickerTypeLoadsFromTheServer() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val trees = TreeType.entries.associateWith { type ->
            CategoryTreeLiveData(context, type).apply { start() }
        }
        // Waits until every tree has a value, so the checks below can dereference each one.
        awaitMain { trees.values.all { it.value != null } }

        fun titles(type: TreeType): List<String?> = trees.getValue(type).value!!.categories.map(CategoryTree::title)
        assertEquals(listOf("Wandern", "Skitour", "Radtour"), titles(TreeType.FAVORED_SPORTS))
        assertEquals("", trees.getValue(TreeType.FAVORED_SPORTS).value!!.id)
        assertEquals("hiking", trees.getValue(TreeType.ROUTING_TOUR_TREE).value!!.categories[0].routing!!.categoryName)
        assertEquals("bike", trees.getValue(TreeType.ROUTING_TRACK_TREE).value!!.categories[1].routing!!.categoryName)
        assertEquals(listOf("Gasthaus", "Café", "Alm"), titles(TreeType.GASTRONOMY_TREE))
        // Every other type gets the category tree of its kind of content.
        TreeType.entries.filter { it.ooiType != null }.forEach { type ->
            assertEquals(type.ooiType, trees.getValue(type).value!!.ooiType)
            assertTrue(titles(type).isNotEmpty())
        }
        // Releases every tree started above.
        trees.values.forEach { it.release() }
    }
}
