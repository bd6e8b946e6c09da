package com.zendelix.sdk.utils.glide

/**
 * A bitmap that a PluggableBitmapCreatorFactory.PluggableBitmapLoader creates from its uri.
 */
data class PluggableBitmapData(val uri: String)
