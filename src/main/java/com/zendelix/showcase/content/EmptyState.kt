package com.zendelix.showcase.content

import androidx.annotation.DrawableRes
import java.io.Serializable

/**
 * What a list shows when it has no items.
 */
class EmptyState private constructor(val title: String?, val message: String?, @DrawableRes val image: Int, val compact: Boolean = false) : Serializable {

    class Builder {
        private var title: String? = null
        private var message: String? = null
        private var image = 0
        private var compact = false

        fun setTitle(title: String?) = apply { this.title = title }
        fun setMessage(message: String?) = apply { this.message = message }
        fun setImage(@DrawableRes image: Int) = apply { this.image = image }
        /** A compact empty state shows its words without the image. */
        fun setCompact(compact: Boolean) = apply { this.compact = compact }
        fun build() = EmptyState(title, message, image, compact)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
