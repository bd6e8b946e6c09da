package com.zendelix.showcase.framework

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import com.zendelix.showcase.framework.views.AdMobView
import com.zendelix.showcase.support.MembershipGuard

object AdMobUtils {

    /**
     * internalValue identifies a banner type by number; fromInternalValue returns null for numbers
     * with no matching type.
     */
    enum class BannerType(val internalValue: Int) {
        EXTERNAL(1),
        EXTERNAL_SMALL(2),
        ZENDELIX_INTERNAL(3),
        DISCOVER(4);

        companion object {
            fun fromInternalValue(internalValue: Int): BannerType? {
                for (value in values()) {
                    if (value.internalValue == internalValue) {
                        return value
                    }
                }
                return null
            }
        }
    }

    /**
     * Convenience method: Shows the given [AdMobView] if the user is not a member.
     * Uses [MembershipGuard.whenProUserPresent] to request more information.
     */
    @JvmStatic
    fun showAdMobInFragment(fragment: BaseFragment, adMobView: AdMobView?) {
        // Only an explicit false stops here; a null context or resources still reaches the
        // membership check.
        if (fragment.context?.resources?.getBoolean(R.bool.firebase__admob__enabled) == false) return

        MembershipGuard.whenProUserPresent(fragment) { hasPro ->
            showAdMobView(fragment.context, hasPro, adMobView)
        }
    }

    /**
     * Convenience method: Shows the given [AdMobView] if the user is not a member.
     * Uses [MembershipGuard.whenProUserPresent] to request more information.
     */
    @JvmStatic
    fun showAdMobInDialog(fragment: BaseDialogFragment, adMobView: AdMobView?) {
        if (fragment.context?.resources?.getBoolean(R.bool.firebase__admob__enabled) == false) return

        MembershipGuard.whenProUserPresent(fragment) { hasPro ->
            showAdMobView(fragment.context, hasPro, adMobView)
        }
    }

    /**
     * Shows the given [AdMobView] if the user is not a member.
     */
    @JvmStatic
    fun showAdMobView(context: Context?, hasPro: Boolean?, adMobView: AdMobView?) {
        if (context?.resources?.getBoolean(R.bool.firebase__admob__enabled) == false) return

        showAdMobViews(context, hasPro, CollectionUtils.wrap(adMobView))
    }

    /**
     * Shows the [AdMobView]s for the given [BaseFragment] and [OoiDetailed] if the user is not a member.
     */
    @JvmStatic
    fun showAdMobViewsForOoi(fragment: BaseFragment, ooi: OoiDetailed?, adMobViews: List<AdMobView?>) {
        if (fragment.context?.resources?.getBoolean(R.bool.firebase__admob__enabled) == false) return

        MembershipGuard.whenProUserPresent(fragment) { hasPro ->
            applyAdMobVisibility(fragment.context, hasPro, ooi, adMobViews)
        }
    }

    /**
     * Shows the given [AdMobView]s if the user is not a member.
     */
    @JvmStatic
    fun showAdMobViews(context: Context?, hasPro: Boolean?, adMobViews: List<AdMobView?>) {
        applyAdMobVisibility(context, hasPro, null, adMobViews)
    }

    /**
     * Shows and loads the given [AdMobView]s, or hides them if ads are disabled or the user has pro.
     */
    @JvmStatic
    fun applyAdMobVisibility(context: Context?, hasPro: Boolean?, ooi: OoiDetailed?, adMobViews: List<AdMobView?>) {
        // Repeated here since this is public and also called directly, not only from the guarded
        // helpers.
        if (context?.resources?.getBoolean(R.bool.firebase__admob__enabled) == false) return

        val appSettings = OAApplication.getAppSettings(context)
        // Missing settings count as ads enabled.
        val hideAds = appSettings?.isAdsDisabled() == true

        for (view in adMobViews) {
            // Only an explicit true hides ads; a null hasPro still shows them.
            if (!hideAds && hasPro != true) {
                view?.visibility = View.VISIBLE
                view?.setOoi(ooi)
                view?.loadAd()
            } else {
                // Adjust visibility and layout params to remove whitespace
                view?.visibility = View.GONE

                // GONE is set through the safe call first; a null entry is then skipped before its
                // layout params are touched.
                view ?: continue
                (view.layoutParams ?: ViewGroup.LayoutParams(0, 0)).apply {
                    width = 0
                    height = 0

                    view.layoutParams = this
                }
            }
        }
    }
}
