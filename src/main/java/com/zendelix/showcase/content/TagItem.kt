package com.zendelix.showcase.content

import android.content.Context
import android.view.View
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ooi.Tag
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.content.verbose.views.PropertyView

/**
 * A label of a content, such as a property, its difficulty or a skiing technique, shown as a
 * [PropertyView].
 */
class TagItem private constructor(private val text: String?) {

    fun hasContent(): Boolean = !text.isNullOrBlank()

    /** The label's view, or null when it has nothing to show. */
    fun toView(context: Context): View? = if (hasContent()) PropertyView(context).apply { setProperty(this@TagItem.text) } else null

    companion object {
        @JvmStatic
        fun fromTags(tags: List<Tag>): List<TagItem> = tags.map { TagItem(it.title ?: it.name) }

        /** The content's difficulty ("difficulty": easy, moderate or difficult). */
        @JvmStatic
        fun fromSnippet(ooi: OoiDetailed): TagItem = TagItem(ooi.json.path("difficulty").asText("").takeIf { it.isNotEmpty() })

        /** The tour's difficulty ratings by a named scale, such as "UIAA: III" ("difficulties"). */
        @JvmStatic
        fun fromTour(tour: Tour): List<TagItem> = tour.json.path("difficulties").map { TagItem(it.asText()) }

        @JvmStatic
        fun fromSkiingTechniques(context: Context, techniques: List<String>): List<TagItem> = techniques.map {
            TagItem(when (it) {
                "classic" -> context.getString(R.string.ccs_classic)
                "skating" -> context.getString(R.string.ccs_skating)
                else -> it
            })
        }
    }
}
