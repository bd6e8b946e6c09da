/*
 * Draws a divider described by a DividerConfiguration passed in the fragment arguments.
 * newInstance stores the configuration under "divider_configuration", and onCreateView reads it
 * back. onCreateView sizes an outer FrameLayout to the configured thickness and, when the divider
 * is visible, adds a colored inner view of the configured length, margin and gravity. Without the
 * argument, the fragment returns no view.
 */
package com.zendelix.showcase.framework

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * A simple dummy fragment that is able to draw dividers with different styles.
 */
class DividerFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (arguments == null || !arguments!!.containsKey("divider_configuration")) return null
        val configuration = arguments!!.getParcelable<DividerConfiguration>("divider_configuration") ?: return null

        val view = FrameLayout(requireContext())
        // Orientation 1 makes the divider vertical, so the thickness becomes the width. Any other
        // value makes it horizontal, so the thickness becomes the height.
        if (configuration.orientation == 1) {
            view.layoutParams = ViewGroup.LayoutParams(configuration.thickness, ViewGroup.LayoutParams.MATCH_PARENT)
        } else {
            view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, configuration.thickness)
        }
        if (configuration.isVisible) {
            val divider = View(context)
            divider.setBackgroundColor(configuration.color)
            val layoutParams: FrameLayout.LayoutParams
            if (configuration.orientation == 1) {
                // For example, thickness 8, length 2 and center gravity give an 8 px wide strip
                // with a 2 px line centered in it.
                layoutParams = FrameLayout.LayoutParams(configuration.length, ViewGroup.LayoutParams.MATCH_PARENT)
                // Margins apply only when positive and shorten the line along its own direction:
                // top and bottom for a vertical line, left and right for a horizontal one.
                if (configuration.margin > 0) {
                    layoutParams.topMargin = configuration.margin
                    layoutParams.bottomMargin = configuration.margin
                }
            } else {
                layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, configuration.length)
                if (configuration.margin > 0) {
                    layoutParams.leftMargin = configuration.margin
                    layoutParams.rightMargin = configuration.margin
                }
            }
            layoutParams.gravity = configuration.gravity
            view.addView(divider, layoutParams)
        }

        return view
    }

    companion object {

        @JvmStatic
        fun newInstance(dividerConfiguration: DividerConfiguration): DividerFragment {
            val args = Bundle()
            // The key must match the one onCreateView reads, or the fragment shows nothing.
            args.putParcelable("divider_configuration", dividerConfiguration)

            val fragment = DividerFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
