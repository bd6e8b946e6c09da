package com.zendelix.showcase.modules

import androidx.annotation.StringRes
import com.zendelix.sdk.api.sync.query.BasketsRepositoryQuery
import com.zendelix.showcase.content.snippet.SnippetListFragment

/**
 * The user's own lists, as a list screen with its toolbar, search and filter.
 */
object ListFragment {

    @JvmField
    val factory = Factory()

    class Factory {
        fun builder() = Builder()
    }

    class Builder {
        @StringRes
        private var title = 0
        private var filter = true

        /** The screen always has its toolbar, so only true fits. */
        fun withToolbar(toolbar: Boolean) = apply { check(toolbar) { "the list screen has a toolbar" } }

        /** The screen always searches, so only true fits. */
        fun withSearch(search: Boolean) = apply { check(search) { "the list screen searches" } }

        fun withFilter(filter: Boolean) = apply { this.filter = filter }

        fun withTitle(@StringRes title: Int) = apply { this.title = title }

        fun build(): MapListModule = MapListModule.createInstance(null, filter,
            SnippetListFragment.builder().repositoryQuery(BasketsRepositoryQuery.builder().build()))
            .apply { requireArguments().putInt("module_title_id", title) }
    }
}
