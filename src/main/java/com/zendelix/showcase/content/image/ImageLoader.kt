package com.zendelix.showcase.content.image

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.api.sync.ImageStore
import com.zendelix.sdk.objects.ooi.verbose.Image

/**
 * Loads an image: one kept in the app from its file, one of the platform from the server, at the
 * width asked for (null: as it is).
 */
object ImageLoader {
    @JvmStatic
    fun loadImage(context: Context?, glide: RequestManager, width: Int?, height: Int?, image: Image): RequestBuilder<Drawable> {
        val request = ImageStore.localUri(image)?.let { glide.load(Uri.parse(it)) }
            ?: glide.load(OAImage.builder(image).apply { width?.let { maintainAspectWidth(it) } }.build())
        return if (width != null && height != null) request.override(width, height) else request
    }
}
