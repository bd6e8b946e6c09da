package com.zendelix.showcase.content.comments

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.alpenverein.R
import com.zendelix.framework.util.DimensionUtils
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.EmptyState
import com.zendelix.showcase.content.snippet.datasource.RelatedDataSource
import com.zendelix.showcase.overlays.ListResult
import com.zendelix.showcase.support.OaxFragment
import java.text.DateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale

/**
 * The questions or comments on a content, newest first when the query sorts them so, a page at a
 * time: each with its title, rating (if it gives one), author and date. Its parent hears of each
 * page and of taps on a row.
 */
class CommentsFragment : OaxFragment() {

    interface CommentsListener {
        fun onAuthorClicked(commentsFragment: CommentsFragment, item: OoiDetailed, author: Author)
        fun onCommentClicked(commentsFragment: CommentsFragment, item: OoiDetailed, index: Int)
        fun onItemClicked(commentsFragment: CommentsFragment, item: OoiDetailed)
        fun onItemEditClicked(commentsFragment: CommentsFragment, item: OoiDetailed)
        fun onItemMenuClicked(commentsFragment: CommentsFragment, item: OoiDetailed)
    }

    interface ResultListener {
        fun onResultLoaded(commentsFragment: CommentsFragment, result: ListResult<OoiDetailed>?)
    }

    class Builder {
        private val args = Bundle()

        fun query(query: RelatedQuery) = apply { args.putSerializable(ARG_QUERY, query) }
        fun emptyState(emptyState: EmptyState) = apply { args.putSerializable(ARG_EMPTY_STATE, emptyState) }
        /** A header with the number of entries above the list. */
        fun showHeader(show: Boolean) = apply { args.putBoolean(ARG_HEADER, show) }
        /** A button under the list that loads the next page while there are more. */
        fun showFooter(show: Boolean) = apply { args.putBoolean(ARG_FOOTER, show) }
        fun pageSize(pageSize: Int) = apply { args.putInt(ARG_PAGE_SIZE, pageSize) }
        fun build() = CommentsFragment().apply { arguments = Bundle(args) }
    }

    @FragmentArgument
    private var commentsListener: CommentsListener? = null

    @FragmentArgument
    private var resultListener: ResultListener? = null

    private val items = mutableListOf<OoiDetailed>()
    private var totalCount = 0
    private var generation = 0
    private var loading = false
    private var failed = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_comments, container, false)
        view.findViewById<Button>(R.id.comments_more).setOnClickListener { loadPage() }
        if (items.isEmpty() && !loading) refresh()
        // A view built anew over kept entries (back from another page) hands them on again, as their load did.
        else if (!loading) resultListener?.onResultLoaded(this, ListResult(items.toList(), ListResult.Paging(totalCount)))
        view.post { updateViews() }
        return view
    }

    /** Loads the first page again, as when entries were added. */
    fun refresh() {
        generation++
        items.clear()
        totalCount = 0
        loading = false
        failed = false
        loadPage()
    }

    private fun loadPage() {
        val query = arguments?.getSerializable(ARG_QUERY) as RelatedQuery? ?: return
        if (loading) return
        loading = true
        val requested = generation
        RelatedDataSource(query).load(oa, items.size, arguments?.getInt(ARG_PAGE_SIZE, PAGE_SIZE) ?: PAGE_SIZE).async { result ->
            if (requested != generation) return@async
            loading = false
            // The related contents come with all their fields: each is read as the content it is.
            val page = result?.let { ListResult(it.items.map { snippet -> OoiDetailed.of(snippet.json) }, it.paging) }
            page?.let { items.addAll(it.items); totalCount = it.paging.totalCount }
            failed = page == null
            updateViews()
            if (!isStateSaved) resultListener?.onResultLoaded(this, page?.let { ListResult(items.toList(), it.paging) })
        }
    }

    private fun updateViews() {
        val view = view ?: return
        val list = view.findViewById<LinearLayout>(R.id.comments_list)
        list.removeAllViews()
        items.forEachIndexed { index, item -> list.addView(row(item, index)) }
        view.findViewById<TextView>(R.id.comments_header).apply {
            isVisible = arguments?.getBoolean(ARG_HEADER, true) != false && items.isNotEmpty()
            text = resources.getQuantityString(R.plurals.comments_count, totalCount, totalCount)
        }
        view.findViewById<View>(R.id.comments_more).isVisible =
            arguments?.getBoolean(ARG_FOOTER, true) != false && !loading && (failed || items.size < totalCount)
        val emptyState = arguments?.getSerializable(ARG_EMPTY_STATE) as EmptyState?
        // A page that failed to load shows no empty state, which would tell that there are no entries.
        view.findViewById<View>(R.id.comments_empty_view).isVisible = !loading && !failed && items.isEmpty()
        view.findViewById<TextView>(R.id.comments_empty_title).apply { text = emptyState?.title; isVisible = emptyState?.title != null }
        view.findViewById<TextView>(R.id.comments_empty_message).text = emptyState?.message ?: getString(R.string.comments_none)
        view.findViewById<ImageView>(R.id.comments_empty_image).apply {
            isVisible = emptyState != null && !emptyState.compact && emptyState.image != 0
            emptyState?.image?.takeIf { it != 0 }?.let(::setImageResource)
        }
    }

    private fun row(item: OoiDetailed, index: Int): View = LinearLayout(requireContext()).apply {
        orientation = LinearLayout.VERTICAL
        val padding = DimensionUtils.dpToPx(context, 16f)
        setPadding(padding, padding / 2, padding, padding / 2)
        addView(TextView(context).apply { text = formatTitle(item); setTypeface(typeface, Typeface.BOLD) })
        val author = (item.json.get("author") as? ObjectNode)?.let(::Author) ?: item.meta?.author
        val date = item.meta?.timestamp?.createdAt?.let { runCatching { DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date.from(Instant.parse(it))) }.getOrNull() }
        val rating = item.json.path("rating").takeIf { it.isNumber }?.let { "★ " + String.format(Locale.getDefault(), "%.1f", it.asDouble()) }
        addView(TextView(context).apply { text = listOfNotNull(rating, author?.name, date).joinToString(" · ") })
        setOnClickListener { commentsListener?.onCommentClicked(this@CommentsFragment, item, index) }
    }

    /** The heading of an entry: its title, or what kind of entry it is. */
    fun formatTitle(item: OoiDetailed): String =
        item.title?.takeIf { it.isNotBlank() } ?: getString(if (item.json.path("isQuestion").asBoolean()) R.string.comments_question else R.string.comments_comment)

    companion object {
        private const val ARG_QUERY = "comments_query"
        private const val ARG_EMPTY_STATE = "comments_empty_state"
        private const val ARG_HEADER = "comments_show_header"
        private const val ARG_FOOTER = "comments_show_footer"
        private const val ARG_PAGE_SIZE = "comments_page_size"
        private const val PAGE_SIZE = 20

        @JvmStatic
        fun builder() = Builder()
    }
}
