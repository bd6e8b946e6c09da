package com.zendelix.showcase.framework

import android.view.View
import android.widget.TextView

object TextViewHelper {

    /**
     * Shows the text, or hides the view when there is none.
     */
    @JvmStatic
    fun setText(textView: TextView?, text: String?) {
        textView ?: return
        textView.text = text
        textView.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
