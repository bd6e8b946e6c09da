/*
 * Shows a header with an optional title, subtitle and header button above two stacked
 * SnippetListFragment children, plus an optional large "see all" button. Everything is configured
 * through fragment arguments. The Builder stores the bottom list's configuration under its own
 * key, while the top list is built from this fragment's own arguments bundle. onCreateView lays
 * out the header, records the resulting visibilities, and creates or reuses both lists, tagging
 * them "fragment_top" and "fragment_bottom". When a list reports its results, the tag decides
 * which list is the other one, and with auto-hide on, an empty list is hidden; the header and
 * button go too once both lists are hidden.
 */
package com.zendelix.showcase.content.snippet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zendelix.alpenverein.R
import com.zendelix.framework.util.DimensionUtils
import com.zendelix.framework.views.ViewFinder
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.overlays.ListResult
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.TextViewHelper
import com.zendelix.showcase.framework.icons.FragmentUtils
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.framework.views.StandardButton

/**
 * This fragment combines two [SnippetListFragment]s with a separate header that has an optional title, subtitle, and a "see all" button for navigating to the entire content.
 */
class SnippetHeaderFragment : BaseFragment(), SnippetListFragment.SnippetListener, SnippetListFragment.SnippetClickListener {

    /**
     * A [Builder] implementation for [SnippetHeaderFragment].
     */
    class Builder : SnippetConfig.Builder<Builder, SnippetHeaderFragment>() {

        /**
         * Used as is, with no configuration, when setSnippetBuilder is never called.
         */
        private var snippetBuilder = SnippetListFragment.builder()

        /**
         * Use a [SnippetListFragment.SnippetListBuilder] to configure the snippets of the bottom list.
         *
         * @param snippetBuilder The snippet builder.
         * @see SnippetListFragment.builder
         */
        fun setSnippetBuilder(snippetBuilder: SnippetListFragment.SnippetListBuilder): Builder {
            this.snippetBuilder = snippetBuilder
            return self()
        }

        override fun self(): Builder {
            return this
        }

        override fun createArguments(): Bundle {
            val args = super.createArguments()
            // onCreateView reads this bundle back under the same key, so both strings must match.
            args.putBundle("ARG_SECOND_SNIPPET_BUILDER", snippetBuilder.toBundle())
            return args
        }

        /**
         * The arguments hold the shared SnippetConfig entries plus the bottom list's bundle; the
         * top list is later built from these same entries.
         */
        override fun build(): SnippetHeaderFragment {
            val f = SnippetHeaderFragment()
            f.arguments = createArguments()
            return f
        }
    }

    companion object {
        /**
         * Lets Java callers write SnippetHeaderFragment.builder().
         */
        @JvmStatic
        fun builder(): Builder {
            return Builder()
        }
    }

    /**
     * This interface is used for navigating to a "see all" screen listing all the displayed content.
     */
    interface OnSeeAllListener {
        /**
         * Called when the header button or the large "see all" button is clicked.
         *
         * @param snippetFragment The associated [SnippetHeaderFragment].
         */
        fun onSeeAllClick(snippetFragment: SnippetHeaderFragment)
    }

    /**
     * Both the header button and the large button call this listener; while it is null, clicks do
     * nothing.
     */
    @BaseFragment.FragmentArgument
    private var seeAllListener: OnSeeAllListener? = null

    private var autoHideIfEmpty: Boolean = false

    private var topFragment: SnippetListFragment? = null
    private var bottomFragment: SnippetListFragment? = null

    private var headerLayout: ViewGroup? = null
    private var seeAllButtonContainer: View? = null
    /**
     * Snapshots of the visibilities onCreateView settles on, restored by updateVisibility when a
     * list has items again.
     */
    private var headerVisibility = View.GONE
    private var seeAllButtonVisibility = View.GONE

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val viewFinder = ViewFinder.inflate(R.layout.fragment_user_baskets_gallery_snippets, inflater, container)

        headerLayout = viewFinder.find(R.id.header_layout)
        seeAllButtonContainer = viewFinder.find(R.id.large_see_all_button_container)

        val titleTextView = viewFinder.find<TextView>(R.id.header_text_title)
        val subtitleTextView = viewFinder.find<TextView>(R.id.header_text_subtitle)
        val headerButton = viewFinder.find<View>(R.id.header_button)
        val seeAllButton = viewFinder.find<StandardButton>(R.id.large_see_all_button)

        // These defaults apply only when there is no arguments bundle; with a bundle, missing keys
        // take the defaults given in the getters below.
        var headerTitle: String? = null
        var headerSubtitle: String? = null
        var headerShowButton = true
        var useLargeHeaderPadding = true

        val arguments = arguments
        var secondSnippetArguments: Bundle? = null
        // -1 means no resource was given for the background colour or for the large button's text.
        var backgroundColor = -1
        var seeAllButtonTextId = -1

        if (arguments != null) {
            secondSnippetArguments = arguments.getBundle("ARG_SECOND_SNIPPET_BUILDER")
            headerTitle = arguments.getString("header_title")
            headerSubtitle = arguments.getString("header_subtitle")
            headerShowButton = arguments.getBoolean("header_show_button", true)
            autoHideIfEmpty = arguments.getBoolean("auto_hide_if_empty", false)
            useLargeHeaderPadding = arguments.getBoolean("use_large_header_padding", false)
            backgroundColor = arguments.getInt("background_color_res_id", -1)
            seeAllButtonTextId = arguments.getInt("large_button_text_res_id", -1)
        }

