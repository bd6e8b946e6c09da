/*
 * Adds two camera floating action buttons on top of the image view inherited from
 * UserProfilePrimaryImageView: one at the top end for the primary image and one straddling the
 * bottom edge of the profile image. Both are created in init but stay invisible until bindUser
 * runs, so they appear only once a user has been bound. One click listener serves both buttons,
 * and the tag set in setListeners, one of the two companion constants, tells that listener which
 * image to change.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zendelix.alpenverein.R
import com.zendelix.format.DateFormatHelper
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.community.userprofile.ProfileListener
import com.zendelix.showcase.community.userprofile.ProfileView
import kotlin.math.roundToInt

/**
 * Customized version of [UserProfilePrimaryImageView] that also
 * contains the FABs for editing images.
 */
class UserProfileEditPrimaryImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet) :
        UserProfilePrimaryImageView(context, attrs), ProfileView {

    /**
     * Camera button centred at the bottom, placed over the profile image.
     */
    private val profileFab: FloatingActionButton

    /**
     * Camera button in the top end corner, for the primary image.
     */
    private val primaryFab: FloatingActionButton

    init {
        val margin = context.resources.getDimensionPixelSize(R.dimen.fab_margin)

        profileFab = FloatingActionButton(context)
        profileFab.setImageResource(R.drawable.ic_camera)
        profileFab.backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(context, com.zendelix.navigation.R.color.oa_white))
        val profileFabParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.CENTER)
        // The bottom margin is half the profile image's height taken from its layout params, which
        // must be FrameLayout.LayoutParams or the cast throws; a 120px image gives a 60px margin.
        profileFabParams.setMargins(
                margin,
                margin,
                margin,
                ((imageProfile.layoutParams as FrameLayout.LayoutParams).height.toFloat() / 2F).roundToInt())
        addView(profileFab, profileFabParams)
        // INVISIBLE rather than GONE keeps the button measured and laid out, so the layout
        // listener below sees a real height.
        profileFab.visibility = View.INVISIBLE
        // After the first layout pass the listener removes itself, so the shift happens only once,
        // and then moves the button down by half its own height; a 56px button moves 28px.
        profileFab.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                profileFab.viewTreeObserver.removeOnGlobalLayoutListener(this)
                profileFab.translationY = profileFab.height.toFloat() / 2F
            }
        })

        primaryFab = FloatingActionButton(context)
        primaryFab.setPadding(margin, margin, margin, margin)
        primaryFab.setImageResource(R.drawable.ic_camera)
        primaryFab.backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(context, com.zendelix.navigation.R.color.oa_white))
        val primaryFabParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.END)
        primaryFabParams.setMargins(margin, margin, margin, margin)
        addView(primaryFab, primaryFabParams)
        // Stays hidden until bindUser makes both buttons visible.
        primaryFab.visibility = View.INVISIBLE
    }

    /**
     * Both buttons share the listener, which can tell them apart by comparing View.tag with
     * CHANGE_PRIMARY_IMAGE or CHANGE_PROFILE_IMAGE.
     */
    fun setListeners(listener: View.OnClickListener) {
        primaryFab.setOnClickListener(listener)
        primaryFab.tag = CHANGE_PRIMARY_IMAGE
        profileFab.setOnClickListener(listener)
        profileFab.tag = CHANGE_PROFILE_IMAGE
    }

    /**
     * Shows both buttons after the superclass has bound the images, and does so on every bind.
     */
    override fun bindUser(oa: OAX, glideRequests: GlideRequests, formatter: DateFormatHelper, user: User?) {
        super.bindUser(oa, glideRequests, formatter, user)
        profileFab.visibility = View.VISIBLE
        primaryFab.visibility = View.VISIBLE
    }

    override fun setProfileListener(listener: ProfileListener) {
        // listener is not used by this view
    }

    companion object {

        /**
         * Distinct tag values, so that the shared click listener can tell the two buttons apart.
         */
        const val CHANGE_PRIMARY_IMAGE = 871

        const val CHANGE_PROFILE_IMAGE = 872

    }

}
