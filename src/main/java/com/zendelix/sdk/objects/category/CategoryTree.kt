package com.zendelix.sdk.objects.category

import com.fasterxml.jackson.annotation.JsonProperty
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * A category with its sub-categories, and how contents of the category are routed.
 */
class CategoryTree(
    val id: String,
    val title: String? = null,
    val categories: List<CategoryTree> = emptyList(),
    val routing: Routing? = null,
    /** The kind of content the tree's categories are for. */
    @JsonProperty("type") val ooiType: OoiType? = null
) {
    /**
     * The routing profile's category name and its speeds in km/h.
     */
    class Routing(val categoryName: String?, val speed: Speed?)

    class Speed(val default: Double)

    class Builder {
        private var id = ""
        private var title: String? = null
        private var categories: List<CategoryTree> = emptyList()
        private var ooiType: OoiType? = null

        fun id(id: String) = apply { this.id = id }
        fun title(title: String?) = apply { this.title = title }
        fun categories(categories: List<CategoryTree>) = apply { this.categories = categories }
        fun ooiType(ooiType: OoiType?) = apply { this.ooiType = ooiType }
        fun build() = CategoryTree(id, title, categories, null, ooiType)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
