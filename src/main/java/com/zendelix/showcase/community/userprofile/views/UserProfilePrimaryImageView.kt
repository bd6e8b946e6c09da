package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import com.zendelix.format.DateFormatHelper
import com.zendelix.framework.util.DimensionUtils
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.User

/**
 * The head of a profile: the user's cover picture with their profile picture over its lower
 * middle.
 */
open class UserProfilePrimaryImageView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    val imageCover = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }

    val imageProfile = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }

    init {
        val profileSize = DimensionUtils.dpToPx(context, 96f)
        addView(imageCover, LayoutParams(LayoutParams.MATCH_PARENT, DimensionUtils.dpToPx(context, 180f) + profileSize / 2))
        addView(imageProfile, LayoutParams(profileSize, profileSize, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
    }

    open fun bindUser(oa: OAX, glideRequests: GlideRequests, formatter: DateFormatHelper, user: User?) {
        load(glideRequests, imageCover, user?.primaryImage?.id)
        load(glideRequests, imageProfile, user?.profileImage?.id)
    }

    private fun load(glideRequests: GlideRequests, view: ImageView, imageId: String?) {
        if (imageId.isNullOrEmpty()) {
            glideRequests.clear(view)
            view.setImageDrawable(null)
        } else {
            glideRequests.load(OAImage.builder(imageId).build()).centerCrop().into(view)
        }
    }
}
