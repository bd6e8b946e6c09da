package com.zendelix.showcase.content.snippet

import androidx.fragment.app.Fragment

/**
 * A snippet list on its own, without a section's header.
 */
object SnippetContainerFragment {

    @JvmStatic
    fun builder() = Builder()

    class Builder {
        private var compact = false
        private var snippetBuilder = SnippetListFragment.builder()

        /** A compact list lets the page around it scroll it. */
        fun setCompact(compact: Boolean) = apply { this.compact = compact }

        fun setSnippetBuilder(snippetBuilder: SnippetListFragment.SnippetListBuilder) = apply { this.snippetBuilder = snippetBuilder }

        fun createFragment(): Fragment = snippetBuilder.apply { if (compact) scrollingEnabled(false) }.createFragment()
    }
}
