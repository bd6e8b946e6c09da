package com.zendelix.showcase.content.audioguide.player

import android.content.Context
import com.google.android.exoplayer2.MediaItem
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * The audio of an audio guide's pictures as the player's media items.
 */
object PlayerMediaUtils {

    /** The guide's pictures that carry audio, in their order; null when none does. */
    fun extractImages(ooi: OoiDetailed): List<Image>? =
        ooi.images.filter { !it.audioInfo?.url.isNullOrEmpty() }.takeIf { it.isNotEmpty() }

    /**
     * One media item per picture's audio, with the picture's id as its media id; a relative URL is
     * a file of the platform's server. The callback gets them in the pictures' order.
     */
    fun createMediaItems(images: List<Image>, context: Context, callback: (List<MediaItem>) -> Unit) {
        val server = OAX(context).configuration.apiServer.value.toHttpUrl()
        callback(images.mapNotNull { image ->
            image.audioInfo?.url?.takeIf { it.isNotEmpty() }?.let { server.resolve(it) }
                ?.let { MediaItem.Builder().setUri(it.toString()).setMediaId(image.id).build() }
        })
    }
}
