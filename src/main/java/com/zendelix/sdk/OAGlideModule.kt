/*
 * Registers with Glide the loaders that turn the app's own image models into data Glide can
 * decode: pluggable bitmap data straight to a Bitmap, and platform images and static maps to an
 * InputStream. glideName names the generated API "OAGlide".
 */
package com.zendelix.sdk

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule
import com.zendelix.sdk.api.staticmap.StaticMapImage
import com.zendelix.sdk.utils.glide.PluggableBitmapCreatorFactory
import com.zendelix.sdk.utils.glide.PluggableBitmapData
import java.io.InputStream

/** The app's Glide module: registers the app's own model loaders. */
@GlideModule(glideName = "OAGlide")
class OAGlideModule : AppGlideModule() {

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // append puts each loader after any already registered for the same model and data types.
        registry.append(PluggableBitmapData::class.java, Bitmap::class.java, PluggableBitmapCreatorFactory)
        // The factories get the context so they can read the API server's address when Glide
        // builds the loaders.
        registry.append(OAImage::class.java, InputStream::class.java, OAImage.Loader.Factory(context))
        registry.append(StaticMapImage::class.java, InputStream::class.java, StaticMapImage.Loader.Factory(context))
    }

    /**
     * Returning false skips looking for Glide modules in the manifest, so only annotated modules
     * are used.
     */
    override fun isManifestParsingEnabled(): Boolean = false
}
