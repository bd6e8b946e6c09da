package com.zendelix.sdk.utils.glide

/**
 * A bitmap that a PluggableBitmapCreatorFactory.PluggableBitmapLoader creates from its uri.
 */
data class PluggableBitmapData(val uri: String) {

    class Builder {
        private var uri: String = ""

        fun uri(uri: String) = apply { this.uri = uri }

        fun build() = PluggableBitmapData(uri)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
