package com.zendelix.showcase.modules

import androidx.annotation.MenuRes
import com.zendelix.showcase.content.snippet.SnippetListFragment

/**
 * A list of contents to search through: the map and list module, with the filter panel where
 * [showFilter] and the toolbar's menu where given.
 */
object SearchFragment {

    @JvmStatic
    fun newInstance(title: String?, showFilter: Boolean, builder: SnippetListFragment.SnippetListBuilder): MapListModule =
        MapListModule.createInstance(title, showFilter, builder)

    @JvmStatic
    fun newInstance(title: String?, showFilter: Boolean, @MenuRes menuItems: Int, builder: SnippetListFragment.SnippetListBuilder): MapListModule =
        MapListModule.createInstance(title, showFilter, menuItems, builder)
}
