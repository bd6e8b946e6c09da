package com.zendelix.sdk.objects.category

/**
 * A category with its sub-categories.
 */
class CategoryTree(val id: String, val title: String? = null, val categories: List<CategoryTree> = emptyList())
