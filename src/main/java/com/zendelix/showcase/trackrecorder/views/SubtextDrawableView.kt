package com.zendelix.showcase.trackrecorder.views

import android.content.Context
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * A dashboard tile: a picture, a value that subclasses write into [textView], and a fixed caption
 * below it.
 */
open class SubtextDrawableView(context: Context, @StringRes subtextResId: Int, @DrawableRes drawableResId: Int) :
    LinearLayout(context) {

    protected val textView: TextView = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        addView(ImageView(context).apply { setImageResource(drawableResId) })
        addView(textView)
        addView(TextView(context).apply { setText(subtextResId) })
    }
}
