/*
 * Draws a divider by inflating view_divider into this frame, with optional removal of its margins.
 * When a flag is false, the matching pair of margins on divider_view is set to zero. With both
 * flags true, the layout's own margins stay as inflated.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.zendelix.alpenverein.R

class DividerView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    useVerticalMargin: Boolean = true,
    useHorizontalMargin: Boolean = true
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        val view = View.inflate(context, R.layout.view_divider, this)

        if (!(useVerticalMargin && useHorizontalMargin)) {
            val dividerView = view.findViewById<View>(R.id.divider_view)
            // The cast expects divider_view to carry FrameLayout layout params.
            var params = dividerView.layoutParams as LayoutParams
            if (!useVerticalMargin) {
                params.bottomMargin = 0
                params.topMargin = 0
            }
            if (!useHorizontalMargin) {
                params.leftMargin = 0
                params.rightMargin = 0
            }
            // Assigning the params back makes the view apply the changed margins.
            dividerView.layoutParams = params
        }
    }

    constructor(
        context: Context,
        attrs: AttributeSet?
    ) : this(context, attrs, 0, true, true)

    constructor(
        context: Context,
        useVerticalMargin: Boolean,
        useHorizontalMargin: Boolean
    ) : this(context, null, 0, useVerticalMargin, useHorizontalMargin)
}
