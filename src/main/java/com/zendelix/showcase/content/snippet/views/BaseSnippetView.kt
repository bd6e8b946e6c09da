package com.zendelix.showcase.content.snippet.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.alpenverein.R
import com.zendelix.format.DateFormatHelper
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
import com.zendelix.sdk.objects.ooi.snippet.GuideSnippet
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.content.snippet.SnippetListener
import com.zendelix.showcase.framework.TextViewHelper
import com.zendelix.text.FormatOptions

/**
 * A row of a snippet list over its layout's [contentView]: title, category and region, a facts
 * line and, where the layout has one, the image; then what goes with the snippet's type, in the
 * handle() for it.
 */
abstract class BaseSnippetView(val contentView: ConstraintLayout) {

    val mContext: Context = contentView.context

    val titleView: TextView = contentView.findViewById(R.id.snippet_title)

    private val imageView: ImageView? = contentView.findViewById(R.id.image)
    private val categoryView: TextView? = contentView.findViewById(R.id.text_category)
    private val separatorView: TextView? = contentView.findViewById(R.id.text_separator)
    private val regionView: TextView? = contentView.findViewById(R.id.text_region)
    private val factsView: TextView? = contentView.findViewById(R.id.text_facts)

    open fun bind(oax: OAX, glideRequests: GlideRequests, formatter: DateFormatHelper, snippet: OoiSnippet) {
        bind(oax, glideRequests, formatter, snippet, true)
    }

    /**
     * Binds title, facts and image; with [withCategory], the category and region texts and
     * [bindCategory] as well. Without, the row binds those itself, after its own resets.
     */
    open fun bind(oax: OAX, glideRequests: GlideRequests, formatter: DateFormatHelper, snippet: OoiSnippet, withCategory: Boolean) {
        titleView.text = snippet.title
        titleView.visibility = View.VISIBLE
        TextViewHelper.setText(factsView, formatFacts(formatter, snippet))

        imageView?.let { image ->
            // An image snippet is its own picture.
            val imageId = if (snippet.type == OoiType.IMAGE) snippet.id else snippet.primaryImage?.id
            if (imageId.isNullOrEmpty()) {
                glideRequests.clear(image)
                image.setImageDrawable(null)
            } else {
                glideRequests.load(OAImage.builder(imageId).build()).centerCrop().into(image)
            }
        }

        if (withCategory) {
            bindTexts(categoryView, separatorView, regionView, snippet)
            bindCategory(snippet)
        }
    }

    /**
     * Binds what goes with the snippet's kind: the handle() for its type.
     */
    open fun bindCategory(ooiSnippet: OoiSnippet) {
        when (ooiSnippet.type) {
            OoiType.CHALLENGE -> handle(ooiSnippet as? ChallengeSnippet ?: ChallengeSnippet(ooiSnippet.json))
            OoiType.IMAGE -> handle(ooiSnippet as? ImageSnippet ?: ImageSnippet(ooiSnippet.json))
            OoiType.GUIDE -> handle(ooiSnippet as? GuideSnippet ?: GuideSnippet(ooiSnippet.json))
            OoiType.BASKET -> handle(ooiSnippet as? BasketSnippet ?: BasketSnippet(ooiSnippet.json))
            else -> {}
        }
    }

    /**
     * Category title and region title; the separator shows only between the two.
     */
    fun bindTexts(categoryView: TextView?, separatorView: TextView?, regionView: TextView?, snippet: OoiSnippet) {
        val category = snippet.category?.title
        val region = snippet.json.path("primaryRegion").path("title").takeIf { it.isTextual }?.asText()
        TextViewHelper.setText(categoryView, category)
        TextViewHelper.setText(regionView, region)
        separatorView?.visibility = if (!category.isNullOrEmpty() && !region.isNullOrEmpty()) View.VISIBLE else View.GONE
    }

    /** "9.8 km · 4:00 h · 1,150 m": the length, duration and ascent the snippet has; null for none. */
    private fun formatFacts(formatter: DateFormatHelper, snippet: OoiSnippet): String? {
        val facts = listOfNotNull(
            snippet.length?.let { formatter.distance().meters(it).asText(FormatOptions.defaults()) },
            snippet.duration?.let { formatter.duration().format(it * 60).asText(false) },
            snippet.ascent?.let { formatter.elevation().format(it) }
        )
        return if (facts.isEmpty()) null else facts.joinToString(" · ")
    }

    open fun handle(challengeSnippet: ChallengeSnippet) {}

    open fun handle(imageSnippet: ImageSnippet?) {}

    open fun handle(guideSnippet: GuideSnippet) {}

    open fun handle(basketSnippet: BasketSnippet) {}

    open fun setListener(listener: SnippetListener?) {}

    companion object {

        /**
         * The row for a snippet of the type: its layout inflated into [parent] (not attached) and
         * the view that binds it.
         */
        @JvmStatic
        fun create(parent: ViewGroup, type: OoiType): BaseSnippetView {
            val inflater = LayoutInflater.from(parent.context)
            fun inflate(layout: Int) = inflater.inflate(layout, parent, false) as ConstraintLayout
            return when (type) {
                OoiType.CHALLENGE -> ChallengeSnippetView(inflate(R.layout.snippet_row_challenge))
                OoiType.IMAGE, OoiType.GUIDE, OoiType.BASKET -> MediaSnippetView(inflate(R.layout.snippet_row_media), true, true)
                else -> DefaultSnippetView(inflate(R.layout.snippet_row_default))
            }
        }
    }
}
