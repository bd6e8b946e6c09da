/*
 * Shows a preview of the questions attached to one related item. It embeds a comments list child
 * that queries questions for that item, sorted by creation time and fetching one entry per page,
 * with no header or footer. When results load, onResultLoaded shows the "further questions" button
 * only if more than one question exists; that button opens the full questions page. The create
 * button can be hidden by an argument. It opens a contribution page for a present user and the
 * login screen otherwise. Clicks inside the list arrive through the CommentsFragment callbacks and
 * are passed to NavigationHelper, and refreshComments reloads the child found by its tag.
 */
package com.zendelix.showcase.content.verbose

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.zendelix.alpenverein.R
import com.zendelix.framework.views.ViewFinder
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.content.EmptyState
import com.zendelix.showcase.content.comments.CommentsFragment
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.icons.FragmentUtils
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.modules.ContributionPage
import com.zendelix.showcase.modules.QuestionsAndAnswersPage
import com.zendelix.showcase.support.MembershipGuard
import com.zendelix.showcase.overlays.ListResult

class QuestionsAndAnswersPreviewFragment : BaseFragment(),
    CommentsFragment.CommentsListener, CommentsFragment.ResultListener {

    private lateinit var relatedOoi: RelatedOoi

    private var showCreateButton: Boolean = true

    private var showFurtherQuestionsButton: Button? = null
    private var createQuestionButton: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing related item throws IllegalArgumentException with the given message, so
        // creating this fragment without newInstance fails early.
        relatedOoi = requireNotNull(arguments?.let { BundleUtils.getRelatedOoi(it, ARG_RELATED_OOI) }) {
            "Must not be started without relatedOoi argument"
        }

        // The flag defaults to true when arguments or the key are absent.
        showCreateButton = arguments?.getBoolean(ARG_SHOW_CREATE_BUTTON, true) ?: true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val finder = ViewFinder.inflate(R.layout.fragment_questions_and_answers_preview, inflater, container)

        // Add a fragment once
        if (FragmentUtils.isAlive(this) && childFragmentManager.findFragmentByTag("comments_fragment") == null) {
            val emptyState = EmptyState.builder()
                .setMessage(requireContext().getString(com.zendelix.navigation.R.string.contribution_firstQuestion_text))
                .setCompact(false)
                .build()

            val commentsFragment = CommentsFragment.builder()
                .query(
                    RelatedQuery
                        .builder().id(
                            relatedOoi.id
                        ).type(RelatedQuery.Type.QUESTIONS)
                        .sortBy(RelatedQuery.SortBy.CREATED_AT)
                        .build()
                )
                .emptyState(emptyState)
                .showHeader(false)
                .showFooter(false)
                .pageSize(1)
                .build()

            childFragmentManager
                .beginTransaction()
                .add(R.id.comments_fragment_container, commentsFragment, "comments_fragment")
                .commit()
        }

        showFurtherQuestionsButton = finder.find<Button>(R.id.button_show_further_questions)?.apply {
            // Only fetched 1 question for preview
            this.visibility = View.GONE
        }
        showFurtherQuestionsButton?.setOnClickListener { onShowFurtherQuestionsClicked(it) }

        createQuestionButton = finder.find(R.id.button_create_question)
        // The button is only hidden and still gets its click listener. The same flag is also
        // passed on to the full questions page and to the item menu.
        if (!showCreateButton) {
            createQuestionButton?.visibility = View.GONE
        }
        createQuestionButton?.setOnClickListener { onCreateQuestionClicked(it) }

        return finder.rootView
    }

    private fun onShowFurtherQuestionsClicked(view: View) {
        val navigationDelegate = navigator
        navigationDelegate?.open(QuestionsAndAnswersPage.newInstance(QuestionsAndAnswersPage.PageType.QUESTIONS, relatedOoi, showCreateButton), null)
    }

    private fun onCreateQuestionClicked(view: View) {
        // The membership check runs asynchronously through its callback, so navigation happens
        // only once presence is known.
        MembershipGuard.whenUserPresent(this) { isPresent ->
            if (isPresent) {
                navigator?.open(ContributionPage.newInstance(null, ContributionPage.Type.QUESTION, relatedOoi), null)
            } else {
                NavigationHelper.openLogin(this)
            }
        }
    }

    override fun onAuthorClicked(commentsFragment: CommentsFragment, item: OoiDetailed, author: Author) {
        NavigationHelper.openAuthor(this, author, item.id, commentsFragment.formatTitle(item))
    }

    override fun onCommentClicked(commentsFragment: CommentsFragment, item: OoiDetailed, index: Int) {
        NavigationHelper.openComment(this, item, index, commentsFragment.formatTitle(item))
    }

    override fun onItemClicked(commentsFragment: CommentsFragment, item: OoiDetailed) {
        NavigationHelper.openItem(this, item)
    }

    override fun onItemEditClicked(commentsFragment: CommentsFragment, item: OoiDetailed) {
        NavigationHelper.editItem(this, item)
    }

    override fun onItemMenuClicked(commentsFragment: CommentsFragment, item: OoiDetailed) {
        // Passes showCreateButton along so the opened item respects the same setting.
        NavigationHelper.openItemWithOption(this, item, showCreateButton)
    }

    override fun onResultLoaded(commentsFragment: CommentsFragment, result: ListResult<OoiDetailed>?) {
        // A null result or null paging counts as 0. For example, 0 or 1 keeps the button hidden
        // because the preview already shows the single question, while 5 shows it.
        val totalCount = result?.paging?.totalCount ?: 0
        showFurtherQuestionsButton?.visibility = if (totalCount > 1) View.VISIBLE else View.GONE
    }

    fun refreshComments() {
        // Skipped after detach or saved state; a missing or differently typed child makes the cast
        // yield null, so nothing is refreshed.
        if (!isDetached && !isStateSaved) {
            val fragment = childFragmentManager
                .findFragmentByTag("comments_fragment") as? CommentsFragment
            fragment?.refresh()
        }
    }

    companion object {

        private const val ARG_RELATED_OOI = "relatedOoi"

        private const val ARG_SHOW_CREATE_BUTTON = "show_create_button"

        @JvmStatic
        fun newInstance(
            relatedOoi: RelatedOoi,
            showCreateButton: Boolean
        ): QuestionsAndAnswersPreviewFragment {
            val args = Bundle()
            // The related item goes through BundleUtils here so that onCreate can read it back
            // with the matching BundleUtils getter.
            BundleUtils.put(args, ARG_RELATED_OOI, relatedOoi)
            args.putBoolean(ARG_SHOW_CREATE_BUTTON, showCreateButton)
            val fragment = QuestionsAndAnswersPreviewFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
