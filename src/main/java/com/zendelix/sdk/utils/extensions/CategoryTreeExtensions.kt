package com.zendelix.sdk.utils.extensions

import com.zendelix.sdk.objects.category.CategoryTree

/**
 * The category with the id in this tree (the tree itself included), searched depth first.
 */
fun CategoryTree.findCategory(id: String?): CategoryTree? {
    if (id == null) return null
    if (this.id == id) return this
    for (category in categories) {
        category.findCategory(id)?.let { return it }
    }
    return null
}
