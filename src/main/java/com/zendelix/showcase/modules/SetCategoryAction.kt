/*
 * Builder action that sets the category to the first list entry. The fragment creates it only when
 * exactly one category is selected.
 */
package com.zendelix.showcase.modules

import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy

internal class SetCategoryAction(private val categories: List<CategoryTree>) : ((Gastronomy.Builder, Gastronomy) -> Unit) {

    override fun invoke(builder: Gastronomy.Builder, currentData: Gastronomy) {
        builder.category(categories[0])
    }
}
