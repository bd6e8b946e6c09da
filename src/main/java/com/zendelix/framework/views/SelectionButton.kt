package com.zendelix.framework.views

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes

/**
 * A button that names a choice (its text) and shows what is chosen below it, with an icon in
 * front.
 */
class SelectionButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val icon = ImageView(context)
    private val title = TextView(context)
    private val subTextView = TextView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        isClickable = true
        val size = (32 * resources.displayMetrics.density).toInt()
        addView(icon, LayoutParams(size, size))
        addView(LinearLayout(context).apply {
            orientation = VERTICAL
            addView(title)
            addView(subTextView)
        })
        context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text)).apply {
            title.text = getText(0)
            recycle()
        }
        setSubText(null)
    }

    /** What is chosen, shown below the name; nothing shown for none. */
    fun setSubText(text: String?) {
        subTextView.text = text
        subTextView.visibility = if (text.isNullOrEmpty()) GONE else VISIBLE
    }

    fun setText(@androidx.annotation.StringRes text: Int) = title.setText(text)

    private val countView by lazy { TextView(context).also { addView(it) } }

    /** The number of entries behind the button, shown at its end; the label says it in words for screen readers. */
    fun setCount(countText: String, label: String) {
        countView.text = countText
        countView.contentDescription = label
    }

    fun setTitle(text: String?) {
        title.text = text
    }

    /** The value shown below the name; null for none. */
    val valueText: String?
        get() = subTextView.text?.toString()?.takeIf { it.isNotEmpty() }

    fun setStartImage(@DrawableRes image: Int) {
        icon.setImageResource(image)
    }

    /** The icon, tinted in the colour. */
    fun setIcon(drawable: Drawable, color: Int) {
        icon.setImageDrawable(drawable.mutate().apply { setColorFilter(color, PorterDuff.Mode.SRC_IN) })
    }
}
