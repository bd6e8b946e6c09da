/*
 * Shows a description (the short text, or the long text when there is no short text) in a
 * line-capped text view, with a read-more button that swaps it for the full short text, long text
 * and author tip. bind fills collapsibleViews with the description, which starts visible, and the
 * extra views, which start hidden. toggleExpanded inverts every view in that list, moves the
 * button between two anchors with a ConstraintSet and, when collapsing, scrolls the enclosing
 * NestedScrollView back up. Whether the button shows comes from setupReadMore and, when no extra
 * text exists, from a check for overflow run after layout. Toggling does nothing until setListener
 * has supplied a listener.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import com.zendelix.alpenverein.R
import com.zendelix.format.DateFormatHelper
import com.zendelix.framework.util.DimensionUtils
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.content.verbose.VerboseActionListener
import com.zendelix.showcase.framework.TextViewHelper

class OoiCollapsibleDescriptionTextView(
    context: Context,
    private val attrs: AttributeSet
) : ConstraintLayout(context, attrs), DetailsModule {

    /**
     * Starts false (collapsed) and flips once per toggle; bind never resets it.
     */
    var expanded = false
    private var actionListener: VerboseActionListener? = null

    // Description, short and long text
    private lateinit var textDescription: TextView
    private lateinit var textShort: TextView
    private lateinit var textLong: TextView

    // Additional text
    private lateinit var textAdditionalTitle: TextView
    private lateinit var textTip: TextView
    private lateinit var authorLayout: LinearLayout
    /**
     * Views whose visibility is inverted on every toggle; bind clears and refills it, so visible
     * and hidden members swap places in one pass.
     */
    private val collapsibleViews = ArrayList<View>()

    private lateinit var btnReadMore: Button
    /**
     * True when more text exists beyond what the description view shows; hideReadMore overrides
     * it.
     */
    private var showReadMore = false
    private var hideReadMore = false

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        inflate(context, R.layout.view_description_text_full, this)

        textDescription = findViewById(R.id.description_text)
        textShort = findViewById(R.id.text_short)
        textLong = findViewById(R.id.text_long)
        textAdditionalTitle = findViewById(R.id.text_additional_title)
        textTip = findViewById(R.id.text_additional_text)
        authorLayout = findViewById(R.id.author_tip)

        btnReadMore = findViewById(R.id.description_button_expand)

        // In the layout preview, the button and author block stay visible.
        if (!isInEditMode) {
            btnReadMore.isVisible = false
            authorLayout.isVisible = false
        }

        // Reads android:maxLines from this layout's XML attributes, defaulting to
        // Integer.MAX_VALUE when absent; checkTextOverflow compares line counts against this cap.
        val set = intArrayOf(android.R.attr.maxLines)
        val typedArray = context.obtainStyledAttributes(attrs, set)
        val maxLines = typedArray.getInt(0, Integer.MAX_VALUE)
        textDescription.maxLines = maxLines
        typedArray.recycle()
    }

    override fun setListener(actionListener: VerboseActionListener) {
        this.actionListener = actionListener
    }

    override fun bind(oax: OAX, requests: GlideRequests, dateFormatHelper: DateFormatHelper, detailed: OoiDetailed) {
        collapsibleViews.clear()

        // Only a Tour can be premium: it needs the PREMIUM label and the user must lack access,
        // with missing meta counted as no access. For example, label present and isUserAccess null
        // gives true, which hides the button.
        val isPremium = detailed.type == OoiType.TOUR &&
            (detailed as Tour).let {
                val isUserAccess = it.meta?.premium?.isUserAccess ?: false
                it.hasLabel(Label.PREMIUM) && !isUserAccess
            }

        // Short text in description text view
        val descriptionTextSet = TextViewHelper.setTextIfAvailable(textDescription, detailed.texts?.short)
        // With a short text, read-more is offered when a long text or tip exists; otherwise the
        // long text fills the description and only a tip forces read-more. If neither text is set,
        // the description is not added to collapsibleViews.
        if (descriptionTextSet) {
            val toggleClickListener = createToggleListener()
            setupReadMore(
                onToggleClick = toggleClickListener,
                showReadMore = !detailed.texts?.long.isNullOrBlank() || !detailed.texts?.tip.isNullOrBlank(),
                hidden = isPremium
            )
            textDescription.isVisible = true
            collapsibleViews.add(textDescription)
        } else {
            // (Long) text in description text view
            val longTextSet = TextViewHelper.setTextIfAvailable(textDescription, detailed.texts?.long)
            if (longTextSet) {
                setupReadMore(
                    onToggleClick = createToggleListener(),
                    showReadMore = !detailed.texts?.tip.isNullOrBlank(),
                    hidden = isPremium
                )
                textDescription.isVisible = true
                collapsibleViews.add(textDescription)
            }
        }

        // Reset all text views
        textShort.isVisible = false
        textLong.isVisible = false
        authorLayout.isVisible = false

        // Short text
        val shortTextSet = TextViewHelper.showTextIfPresent(
            textShort,
            detailed.texts?.short
        )
        if (shortTextSet) {
            // Forced hidden so that it starts collapsed and the first toggle reveals it.
            textShort.isVisible = false
            collapsibleViews.add(textShort)
        }

        // Long text
        val fullTextSet = TextViewHelper.showTextIfPresent(
            textLong,
            detailed.texts?.long
        )
        if (fullTextSet) {
            textLong.isVisible = false
            collapsibleViews.add(textLong)
        }

        // Author tip
        val authorTipSet = TextViewHelper.showTextIfPresent(textTip, detailed.texts?.tip)
        if (authorTipSet) {
            // authorLayout stays hidden from the reset above; only a toggle shows it.
            collapsibleViews.add(authorLayout)
        }
    }

    private fun createToggleListener(): OnClickListener {
        return OnClickListener {
            toggleExpanded(it)
        }
    }

    /**
     * Heights are summed before visibility flips, so the total reflects the views as they were
     * laid out. With no listener, neither visibility nor the expanded flag changes.
     */
    private fun toggleExpanded(view: View) {
        if (actionListener == null) {
            return
        }

        val wasExpanded = expanded
        var textHeight = 0
        collapsibleViews.forEach {
            textHeight += it.height
            it.isVisible = !it.isVisible
        }

        expanded = !expanded

        val constraintSet = ConstraintSet()
        constraintSet.clone(this)
        // When collapsed, the button sits 20dp below description_text; when expanded, it sits
        // below description_text_full, with a matching label and arrow.
        if (!expanded) {
            constraintSet.connect(
                R.id.description_button_expand,
                ConstraintSet.TOP,
                R.id.description_text,
                ConstraintSet.BOTTOM,
                DimensionUtils.dpToPx(context, 20f)
            )
            btnReadMore.text = context.resources.getString(com.zendelix.navigation.R.string.ExpandText)
            btnReadMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrowhead_down_16dp, 0)
        } else {
            constraintSet.connect(
                R.id.description_button_expand,
                ConstraintSet.TOP,
                R.id.description_text_full,
                ConstraintSet.BOTTOM,
                DimensionUtils.dpToPx(context, 20f)
            )
            btnReadMore.text = context.resources.getString(com.zendelix.navigation.R.string.CollapseText)
            btnReadMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrowhead_up_16dp, 0)
        }
        constraintSet.applyTo(this)

        // When collapsing, scrolls up by the summed height. For example, heights of 120, 300 and
        // 80 px give scrollBy(0, -500). Nothing scrolls if no NestedScrollView ancestor exists.
        if (wasExpanded) {
            val nestedScrollView = findNestedScrollView()
            nestedScrollView?.scrollBy(0, -textHeight)
        }
    }

    /**
     * Called from bind only when the description view received text; it stores both flags before
     * applying them.
     */
    private fun setupReadMore(
        onToggleClick: OnClickListener,
        showReadMore: Boolean,
        hidden: Boolean
    ) {
        this.showReadMore = showReadMore
        hideReadMore = hidden
        btnReadMore.setOnClickListener(onToggleClick)
        applyReadMoreState()
    }

    /**
     * Priority is hidden, then forced show, then measurement. The check is posted because
     * textDescription.layout is null until the view has been laid out.
     */
    private fun applyReadMoreState() {
        if (hideReadMore) {
            btnReadMore.isVisible = false
            return
        }

        if (showReadMore) {
            btnReadMore.isVisible = true
            return
        }

        textDescription.post {
            checkTextOverflow()
        }
    }

    private fun checkTextOverflow() {
        // If there is still no layout, the button keeps its current visibility.
        val layout = textDescription.layout ?: return
        val lineCount = layout.lineCount
        val maxLines = textDescription.maxLines
        var isOverflowing = lineCount > maxLines

        if (!isOverflowing && lineCount > 0) {
            for (line in 0 until lineCount) {
                if (layout.getEllipsisCount(line) > 0) {
                    isOverflowing = true
                    break
                }
            }
        }

        // Reads the flags at run time, since a later bind may have changed them between post and
        // execution.
        val shouldShow = (isOverflowing || showReadMore) && !hideReadMore
        btnReadMore.isVisible = shouldShow
    }

    /**
     * Walks up the parent chain and returns the nearest NestedScrollView, or null at the root.
     */
    private fun findNestedScrollView(): NestedScrollView? {
        var current = parent
        while (current != null && current !is NestedScrollView) {
            current = current.parent
        }

        return current as? NestedScrollView
    }
}
