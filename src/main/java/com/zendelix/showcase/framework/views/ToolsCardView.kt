/*
 * Shows a dark card holding one vertical column of tool buttons, either icons or text, each stored
 * by its id so it can be found again with findView. Every addAction call builds a view, stores it
 * in the id map and appends it to the column, so buttons appear in the order they were added. A
 * tap reaches the single listener only if the card itself is clickable at that moment. clear
 * empties the map and the column together.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.annotation.DrawableRes
import androidx.cardview.widget.CardView
import com.zendelix.framework.util.DimensionUtils

/**
 * A card with a column of tool buttons, each known by an id. A tap goes to the listener while the
 * card is clickable.
 */
class ToolsCardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : CardView(context, attrs) {

    interface ToolsCardViewActionListener {
        fun onActionClicked(id: String)
    }

    private val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Maps each id to its view for findView; addAction and clear keep it matching the column's
     * children.
     */
    private val actions = mutableMapOf<String, View>()
    private var listener: ToolsCardViewActionListener? = null

    init {
        addView(column)
        // toInt is needed because Kotlin types this literal as a Long, since it is larger than
        // Int.MAX_VALUE.
        setCardBackgroundColor(0xFF3F3F3F.toInt())
    }

    fun addAction(@DrawableRes icon: Int, id: String, isEnabled: Boolean = true) {
        // A 48 dp square with 12 dp padding on each side leaves 48 - 2 * 12 = 24 dp for the icon.
        val size = DimensionUtils.dpToPx(context, 48f)
        val padding = DimensionUtils.dpToPx(context, 12f)
        val view = ImageView(context).apply {
            setImageResource(icon)
            setPadding(padding, padding, padding, padding)
            // Inside apply, the bare isEnabled is the parameter, so this line copies it onto the
            // view; a disabled view gets no clicks.
            this.isEnabled = isEnabled
            contentDescription = id
            // Both the card's clickability and the listener are read at tap time, so
            // setClickable(false) or setActionListener after adding still takes effect.
            setOnClickListener { if (this@ToolsCardView.isClickable) listener?.onActionClicked(id) }
        }
        actions[id] = view
        column.addView(view, LinearLayout.LayoutParams(size, size))
    }

    fun setActionListener(listener: ToolsCardViewActionListener?) {
        this.listener = listener
    }

    fun findView(id: String): View? = actions[id]

    /** Adds an action shown by its title, told to the listener by its id. */
    fun addAction(title: String, id: String) {
        val padding = DimensionUtils.dpToPx(context, 12f)
        val view = android.widget.TextView(context).apply {
            text = title
            setTextColor(android.graphics.Color.WHITE)
            setPadding(padding, padding, padding, padding)
            setOnClickListener { if (this@ToolsCardView.isClickable) listener?.onActionClicked(id) }
        }
        actions[id] = view
        // Text actions take the size of their text, unlike the fixed 48 dp icon squares.
        column.addView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }

    /** Removes all actions. */
    fun clear() {
        // Clearing only one of the two would let findView return views that are no longer shown.
        actions.clear()
        column.removeAllViews()
    }
}
