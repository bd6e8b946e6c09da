/*
 * Shows an optional upgrade panel that is built in code on demand and otherwise collapses to zero
 * size. showContent decides from the FeatureToggles instance created at construction and the
 * forceHide flag whether to build the panel, logging an impression each time, or to remove every
 * child. onMeasure then reports 0x0 whenever no child is present. A click on the panel's button is
 * forwarded to the listener registered through setListener.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zendelix.alpenverein.R
import com.zendelix.framework.util.DimensionUtils
import com.zendelix.showcase.AnalyticsTracker
import com.zendelix.showcase.features.FeatureToggles

open class ProUpgradeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private var subscriptionState: FeatureToggles? = null
    private var listener: UpgradeListener? = null

    init {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        subscriptionState = FeatureToggles(context)
        // On API 29 and later, opting out of forced dark keeps the system from automatically
        // darkening this view, so the white text, background drawable and fixed button colors are
        // drawn as set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isForceDarkAllowed = false
        }
    }

    /**
     * Builds the content if the subscription state allows it, otherwise removes all content
     * @param forceHide Set to true if the content shall be hidden
     */
    fun showContent(forceHide: Boolean) {
        // The panel is built only when isSubscribed is exactly true and forceHide is false; a null
        // state, a non-true value or forceHide removes all children, after which onMeasure
        // collapses the view.
        if (subscriptionState?.isSubscribed == true && !forceHide) {
            AnalyticsTracker.trackProBannerImpression(AnalyticsTracker.ImpressionType.SNIPPET_LIST)
            buildUpgradePanel()
        } else {
            removeAllViews()
        }
    }

    private fun buildUpgradePanel() {
        val bottomMarginPx = resources.getDimension(R.dimen.activity_vertical_margin).toInt()
        val paddingHorPx = resources.getDimension(R.dimen.activity_vertical_margin).toInt()
        val paddingTopPx = DimensionUtils.dpToPx(context, 16f)
        val paddingBottomPx = DimensionUtils.dpToPx(context, 14f)

        val width = ViewGroup.LayoutParams.MATCH_PARENT
        val height = DimensionUtils.dpToPx(context, 130f)
        val layoutParams =
            LinearLayout.LayoutParams(width, height).apply {
                setMargins(0, bottomMarginPx, 0, bottomMarginPx)
            }

        val container = LinearLayout(context).apply {
            background = context.getDrawable(R.drawable.pro_visual)
            gravity = Gravity.CENTER_HORIZONTAL
            orientation = LinearLayout.VERTICAL
            setPaddingRelative(paddingHorPx, paddingTopPx, paddingHorPx, paddingBottomPx)
        }

        container.addView(
            TextView(context).apply {
                text = context.getString(com.zendelix.navigation.R.string.landingpage_pro_selectSubscription)
                setTextColor(ContextCompat.getColor(context, com.zendelix.navigation.R.color.oa_white))
                compoundDrawablePadding = DimensionUtils.dpToPx(context, 5f)
                gravity = Gravity.CENTER_VERTICAL
                // getDrawable may return null; the null-safe call then skips tinting and the null
                // is passed on, leaving the text without a start icon. SRC_ATOP tints the icon's
                // opaque pixels white to match the text color.
                with(context.getDrawable(R.drawable.ic_pro)) {
                    this?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
                    setCompoundDrawablesWithIntrinsicBounds(this, null, null, null)
                }
                setPaddingRelative(0, 0, 0, DimensionUtils.dpToPx(context, 20f))
            },
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT)

        container.addView(
            StandardButton(context).apply {
                text = context.getString(com.zendelix.navigation.R.string.button_label_moreinfo)
                setBackgroundColor(ContextCompat.getColor(context, R.color.oa_community_pro_button))
                setTextColor(ContextCompat.getColor(context, com.zendelix.navigation.R.color.oa_black))
                setPadding(0, 0, 0, 0)
                // Clicks are routed through onUpgradeButtonClick, so a click does nothing until
                // setListener has been called.
                setOnClickListener(this@ProUpgradeView::onUpgradeButtonClick)
            },
            LinearLayout.LayoutParams.MATCH_PARENT,
            DimensionUtils.dpToPx(context, 40f)
        )

        addView(container, layoutParams)
    }

    private fun onUpgradeButtonClick(view: View) {
        listener?.onUpgrade()
    }

    // Takes no space while there is no content
    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Only childCount decides: after removeAllViews in showContent it is 0, so the parent's
        // measure specs are ignored and the view reports 0x0; once the panel is added, FrameLayout
        // measures normally.
        if (childCount > 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        } else {
            setMeasuredDimension(0, 0)
        }
    }

    /**
     * Replaces any previously set listener; only the latest one receives onUpgrade.
     */
    fun setListener(listener: UpgradeListener) {
        this.listener = listener
    }

    interface UpgradeListener {
        fun onUpgrade()
    }
}
