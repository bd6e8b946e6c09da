/*
 * Builds a fragment whose view is a full-width frame holding one AdMobView, with a fixed vertical
 * margin above and below it. The banner type and position are read from arguments that newInstance
 * stores under private keys. After the view tree is built, the banner is passed to
 * AdMobUtils.showAdMobInFragment, which decides whether it is shown and loaded.
 */
package com.zendelix.showcase.framework

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.zendelix.framework.util.DimensionUtils
import com.zendelix.showcase.framework.views.AdMobView

/**
 * Shows an [AdMobView] in a [Fragment].
 */
class AdMobBannerFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A missing argument, or one that is not a BannerType, falls back to EXTERNAL.
        val bannerType = (arguments?.getSerializable(ARG_BANNER_TYPE) as? AdMobUtils.BannerType ?: AdMobUtils.BannerType.EXTERNAL)
        // Without arguments the position defaults to 0.
        val index = arguments?.getInt(ARG_BANNER_POSITION, 0) ?: 0

        // A fragment without a context returns no view, so no banner is created.
        val context: Context = context ?: return null

        val rootView = FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        val adMobView = AdMobView(context, bannerType, index)

        rootView.addView(
            adMobView, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER,
            ).apply {
                // 30 dp above and below is converted to pixels for the current screen density.
                val verticalMargin = DimensionUtils.dpToPx(context, 30f)
                setMargins(0, verticalMargin, 0, DimensionUtils.dpToPx(context, 30f))
            })

        // If the admob resource flag is false this call returns at once, and the banner keeps the
        // visibility it was constructed with.
        AdMobUtils.showAdMobInFragment(this, adMobView)

        return rootView
    }

    companion object {
        private const val ARG_BANNER_TYPE = "arg_banner_type"
        private const val ARG_BANNER_POSITION = "arg_banner_position"

        /**
         * Creates an [AdMobBannerFragment] for the given banner type and position.
         */
        @JvmStatic
        fun newInstance(bannerType: AdMobUtils.BannerType, position: Int): AdMobBannerFragment {
            // The keys are private, so newInstance is the only way to set them.
            val args = Bundle().apply {
                putSerializable(ARG_BANNER_TYPE, bannerType)
                putInt(ARG_BANNER_POSITION, position)
            }

            return AdMobBannerFragment().apply {
                arguments = args
            }
        }
    }
}
