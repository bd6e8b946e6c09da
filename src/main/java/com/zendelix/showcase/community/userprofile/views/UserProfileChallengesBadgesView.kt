/*
 * Shows up to five circular badge images for a user's achievements in a wrapping, centred row, and
 * routes a tap to whichever listeners are set. Both binding entry points go to loadBadges, which
 * rebuilds the children from scratch each time it shows badges. The section is visible only when
 * the user has achievements and the challenges__enabled resource is true. A tap anywhere on the
 * view sends the completed challenges action to both the my page listener and the profile
 * listener, and either of them may be null.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Priority
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout
import com.google.android.flexbox.JustifyContent
import com.zendelix.format.DateFormatHelper
import com.zendelix.framework.util.DimensionUtils
import com.zendelix.navigation.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.community.mypage.MyPageActionListener
import com.zendelix.showcase.community.mypage.MyPageSection
import com.zendelix.showcase.community.userprofile.MyPageListenable
import com.zendelix.showcase.community.userprofile.ProfileAction
import com.zendelix.showcase.community.userprofile.ProfileListener
import com.zendelix.showcase.community.userprofile.ProfileView

/**
 * View showing badges earned for completing challenges
 */
class UserProfileChallengesBadgesView @JvmOverloads constructor(context: Context, attrs: AttributeSet) :
    FlexboxLayout(context, attrs), MyPageSection, ProfileView, MyPageListenable {

    /**
     * Badges wrap onto new rows when they run past the width, each row is centred, and items line
     * up on their baselines.
     */
    init {
        flexWrap = FlexWrap.WRAP
        flexDirection = FlexDirection.ROW
        justifyContent = JustifyContent.CENTER
        alignItems = AlignItems.BASELINE
    }

    override fun bindUser(oa: OAX, glideRequests: GlideRequests, formatter: DateFormatHelper, user: User?) {
        loadBadges(glideRequests, user)
    }

    override fun setProfileListener(listener: ProfileListener) {
        profileListener = listener
    }

    /**
     * The sync status, oa and formatter arguments are ignored; the badges are built exactly as in
     * bindUser.
     */
    override fun bindUserWithSync(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: DateFormatHelper,
        user: User?,
        syncStatus: SyncStatus
    ) {
        loadBadges(glideRequests, user)
    }

    override fun setMyPageListener(listener: MyPageActionListener?) {
        myPageListener = listener
    }

    private var myPageListener: MyPageActionListener? = null

    private var profileListener: ProfileListener? = null

    /**
     * A null user, null or empty achievements, or the flag being off hides the view without
     * clearing children from an earlier bind.
     */
    private fun loadBadges(glideRequests: GlideRequests, user: User?) {
        val hasAchievements = user?.achievements?.isNotEmpty() == true
        val challengesEnabled = resources.getBoolean(R.bool.challenges__enabled)
        if (hasAchievements && challengesEnabled) {
            // Clears badges from an earlier bind so that repeated binds do not stack image views.
            removeAllViews()
            visibility = View.VISIBLE
            // The non-null assertion holds because hasAchievements is true only for a non-null
            // user. Reversing the AchievementComparator order puts its last elements first, and
            // take(5) keeps those five, while three achievements would all be kept. Only the first
            // image of each achievement is used.
            val imagesToBeShown = user!!.achievements
                    .sortedWith(AchievementComparator()).reversed().take(5).map { it.achievement.images[0] }
            imagesToBeShown.forEach { imageDto ->
                if (imageDto?.id != null) {
                    val imageView = ImageView(context)
                    // Each badge is a 36dp square with a 12dp right margin, so it takes 48dp of
                    // row width before wrapping.
                    imageView.layoutParams = FlexboxLayout.LayoutParams(
                            DimensionUtils.dpToPx(imageView.context, 36F),
                            DimensionUtils.dpToPx(imageView.context, 36F)).apply {
                        rightMargin = DimensionUtils.dpToPx(imageView.context, 12F)
                    }
                    addView(imageView)
                    val imageLoad = OAImage.builder(imageDto.id).build()
                    // Loads at low Glide priority, shows the default badge while loading and on
                    // failure, and crops the image to a circle.
                    glideRequests.load(imageLoad)
                            .priority(Priority.LOW)
                            .placeholder(com.zendelix.alpenverein.R.drawable.ic_badge_default)
                            .error(com.zendelix.alpenverein.R.drawable.ic_badge_default)
                            .circleCrop()
                            .into(imageView)
                }
            }
        } else {
            visibility = View.GONE
        }

        // Set in both branches, so the handler exists even while hidden; each bind replaces the
        // previous one.
        setOnClickListener { onChallengesClick(this, it) }
    }

    private fun onChallengesClick(challengesView: UserProfileChallengesBadgesView, clickedView: View) {
        myPageListener?.onAction(MyPageAction.OPEN_COMPLETED_CHALLENGES)
        profileListener?.onAction(ProfileAction.OPEN_COMPLETED_CHALLENGES)
    }

}
