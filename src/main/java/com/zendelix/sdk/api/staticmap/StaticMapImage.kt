/*
 * Identifies a content's static map image and lets Glide load it. Glide calls the Loader with the
 * target view's size. The Loader asks the static map module for a URL at that size and hands the
 * URL to the wrapped GlideUrl loader, which fetches the stream. The Factory creates the module
 * only when it is first needed.
 */
package com.zendelix.sdk.api.staticmap

import android.content.Context
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.load.model.stream.BaseGlideUrlLoader
import com.bumptech.glide.request.target.Target
import com.zendelix.sdk.OAX
import com.zendelix.sdk.StaticMapModule
import java.io.InputStream

/**
 * The map image of a content by its id, as Glide loads it: OAGlideModule registers [Loader],
 * which asks the static map module for the image in the size of the view.
 */
data class StaticMapImage(val id: String) {

    class Builder(private val id: String) {
        fun build() = StaticMapImage(id)
    }

    class Loader(private val module: () -> StaticMapModule, urlLoader: ModelLoader<GlideUrl, InputStream>) :
        BaseGlideUrlLoader<StaticMapImage>(urlLoader) {

        /**
         * Glide's SIZE_ORIGINAL means no fixed size, so that side falls back to 640 wide or 320
         * high. A request of 300 by SIZE_ORIGINAL asks for 300×320.
         */
        override fun getUrl(model: StaticMapImage, width: Int, height: Int, options: Options): String =
            module().imageUrl(model, width.takeIf { it != Target.SIZE_ORIGINAL } ?: DEFAULT_WIDTH, height.takeIf { it != Target.SIZE_ORIGINAL } ?: DEFAULT_HEIGHT)

        /**
         * A model with an empty id is not handled by this loader, so no URL is built for it.
         */
        override fun handles(model: StaticMapImage) = model.id.isNotEmpty()

        class Factory(context: Context) : ModelLoaderFactory<StaticMapImage, InputStream> {
            // Lazy, so the OAX instance is made only on the first load; it is built from the
            // application context rather than from whatever context was passed in.
            private val module by lazy { OAX(context.applicationContext).staticMap() }

            override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<StaticMapImage, InputStream> =
                Loader({ module }, multiFactory.build(GlideUrl::class.java, InputStream::class.java))

            override fun teardown() {}
        }

        private companion object {
            const val DEFAULT_WIDTH = 640
            const val DEFAULT_HEIGHT = 320
        }
    }

    companion object {
        @JvmStatic
        fun builder(id: String) = Builder(id)
    }
}
