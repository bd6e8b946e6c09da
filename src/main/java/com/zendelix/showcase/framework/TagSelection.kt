package com.zendelix.showcase.framework

import android.content.Context
import android.widget.CheckBox
import android.widget.LinearLayout

/**
 * A list of tags to tick, each reported to the listener when it is ticked or unticked.
 */
class TagSelection(context: Context) : LinearLayout(context) {

    /** A tag as the editors offer it: the name stored on the content and the title shown. */
    class TagItem(val name: String?, val title: String?)

    init {
        orientation = VERTICAL
    }

    fun setTags(tags: List<TagItem>, checkedNames: Set<String?>, listener: (TagItem, Boolean) -> Unit) {
        removeAllViews()
        tags.forEach { tag ->
            addView(CheckBox(context).apply {
                text = tag.title ?: tag.name
                isChecked = tag.name in checkedNames
                setOnCheckedChangeListener { _, checked -> listener(tag, checked) }
            })
        }
    }
}
