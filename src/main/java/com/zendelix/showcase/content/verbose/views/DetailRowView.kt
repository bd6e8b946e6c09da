/*
 * Builds one padded vertical row in code: a bold 16sp title above a 16sp text, and the text is
 * parsed as HTML. Either part is GONE when its string is null or empty, so a row can hold only a
 * title or only a text without leaving a blank gap.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.zendelix.alpenverein.R

/**
 * A row of a detail sub-page: an optional bold title over a text that may hold simple HTML.
 */
class DetailRowView(context: Context, title: String?, text: String?) : LinearLayout(context) {

    val titleView = TextView(context)
    val textView = TextView(context)

    init {
        orientation = VERTICAL
        val horizontal = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
        val vertical = resources.getDimensionPixelSize(R.dimen.activity_vertical_margin)
        // Relative padding, so the start and end margins swap in right-to-left layouts.
        setPaddingRelative(horizontal, vertical, horizontal, vertical)
        titleView.textSize = 16f
        titleView.typeface = Typeface.DEFAULT_BOLD
        titleView.text = title
        titleView.visibility = if (title.isNullOrEmpty()) View.GONE else View.VISIBLE
        textView.textSize = 16f
        // orEmpty() keeps null away from fromHtml. Compact mode separates block elements with a
        // single newline.
        textView.text = HtmlCompat.fromHtml(text.orEmpty(), HtmlCompat.FROM_HTML_MODE_COMPACT)
        // The check is on the raw string: "<p></p>" is not empty, so the view stays visible even
        // though it renders nothing.
        textView.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        addView(titleView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        addView(textView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    }
}
