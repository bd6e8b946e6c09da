/*
 * Snippet view for image, guide and basket content that shares one image card layout. bind resets
 * the overlay, type icon, chip and title on every reuse and then binds the category. The handle
 * overrides then adjust that clean state per snippet type. withTitle and withCopyright decide
 * whether the title stays visible and whether the category line is replaced by a photo credit. All
 * child views are nullable because layout variants may leave them out, and each step skips the
 * views that are missing.
 */
package com.zendelix.showcase.content.snippet.views

import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.zendelix.alpenverein.R
import com.zendelix.text.TextBuilder
import com.zendelix.format.DateFormatHelper
import com.zendelix.framework.util.DimensionUtils
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.snippet.GuideSnippet
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.framework.ColorUtils
import com.zendelix.showcase.framework.TextViewHelper
import com.zendelix.showcase.framework.views.ChipView

/**
 * Snippet view for media content such as images, guides and baskets.
 */
class MediaSnippetView @JvmOverloads constructor(
    contentView: ConstraintLayout,
    private val withTitle: Boolean = true,
    private val withCopyright: Boolean = false
) : BaseSnippetView(contentView) {

    /**
     * The [ConstraintLayout] that wraps the basic views (like title, image) of this view.
     */
    val contentLayout: ConstraintLayout = contentView

    /**
     * findViewById returns null when the layout lacks the id, so every use below is null-guarded.
     */
    private val imageView: ImageView? = contentView.findViewById<ImageView>(R.id.image)
    private val overlayView: ImageView? = contentView.findViewById<ImageView>(R.id.image_overlay)
    private val categoryView: TextView? = contentView.findViewById<TextView>(R.id.text_category)
    private val separatorView: TextView? = contentView.findViewById<TextView>(R.id.text_separator)
    private val regionView: TextView? = contentView.findViewById<TextView>(R.id.text_region)
    private val chipView: ChipView? = contentView.findViewById<ChipView>(R.id.snippet_chip_view)
    private val typeIconView: ImageView? = contentView.findViewById<ImageView>(R.id.image_type_icon)

    /**
     * The reset must happen on every bind, because the handle overrides below only turn views on
     * and never hide them again.
     */
    override fun bind(oax: OAX, glideRequests: GlideRequests, formatter: DateFormatHelper, snippet: OoiSnippet) {
        super.bind(oax, glideRequests, formatter, snippet, false)

        bindTexts(categoryView, separatorView, regionView, snippet)

        // Gray is the default background; handle(BasketSnippet) replaces it with the basket's own
        // color.
        imageView?.setBackgroundColor(ContextCompat.getColor(oax.context, R.color.oa_gray_background))
        overlayView?.visibility = View.GONE
        typeIconView?.visibility = View.GONE
        // handle(GuideSnippet) may show the chip in place of the title, so both are reset too.
        chipView?.visibility = View.GONE
        titleView.visibility = View.VISIBLE

        bindCategory(snippet)
    }

    override fun handle(imageSnippet: ImageSnippet?) {
        // play icon for videos and valid audio
        overlayView?.let {
            // Only a video with a YouTube id or valid audio gets the play overlay; otherwise the
            // GONE state from bind remains.
            if (imageSnippet?.videoInfo?.youtubeId != null || imageSnippet?.audioInfo?.isValid == true) {
                it.setImageResource(R.drawable.ic_play_circle_outline_white_48dp)
                it.visibility = View.VISIBLE
            }
        }

        imageSnippet?.meta?.let { imageMeta ->
            val photoCreditComponents = listOfNotNull(imageMeta.author?.name, imageMeta.license?.short, imageMeta.source?.name)
            // The credit joins only the non-null parts with ", "; for example, author "X" with
            // source "Y" and no license gives "X, Y". It then replaces the category text written
            // by bindTexts.
            if (photoCreditComponents.isNotEmpty() && withCopyright) {
                val photoCredit = TextUtils.join(", ", photoCreditComponents)
                val photoCreditLabel = TextBuilder.Factory.create(mContext, R.string.photo_credit)
                    .append(photoCredit)
                    .build()
                TextViewHelper.setText(categoryView, photoCreditLabel)
            }
        }

        categoryView?.let {
            // The category line stays visible if it shows either a credit or serves as a companion
            // to the title.
            if (!withCopyright && !withTitle) {
                it.visibility = View.GONE
            }
        }
        // When withTitle is true, the visibility set in bind (or GONE from the guide chip) is kept
        // rather than forced back to visible.
        titleView.visibility = if (withTitle) titleView.visibility else View.GONE

        typeIconView?.let {
            it.visibility = View.VISIBLE

            val iconRes = when {
                // Audio is checked before video, so a snippet carrying both gets the headphones
                // icon.
                imageSnippet?.audioInfo != null -> R.drawable.ic_headphones_white_16dp
                imageSnippet?.videoInfo != null -> R.drawable.ic_video_white_16dp
                else -> R.drawable.ic_image_white_16dp
            }

            it.setImageResource(iconRes)
            it.setBackgroundColor(ContextCompat.getColor(mContext, R.color.oa_transparent_dark_gray_background))

            // This cast requires the type icon to be a direct child of a ConstraintLayout.
            val params = it.layoutParams as ConstraintLayout.LayoutParams

            // pin the type icon to the top start corner of the content layout when there is an image view
            imageView?.run {
                params.topToTop = contentLayout.id
                params.startToStart = contentLayout.id
                // The value -1 is ConstraintLayout's unset value; it drops the bottom and end
                // constraints so that only the top-start pin applies.
                params.bottomToBottom = -1
                params.endToEnd = -1
            }

            // Reassigning the params is what makes the changed constraints take effect.
            it.layoutParams = params
        }
    }

    override fun handle(guideSnippet: GuideSnippet) {
        super.handle(guideSnippet)
        val icon = guideSnippet.guideCategory?.icon
        // The chip replaces the title only when the layout has a chip and the guide category has
        // an icon; otherwise the title stays as bound.
        if (chipView != null && icon != null) {
            chipView.visibility = View.VISIBLE
            titleView.visibility = View.GONE

            chipView.setColor(ColorUtils.parseColor(icon.color))
            chipView.setText(guideSnippet.title)
            // The icon loads asynchronously and is passed to the chip at 24 dp converted to pixels
            // once it is ready.
            OAGlide.with(mContext).load(icon.url).into(object : SimpleTarget<Drawable>() {
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    chipView.setIcon(resource, DimensionUtils.dpToPx(mContext, 24f))
                }
            })
        }
    }

    override fun handle(basketSnippet: BasketSnippet) {
        super.handle(basketSnippet)

        // This overrides the gray background from bind with the basket's parsed color, and the
        // list overlay below marks the card as a basket.
        imageView?.setBackgroundColor(ColorUtils.parseColor(basketSnippet.backgroundColor))

        overlayView?.let {
            it.setImageResource(R.drawable.ic_list_48dp)
            it.visibility = View.VISIBLE
        }
    }
}
