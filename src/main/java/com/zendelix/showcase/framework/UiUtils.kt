package com.zendelix.showcase.framework

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.annotation.StringRes
import com.zendelix.framework.util.DimensionUtils

/**
 * Small views built in code: the row of actions on a snippet's card, and screen checks.
 */
object UiUtils {

    /** The map-and-list button is tinted on phones; tablets show both and keep its colour. */
    @JvmStatic
    fun shouldTintFab(context: Context): Boolean = !DeviceUtils.isTablet(context)

    @JvmStatic
    fun createActionContainer(context: Context): ViewGroup = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    @JvmStatic
    fun createActionButton(context: Context, @StringRes text: Int): View =
        Button(context, null, android.R.attr.borderlessButtonStyle).apply {
            setText(text)
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }

    @JvmStatic
    fun createActionSeparator(context: Context): View = View(context).apply {
        setBackgroundColor(Color.LTGRAY)
        layoutParams = LinearLayout.LayoutParams(DimensionUtils.dpToPx(context, 1f), ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /** A screen of little height, such as a phone held sideways. */
    @JvmStatic
    fun isCompactHeight(activity: Activity): Boolean =
        activity.resources.configuration.screenHeightDp < 480
}
