package com.zendelix.showcase.content

import androidx.annotation.DrawableRes

/**
 * What a list shows while it has no items, as its [EmptyState].
 */
object PagerListFragmentEmptyViewConfiguration {

    @JvmStatic
    fun builder() = Builder()

    class Builder {
        private val state = EmptyState.builder()

        fun imageRes(@DrawableRes image: Int) = apply { state.setImage(image) }

        /** The lists here show no ads, so only false fits. */
        fun includeAdView(include: Boolean) = apply { check(!include) { "the lists show no ads" } }

        fun text(text: String?) = apply { state.setTitle(text) }

        fun build(): EmptyState = state.build()
    }
}
