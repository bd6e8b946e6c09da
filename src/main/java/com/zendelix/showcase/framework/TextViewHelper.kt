package com.zendelix.showcase.framework

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.ColorInt

object TextViewHelper {

    /**
     * Shows the text, or hides the view when there is none. A text field stays shown, empty, for
     * the user to fill in.
     */
    @JvmStatic
    fun setText(textView: TextView?, text: String?) {
        textView ?: return
        textView.text = text
        if (textView is EditText) return
        textView.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Puts the text into the text field; no text leaves it empty.
     */
    @JvmStatic
    fun bindText(editText: EditText, text: String?) {
        editText.setText(text.orEmpty())
    }

    /**
     * Puts a label before the view's text, as a tag: bold, in [textColor] on [backgroundColor],
     * such as "Sponsored" before a title.
     */
    @JvmStatic
    fun setStyledText(context: Context, textView: TextView, label: String, @ColorInt backgroundColor: Int, @ColorInt textColor: Int) {
        val text = SpannableStringBuilder(" $label ")
        val end = text.length
        text.setSpan(BackgroundColorSpan(backgroundColor), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        text.setSpan(ForegroundColorSpan(textColor), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        text.setSpan(StyleSpan(Typeface.BOLD), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        textView.text = text.append(" ").append(textView.text)
    }

    /**
     * Puts the text into the view if there is any; the view's visibility stays as it is.
     */
    @JvmStatic
    fun setTextIfAvailable(textView: TextView, text: String?): Boolean {
        if (text.isNullOrBlank()) return false
        textView.text = text
        return true
    }

    /**
     * Puts the text into the view if there is any, leaving its visibility to the caller (a view
     * shown on expanding stays hidden until then).
     */
    @JvmStatic
    fun showTextIfPresent(textView: TextView, text: String?): Boolean = setTextIfAvailable(textView, text)
}
