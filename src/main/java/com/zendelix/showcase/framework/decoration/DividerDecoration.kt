package com.zendelix.showcase.framework.decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.showcase.framework.DividerConfiguration

/**
 * Keeps the items of a list apart by the configuration's thickness: half of it on each side of an
 * item.
 */
class DividerDecoration(private val configuration: DividerConfiguration) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val half = configuration.thickness / 2
        outRect.set(half, half, half, half)
    }
}
