package com.zendelix.showcase.ooieditor

import android.app.Application
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * The category tree of a content type, from the platform. (The least the POI editor needs; the
 * full tree types come with the category pickers.)
 */
class CategoryTreeLiveData(
    application: Application,
    treeType: TreeType?
) : BroadcastLiveData<CategoryTree>(application) {

    enum class TreeType {
        POI_TREE;

        val ooiType: OoiType?
            get() = when (this) {
                POI_TREE -> OoiType.POI
            }
    }

    val treeType = treeType

    override fun load() {
        val ooiType = treeType?.ooiType
        if (ooiType == null) {
            value = null
            return
        }
        sdk().category().loadTree(ooiType).async { value = it }
    }
}
