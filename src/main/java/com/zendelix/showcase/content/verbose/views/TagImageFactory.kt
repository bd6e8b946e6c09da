package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.widget.ImageView
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.Tag

/**
 * Images of tags, such as the seals of a content.
 */
object TagImageFactory {

    /** The tag's icon loaded into a new view, or null for a tag without an icon. */
    @JvmStatic
    fun createImageView(context: Context, tag: Tag): ImageView? {
        val url = tag.iconUrl?.takeIf { it.isNotBlank() } ?: return null
        return ImageView(context).apply {
            contentDescription = tag.title
            scaleType = ImageView.ScaleType.FIT_CENTER
            OAGlide.with(context).load(url).into(this)
        }
    }
}
