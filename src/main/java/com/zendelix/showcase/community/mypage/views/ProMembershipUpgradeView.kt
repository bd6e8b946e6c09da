/*
 * Shows a banner that advertises the pro or pro plus membership and reports its impressions and
 * clicks to analytics. The view inflates its layout once and stays hidden until bindUserWithSync
 * decides which offer to show, if any, from connectivity, a boolean resource and the user's
 * membership. Impression and click tracking both choose an analytics type from the exact class of
 * the listener passed to setMyPageListener, so that listener must be set before binding for the
 * impression to be tracked. A click is tracked first and then passed to the listener as the pro
 * landing action.
 */
package com.zendelix.showcase.community.mypage.views

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.alpenverein.R
import com.zendelix.format.DateFormatHelper
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.AnalyticsTracker
import com.zendelix.showcase.features.FeatureToggles
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.community.mypage.MyPageActionListener
import com.zendelix.showcase.community.mypage.MyPageSection
import com.zendelix.showcase.framework.icons.MembershipHelper
import com.zendelix.showcase.map.layers.MapLayerModule
import com.zendelix.showcase.modules.MyPageModule

class ProMembershipUpgradeView @JvmOverloads constructor(context: Context, attrs: AttributeSet?) :
        ConstraintLayout(context, attrs), MyPageSection {

    /**
     * Receives the landing action on click, and its runtime class also selects the analytics type;
     * while it is null nothing is tracked or dispatched.
     */
    private var listener: MyPageActionListener? = null

    private var advantageView: TextView? = null

    private var upgradeButton: TextView? = null

    private var proImage: ImageView? = null

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        inflate(context, R.layout.view_my_page_pro_membership_upgrade, this)
        proImage = this.findViewById(R.id.pro_image)
        // SRC_ATOP with white recolours every opaque pixel of whichever drawable is set later, so
        // both pro icons show as white shapes on the background.
        proImage?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        advantageView = this.findViewById(R.id.advantage_view)
        upgradeButton = this.findViewById(R.id.button_upgrade)

        setBackgroundResource(R.drawable.pro_visual)

        // Starts hidden so that nothing appears before the first bind decides.
        visibility = View.GONE

        // isForceDarkAllowed exists from API 29 on; turning it off keeps the system's forced dark
        // mode from changing the banner's colours and background.
        if (Build.VERSION.SDK_INT >= 29) {
            isForceDarkAllowed = false
        }
    }

    override fun bindUserWithSync(
            oa: OAX,
            glideRequests: GlideRequests,
            formatter: DateFormatHelper,
            user: User?,
            syncStatus: SyncStatus
    ) {
        val isConnected = FeatureToggles.isOnline(context)

        val isDmsEnabled = resources.getBoolean(com.zendelix.navigation.R.bool.dms__enabled)

        // The banner is offered only when the device is online and the dms__enabled flag is false;
        // any other case hides it, for example offline with the flag off.
        if (isConnected && !isDmsEnabled) {
            // Attached again on each bind that passes the gate, replacing the earlier handler; a
            // later bind that hides the view does not remove it.
            setOnClickListener { onUpgradeClick(this, it) }

            // A null user or null membership makes the let yield null, which is not true, so such
            // users count as having no active membership.
            val hasMembership = user?.membership?.let { MembershipHelper.hasActiveMembership(it) } == true
            if (hasMembership) {
                visibility = View.GONE
            } else if (user?.membership?.isProUser() == true) {
                proImage?.setImageDrawable(context.getDrawable(R.drawable.ic_proplus200))
                advantageView?.setText(com.zendelix.navigation.R.string.pro_plus_advantage_message)
                visibility = View.VISIBLE
                upgradeButton?.setText(com.zendelix.navigation.R.string.button_label_moreinfo)

                // With a null listener, javaClass is null and matches neither branch, and a
                // subclass of either module matches nothing because the check compares classes for
                // equality.
                listener?.javaClass.let {
                    if (it == MapLayerModule::class.java) {
                        AnalyticsTracker.trackProBannerImpression(AnalyticsTracker.ImpressionType.MAP_LAYER_BANNER)
                    } else if (it == MyPageModule::class.java) {
                        AnalyticsTracker.trackProBannerImpression(AnalyticsTracker.ImpressionType.MY_PAGE)
                    }
                }
            } else {
                // Every other user who reaches this branch sees the plain pro offer, including a
                // null user or one with no membership.
                proImage?.setImageDrawable(context.getDrawable(R.drawable.ic_pro200))
                advantageView?.setText(com.zendelix.navigation.R.string.teaser_pro_title)
                visibility = View.VISIBLE
                upgradeButton?.setText(com.zendelix.navigation.R.string.button_label_moreinfo)

                listener?.javaClass.let {
                    if (it == MapLayerModule::class.java) {
                        AnalyticsTracker.trackProBannerImpression(AnalyticsTracker.ImpressionType.MAP_LAYER_BANNER)
                    } else if (it == MyPageModule::class.java) {
                        AnalyticsTracker.trackProBannerImpression(AnalyticsTracker.ImpressionType.MY_PAGE)
                    }
                }
            }
        } else {
            visibility = View.GONE
        }
    }

    /**
     * Runs on each tap of the banner; a null listener skips both the tracking and the action.
     */
    private fun onUpgradeClick(upgradeView: ProMembershipUpgradeView, view: View) {
        // Tracks the click with the same type whose impression bindUserWithSync tracked for this
        // listener class.
        listener?.javaClass.let {
            if (it == MapLayerModule::class.java) {
                AnalyticsTracker.trackProBannerClick(AnalyticsTracker.ImpressionType.MAP_LAYER_BANNER)
            } else if (it == MyPageModule::class.java) {
                AnalyticsTracker.trackProBannerClick(AnalyticsTracker.ImpressionType.MY_PAGE)
            }
        }
        listener?.onAction(MyPageAction.OPEN_PRO_LANDING)
    }

    /**
     * Only stores the listener without rebinding, so a listener set after a bind affects later
     * binds and clicks only.
     */
    override fun setMyPageListener(listener: MyPageActionListener?) {
        this.listener = listener
    }

}