        TextViewHelper.setText(titleTextView, headerTitle)
        TextViewHelper.setText(subtitleTextView, headerSubtitle)

        if (useLargeHeaderPadding) {
            // 16dp goes above the title and below the subtitle, and the horizontal padding stays
            // unchanged.
            val largeMargin = DimensionUtils.dpToPx(requireContext(), 16f)
            titleTextView.setPadding(
                titleTextView.paddingLeft,
                largeMargin,
                titleTextView.paddingRight,
                titleTextView.paddingBottom
            )
            subtitleTextView.setPadding(
                subtitleTextView.paddingLeft,
                subtitleTextView.paddingTop,
                subtitleTextView.paddingRight,
                largeMargin
            )
        }

        if (!headerShowButton) {
            headerButton.visibility = View.GONE
        } else {
            headerButton.setOnClickListener { seeAllListener?.onSeeAllClick(this@SnippetHeaderFragment) }
            // The cast below requires the subtitle to sit in a RelativeLayout.
            if (titleTextView.visibility == View.GONE) {
                // Move the subtitle text below the header button
                val params = subtitleTextView.layoutParams as RelativeLayout.LayoutParams
                params.addRule(RelativeLayout.BELOW, R.id.header_button)
                subtitleTextView.layoutParams = params
            }
        }

        // The large button appears only when a text resource is supplied.
        if (seeAllButtonTextId != -1) {
            seeAllButtonContainer?.visibility = View.VISIBLE
            seeAllButton.setOnClickListener { seeAllListener?.onSeeAllClick(this@SnippetHeaderFragment) }
            seeAllButton.setText(seeAllButtonTextId)
        } else {
            seeAllButtonContainer?.visibility = View.GONE
        }

        // The whole header collapses only when the title, subtitle and button are all gone.
        if (titleTextView.visibility == View.GONE
            && subtitleTextView.visibility == View.GONE
            && headerButton.visibility == View.GONE
        ) {
            headerLayout?.visibility = View.GONE
        }
        headerVisibility = headerLayout?.visibility ?: View.GONE
        seeAllButtonVisibility = seeAllButtonContainer?.visibility ?: View.GONE

        // The stored value is a colour resource id, resolved against the current context.
        if (backgroundColor != -1) {
            viewFinder.rootView.setBackgroundColor(ContextCompat.getColor(requireContext(), backgroundColor))
        }

        // After recreation, the child fragment manager may already hold a restored list in this
        // container, so it is reused; a new one is created only when none is found and this
        // fragment is attached.
        topFragment = childFragmentManager.findFragmentById(R.id.fragment_container_top) as SnippetListFragment?
        if (topFragment == null && FragmentUtils.isAttached(this)) {
            topFragment = SnippetListFragment.builder(arguments).build()
            if (topFragment != null) {
                // The tag is how onSnippetsLoaded tells the two lists apart.
                childFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container_top, topFragment!!, "fragment_top")
                    .commit()
            }
        }

        bottomFragment = childFragmentManager.findFragmentById(R.id.fragment_container_bottom) as SnippetListFragment?
        if (bottomFragment == null && FragmentUtils.isAttached(this)) {
            // Uses the bundle stored by the Builder, which is null when this fragment has no
            // arguments.
            bottomFragment = SnippetListFragment.builder(secondSnippetArguments).build()
            if (bottomFragment != null) {
                childFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container_bottom, bottomFragment!!, "fragment_bottom")
                    .commit()
            }
        }

        bottomFragment?.view?.viewTreeObserver?.addOnGlobalLayoutListener {
            print(bottomFragment?.view?.visibility)
        }

        return viewFinder.rootView
    }

    /**
     * Results from a fragment with any other tag, or a null fragment, are ignored.
     */
    override fun onSnippetsLoaded(listFragment: SnippetListFragment?, pagerData: ListResult<OoiSnippet?>?) {
        if (listFragment?.tag == "fragment_top") {
            updateVisibility(listFragment, pagerData, bottomFragment)
        } else if (listFragment?.tag == "fragment_bottom") {
            updateVisibility(listFragment, pagerData, topFragment)
        }
    }

    override fun onSnippetClicked(listFragment: SnippetListFragment, snippet: OoiSnippet) {
        // Navigation starts from the list fragment that was clicked, not from this fragment.
        NavigationHelper.openSnippet(listFragment, snippet)
    }

    /**
     * Does nothing unless auto-hide is on. For example, if the top list reports empty first, only
     * it is hidden; when the bottom list later reports empty, the top list is already gone, so the
     * header and button are hidden as well.
     */
    private fun updateVisibility(listFragment: SnippetListFragment, pagerData: ListResult<OoiSnippet?>?, otherFragment: SnippetListFragment?) {
        if (autoHideIfEmpty) {
            // Both a null result and a result with null or empty items count as empty.
            if (pagerData == null || pagerData.items.isNullOrEmpty()) {
                listFragment.view?.visibility = View.GONE

                if (otherFragment?.view?.visibility == View.GONE) {
                    headerLayout?.visibility = View.GONE
                    seeAllButtonContainer?.visibility = View.GONE
                }
            } else {
                // A non-empty result shows the header and see-all container again, as onCreateView
                // set them up.
                listFragment.view?.visibility = View.VISIBLE
                headerLayout?.visibility = headerVisibility
                seeAllButtonContainer?.visibility = seeAllButtonVisibility
            }
        }
    }
}
