package com.zendelix.showcase.ooieditor

import com.zendelix.sdk.PlatformServerTest
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.ooieditor.CategoryTreeLiveData.TreeType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ListView
import com.zendelix.showcase.content.picker.CategoryPickerFragment
import com.zendelix.showcase.framework.BaseFragment

class CategoryTreeLiveDataTest : PlatformServerTest() {

    @Test
    fun theTreeOfEachPickerTypeLoadsFromTheServer() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val trees = TreeType.entries.associateWith { type ->
            CategoryTreeLiveData(context, type).apply { start() }
        }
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
        trees.values.forEach { it.release() }
    }

    /** An editor's stand-in: opens the picker as its sub-module and keeps what was picked. */
    class Editor : BaseFragment(), CategoryPickerFragment.CategoryPickerListener {
        var picked: List<CategoryTree>? = null

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            FrameLayout(requireContext()).apply { id = View.generateViewId() }

        fun pick(type: TreeType) = childFragmentManager.beginTransaction()
            .replace(requireView().id, CategoryPickerFragment.builder().treeType(type).title("Kategorie").multiSelect(false).options(true, false).build())
            .addToBackStack(null).commit()

        override fun onCategoriesSelected(selectedCategories: List<CategoryTree>) {
            picked = selectedCategories
        }
    }

    @Test
    fun thePickerListsTheTreeAndHandsBackTheCategoryPicked() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val editor = Editor()
        (activity as com.zendelix.showcase.framework.navigation.Navigator).open(editor, "editor")
        awaitMain { editor.view != null }
        editor.pick(TreeType.TOUR_TREE)
        fun list() = editor.childFragmentManager.fragments.firstOrNull()?.view?.let { (it as ViewGroup).getChildAt(1) as ListView }
        awaitMain { (list()?.adapter?.count ?: 0) == 5 }
        val list = list()!!
        assertEquals("    Bergtour", list.adapter.getItem(1))
        // Wandern has sub-categories, so only they can be picked.
        assertEquals(false, list.adapter.isEnabled(0))
        list.performItemClick(list, 2, 0)
        awaitMain { editor.childFragmentManager.fragments.isEmpty() }
        assertEquals(listOf("112"), editor.picked!!.map { it.id })
    }
}
