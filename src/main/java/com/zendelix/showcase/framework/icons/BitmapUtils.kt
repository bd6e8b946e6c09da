package com.zendelix.showcase.framework.icons

import android.view.Menu
import android.view.View
import android.view.ViewGroup

object BitmapUtils {

    /** The direct children of the group. */
    @JvmStatic
    fun getChildViews(group: ViewGroup): Iterable<View>? = (0 until group.childCount).map(group::getChildAt)

    /** How many of the menu's items are visible. */
    @JvmStatic
    fun measureMenu(menu: Menu): Int = (0 until menu.size()).count { menu.getItem(it).isVisible }
}
