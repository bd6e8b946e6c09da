package com.zendelix.sdk.objects.category

/**
 * A category with its sub-categories, and how contents of the category are routed.
 */
class CategoryTree(
    val id: String,
    val title: String? = null,
    val categories: List<CategoryTree> = emptyList(),
    val routing: Routing? = null,
    val icon: Icon? = null
) {
    /** The category's icon: the image id and its colour ("#RRGGBB"). */
    class Icon(val id: String? = null, val color: String? = null)

    /**
     * The routing profile's category name and its speeds in km/h.
     */
    class Routing(val categoryName: String?, val speed: Speed?)

    class Speed(val default: Double)
}
