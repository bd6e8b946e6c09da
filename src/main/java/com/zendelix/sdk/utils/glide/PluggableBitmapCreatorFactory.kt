/*
 * Lets Glide load a Bitmap for a PluggableBitmapData model through a PluggableBitmapLoader that is
 * assigned to the shared pluggableBitmapLoader field. build reads that field into a
 * PluggableImageCreator, so the loader must be set before Glide builds this model loader; a later
 * assignment does not reach loaders already built. handles asks the loader's canLoad, and
 * buildLoadData wraps the request in a BitmapCreator. The fetcher calls the loader's load and
 * passes the result to Glide's callback.
 */
package com.zendelix.sdk.utils.glide

import android.graphics.Bitmap
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.zendelix.sdk.ResultListener
import java.util.Locale

internal object PluggableBitmapCreatorFactory : ModelLoaderFactory<PluggableBitmapData, Bitmap> {

    /**
     * Shared mutable state read once per build call; teardown also cancels through it.
     */
    var pluggableBitmapLoader: PluggableBitmapLoader? = null

    override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<PluggableBitmapData, Bitmap> =
        PluggableImageCreator(pluggableBitmapLoader)

    override fun teardown() {
        pluggableBitmapLoader?.cancel()
    }

    interface PluggableBitmapLoader {
        fun canLoad(pluggableBitmapData: PluggableBitmapData): Boolean
        fun load(pluggableBitmapData: PluggableBitmapData, width: Int, height: Int, resultListener: ResultListener<Bitmap>)
        fun cancel()
    }

    private class PluggableImageCreator(
        private val pluggableBitmapLoader: PluggableBitmapLoader?
    ) : ModelLoader<PluggableBitmapData, Bitmap> {

        /**
         * With no loader set this returns false, so Glide does not route the model here.
         */
        override fun handles(pluggableBitmapData: PluggableBitmapData): Boolean =
            pluggableBitmapLoader?.canLoad(pluggableBitmapData) == true

        override fun buildLoadData(
            pluggableBitmapData: PluggableBitmapData,
            width: Int,
            height: Int,
            options: Options
        ): ModelLoader.LoadData<Bitmap>? {
            val key = GlideUrl(String.format(Locale.ENGLISH, PLUGGABLE_IMAGE_URI_TEMPLATE, pluggableBitmapData.uri))
            return ModelLoader.LoadData(key, BitmapCreator(pluggableBitmapLoader, pluggableBitmapData, width, height))
        }

        companion object {
            private const val PLUGGABLE_IMAGE_URI_TEMPLATE = "%s#pluggable"
        }

    }

    private class BitmapCreator(
        private val pluggableBitmapLoader: PluggableBitmapLoader?,
        private val pluggableBitmapData: PluggableBitmapData,
        private val width: Int,
        private val height: Int
    ) : DataFetcher<Bitmap> {

        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in Bitmap>) {
            // Fails the request at once rather than letting Glide wait for a callback that would
            // never come.
            if (pluggableBitmapLoader == null) {
                callback.onLoadFailed(Exception("Failed to load bitmap: pluggableImageLoader is null"))
                return
            }

            // The listener may run on any thread the loader picks, and Glide is told only once per
            // listener call. A null bitmap is turned into a failure that names the loader's class.
            pluggableBitmapLoader.load(pluggableBitmapData, width, height) { bitmap ->
                if (bitmap != null) {
                    callback.onDataReady(bitmap)
                } else {
                    callback.onLoadFailed(Exception("Failed to load bitmap via ${pluggableBitmapLoader.javaClass}"))
                }
            }
        }

        /**
         * Per-request cleanup and cancel do nothing here; the loader's cancel is reached only
         * through the factory's teardown.
         */
        override fun cleanup() {}

        override fun cancel() {}

        override fun getDataClass(): Class<Bitmap> = Bitmap::class.java

        /**
         * LOCAL is reported to Glide whatever source the loader really reads from.
         */
        override fun getDataSource(): DataSource = DataSource.LOCAL

    }

}
