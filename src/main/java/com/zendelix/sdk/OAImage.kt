package com.zendelix.sdk

import android.content.Context
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.load.model.stream.BaseGlideUrlLoader
import java.io.InputStream

/**
 * A platform image by its id, as Glide loads it: OAGlideModule registers [Loader], which fetches
 * it from the API server's image path.
 */
data class OAImage(val id: String, val width: Int = 0, val alpha: Boolean = false) {

    class Builder(private val id: String) {
        private var width = 0
        private var alpha = false

        /** Keeps the picture's transparency (served as PNG). */
        fun alpha(alpha: Boolean) = apply { this.alpha = alpha }

        /** Asks for the picture this wide, its height in its own proportion. */
        fun maintainAspectWidth(width: Int) = apply { this.width = width }

        fun build() = OAImage(id, width, alpha)
    }

    /** Turns an [OAImage] into the URL "{api server}img/{id}", with its width and alpha as query. */
    class Loader(private val server: () -> String, urlLoader: ModelLoader<GlideUrl, InputStream>) :
        BaseGlideUrlLoader<OAImage>(urlLoader) {

        override fun getUrl(model: OAImage, width: Int, height: Int, options: Options): String = "${server()}img/${model.id}" +
            listOfNotNull(model.width.takeIf { it > 0 }?.let { "width=$it" }, "alpha=true".takeIf { model.alpha }).joinToString("&").let { if (it.isEmpty()) "" else "?$it" }

        override fun handles(model: OAImage) = model.id.isNotEmpty()

        class Factory(context: Context) : ModelLoaderFactory<OAImage, InputStream> {
            private val server by lazy { OAX(context.applicationContext).configuration.apiServer.value }

            override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<OAImage, InputStream> =
                Loader({ server }, multiFactory.build(GlideUrl::class.java, InputStream::class.java))

            override fun teardown() {}
        }
    }

    companion object {
        @JvmStatic
        fun builder(id: String?) = Builder(id.orEmpty())

        @JvmStatic
        fun builder(image: com.zendelix.sdk.objects.ooi.verbose.Image) = Builder(image.id)
    }
}
