package com.zendelix.showcase.content

import androidx.annotation.DrawableRes
import java.io.Serializable

/**
 * What a list shows when it has no items.
 */
class EmptyState private constructor(val title: String?, val message: String?, @DrawableRes val image: Int) : Serializable {

    class Builder {
        private var title: String? = null
        private var message: String? = null
        private var image = 0

        fun setTitle(title: String?) = apply { this.title = title }
        fun setMessage(message: String?) = apply { this.message = message }
        fun setImage(@DrawableRes image: Int) = apply { this.image = image }
        fun build() = EmptyState(title, message, image)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
