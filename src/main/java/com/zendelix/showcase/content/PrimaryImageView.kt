package com.zendelix.showcase.content

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.zendelix.framework.util.DimensionUtils
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage

/**
 * The primary image of a content, loaded by the content's id from the image server.
 */
class PrimaryImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {

    init {
        scaleType = ScaleType.CENTER_CROP
        adjustViewBounds = true
        minimumHeight = DimensionUtils.dpToPx(context, 120f)
    }

    /**
     * Loads the image of the id; the title, placeholder and size are optional and used when given.
     */
    fun bind(glideRequests: GlideRequests, title: String?, id: String, placeholder: Int?, width: Int?, height: Int?) {
        contentDescription = title
        var request = glideRequests.load(OAImage.builder(id).build())
        placeholder?.let { request = request.placeholder(it) }
        if (width != null && height != null) request = request.override(width, height)
        request.into(this)
    }
}
