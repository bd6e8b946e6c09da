package com.zendelix.showcase.content.snippet

/**
 * Hears the actions taken on a snippet row, such as signing up for a challenge.
 */
interface SnippetListener {
    fun onAction(id: String, action: SnippetListFragment.Action)
}
