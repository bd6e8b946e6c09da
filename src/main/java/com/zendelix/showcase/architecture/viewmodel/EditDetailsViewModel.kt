package com.zendelix.showcase.architecture.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.platformdata.ResolvableView
import com.zendelix.showcase.ooieditor.CategoryTreeLiveData

/**
 * The editing blocks a tour category offers, from the platform's routing category tree.
 */
class EditDetailsViewModel(application: Application) : AndroidViewModel(application) {

    private val tree = CategoryTreeLiveData(application, CategoryTreeLiveData.TreeType.ROUTING_TOUR_TREE).apply { start() }

    override fun onCleared() = tree.release()

    /** The blocks of the category with the id; null while the tree loads or when it has no such category. */
    fun resolvableViewsFor(categoryId: String?): LiveData<List<ResolvableView>?> = MediatorLiveData<List<ResolvableView>?>().apply {
        addSource(tree) { root -> value = root?.let { find(it, categoryId) }?.resolvableViews }
    }

    private fun find(node: CategoryTree, id: String?): CategoryTree? =
        if (node.id == id) node else node.categories.firstNotNullOfOrNull { find(it, id) }
}
