/*
 * Builds and shows a list of a facility's responsible persons. The view starts hidden, and bind
 * fills it only for a Facility detail whose responsible list is non-empty. Each bind clears the
 * old children, then adds a bold title, up to five tappable rows (round avatar plus name), an
 * ellipsis row when more persons exist, and an optional claim button. Row and ellipsis taps both
 * report OPEN_RESPONSIBLES to the listener. getSharedElements reads the rows again later and
 * depends on bind having put each row's image view at child index 0.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import com.bumptech.glide.Priority
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.target.Target.SIZE_ORIGINAL
import com.zendelix.alpenverein.R
import com.zendelix.format.DateFormatHelper
import com.zendelix.framework.util.DimensionUtils
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.verbose.VerboseAction
import com.zendelix.showcase.content.verbose.VerboseActionListener
import com.zendelix.showcase.framework.TextViewHelper
import com.zendelix.showcase.framework.animation.TransitionNames
import com.zendelix.showcase.framework.icons.BitmapUtils
import com.zendelix.showcase.framework.views.StandardButton
import kotlin.math.min

class FacilityResponsiblesView(
        context: Context,
        attrs: AttributeSet?
) : LinearLayout(context, attrs), DetailsModule, TransitionNames.SharedElementsHost {

    /**
     * Read at click time, so taps before setListener is called do nothing.
     */
    private var listener: VerboseActionListener? = null

    init {
        initView()
    }

    private fun initView() {
        orientation = VERTICAL

        // Stay hidden until content is bound
        if (!isInEditMode) {
            // In the layout editor preview the view stays visible, so the empty layout can still
            // be seen there.
            visibility = View.GONE
        }
    }

    override fun setListener(listener: VerboseActionListener) {
        this.listener = listener
    }

    /**
     * Each early return below leaves the current children and visibility untouched, so content
     * from an earlier successful bind stays on screen.
     */
    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: DateFormatHelper, detailed: OoiDetailed) {
        if (detailed.type != OoiType.FACILITY) {
            return
        }
        // The cast guard backs up the type check, so only a real Facility instance gets past this
        // point.
        val facility = detailed as? Facility ?: return
        val responsiblePersons = facility.responsiblePersons
        if (responsiblePersons.isNullOrEmpty()) {
            return
        }

        // Clearing first keeps a repeated bind from stacking a second title and another set of
        // rows.
        removeAllViews()
        visibility = View.VISIBLE

        // === layout specific attributes/styles

        val padding = DimensionUtils.dpToPx(context, 16f)

        // One pixel size is used for both the image view's bounds and the width requested from the
        // image builder.
        val imageSizeRes = context.resources.getDimensionPixelSize(R.dimen.user_image_preview_size)

        //The resource used as background of the clickable views
        val value = TypedValue()
        // resolveRefs is true, so resourceId points at the theme's selectable background drawable,
        // which is reused for rows and the ellipsis row.
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, value, true)
        val resourceId = value.resourceId

        val layoutHeight = DimensionUtils.dpToPx(context, 60f)

        // === layout specs

        val layoutSpecs = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, layoutHeight)
        // This one params object is passed to every row's image view.
        val imageSpecs = LinearLayout.LayoutParams(imageSizeRes, imageSizeRes).apply {
            gravity = Gravity.CENTER_VERTICAL
        }
        val nameSpecs = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            marginStart = padding
            gravity = Gravity.CENTER_VERTICAL
        }

        // === a title view to describe the following rows

        TextView(context).also { titleView ->
            titleView.setText(com.zendelix.navigation.R.string.responsiblePersons)
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            titleView.setTypeface(null, Typeface.BOLD)
            titleView.setPadding(padding, padding, padding, padding)
            titleView.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            addView(titleView)
        }

        // === one row per responsible person, at most five

        var maxIndex = 5
        // With 3 persons this gives 3 rows and no ellipsis; with 8 persons it gives 5 rows, and
        // the ellipsis row below covers the other 3.
        maxIndex = min(maxIndex, facility.responsiblePersons.size)
        if (maxIndex > 0) {
            for (rowIndex in 0 until maxIndex) {
                val responsiblePerson = facility.responsiblePersons[rowIndex]

                LinearLayout(context).also { row ->
                    row.orientation = LinearLayout.HORIZONTAL
                    row.setPadding(padding, 0, padding, 0)
                    // Focusable lets keyboard or D-pad users reach the row and see the selectable
                    // background's focus state.
                    row.isFocusable = true
                    row.setBackgroundResource(resourceId)
                    row.setOnClickListener {
                        listener?.onAction(VerboseAction.OPEN_RESPONSIBLES)
                    }

                    val imageView = ImageView(context)
                    imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                    row.addView(imageView, imageSpecs)

                    TextView(context).also {
                        it.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                        row.addView(it, nameSpecs)
                    }

                    addView(row, layoutSpecs)

                    // === bind content

                    // Name
                    responsiblePerson.title.also {
                        // Index 1 is the TextView added after the image view above.
                        val nameView = row.getChildAt(1) as TextView
                        TextViewHelper.setText(nameView, it)
                    }

                    // Image
                    responsiblePerson.primaryImage.also {
                        // Index 0 is the image view, the same child getSharedElements pairs with
                        // this transition name.
                        val shared = row.getChildAt(0)
                        // Transition name used for shared element transitions
                        ViewCompat.setTransitionName(shared,
                                TransitionNames.transitionName(null, it?.id ?: "user_default"))
                        if (it != null) {
                            // Low-priority load at original size, showing the default avatar while
                            // loading and on failure, then cross-faded and cropped to a circle.
                            glideRequests
                                    .load(OAImage.builder(it.id)
                                            .maintainAspectWidth(imageSizeRes).build())
                                    .priority(Priority.LOW)
                                    .override(SIZE_ORIGINAL, SIZE_ORIGINAL)
                                    .placeholder(R.drawable.user_profile_image_default)
                                    .error(R.drawable.user_profile_image_default)
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .circleCrop()
                                    .into(imageView)
                        } else {
                            // Without an image no load is started, and the default avatar is set
                            // directly.
                            imageView.setImageResource(R.drawable.user_profile_image_default)
                        }
                    }
                }

                // Separator
                addView(DividerView(context, false, false))
            }
        }

        // === button for more responsible persons than the rows show

        if (maxIndex < facility.responsiblePersons.size) {
            TextView(context).also {
                it.gravity = Gravity.CENTER
                it.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                // A single ellipsis character marks the hidden persons; tapping it opens the same
                // full list as a row does.
                it.text = "\u2026"
                it.setBackgroundResource(resourceId)
                it.setOnClickListener { _ ->
                    listener?.onAction(VerboseAction.OPEN_RESPONSIBLES)
                }
                addView(it, layoutSpecs)
            }

            // === separator
            addView(DividerView(context, false, false))
        }

        // === responsible claim button

        if (VerboseAction.CLAIM_RESPONSIBILITY.isAvailable(context, facility)) {
            // The theme wrapper gives the button the group button style without any XML.
            StandardButton(ContextThemeWrapper(context, R.style.AppTheme_Base_GroupBButton)).also {
                it.setText(com.zendelix.navigation.R.string.facility_claimButton)
                it.setOnClickListener { _ ->
                    listener?.onAction(VerboseAction.CLAIM_RESPONSIBILITY)
                }
                // This shadows the row params with a wrap-content height, and the top margin is
                // twice the padding to set the button apart.
                val layoutSpecs = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                layoutSpecs.setMargins(padding, padding * 2, padding, padding)
                addView(it, layoutSpecs)
            }
        }
    }

    /**
     * The extras are ignored. Any child that is a non-empty ViewGroup and whose first child
     * carries a transition name yields one pair.
     */
    override fun getSharedElements(vararg extras: Any?): List<Pair<View, String>> {
        val shares = mutableListOf<Pair<View, String>>()

        // Return the current image views for the transitions
        BitmapUtils.getChildViews(this).forEach { v ->
            (v as? ViewGroup)?.takeIf { it.childCount != 0 }?.let {
                // A child without a transition name is skipped, so only views bind has named end
                // up in the result.
                val imageView = it.getChildAt(0)
                ViewCompat.getTransitionName(it.getChildAt(0))?.let { id ->
                    shares += Pair(imageView, id)
                }
            }
        }
        return shares
    }

    companion object

}
