/*
 * Wraps a snippet list of the unsynced repository contents in a ListScreens screen, passing an
 * empty title and then putting a title resource id into the same arguments.
 */
package com.zendelix.showcase.modules

import androidx.fragment.app.Fragment
import com.zendelix.alpenverein.R
import com.zendelix.sdk.api.sync.query.OoiRepositoryQuery
import com.zendelix.showcase.content.snippet.SnippetListFragment

/**
 * The user's contents whose changes still wait to be synced.
 */
object SyncQueueModule {

    @JvmStatic
    fun newInstance(): Fragment = ListScreens.create("", SnippetListFragment.builder().repositoryQuery(OoiRepositoryQuery.unsynced()).build())
        .apply { requireArguments().putInt("module_title_id", R.string.sync_queue_title) }
}
