/*
 * relatedOoi is required and read in onCreate. onCreateView takes the page type from the arguments
 * and adds, only once, a CommentsFragment child that queries that related type sorted by creation
 * time. On the reviews page it also observes the view model for the user's own assessment, shows
 * their rating and keeps their comment id. The create button's visibility comes from an argument.
 * A tap checks for a user through MembershipGuard, then opens ContributionPage with ownReviewId or
 * sends the user to log in.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import com.zendelix.alpenverein.R
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.content.EmptyState
import com.zendelix.showcase.content.comments.CommentsFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.support.MembershipGuard
import com.zendelix.showcase.viewmodel.CommentAssessmentViewModel

/**
 * All the questions (or reviews) on a content, newest first, page by page; a logged-in user can ask
 * one more (or write their review).
 */
class QuestionsAndAnswersPage : ModuleFragment() {

    /**
     * Each type bundles the related query type, the title, the empty-state message, the create
     * button's label and the kind of contribution to open.
     */
    enum class PageType(val queryType: RelatedQuery.Type, @StringRes val title: Int, @StringRes val empty: Int, @StringRes val create: Int, val contribution: ContributionPage.Type) {
        QUESTIONS(RelatedQuery.Type.QUESTIONS, R.string.contribution_questions, R.string.contribution_firstQuestion_text, R.string.questions_create, ContributionPage.Type.QUESTION),
        /** The comments with the ratings they give; the user's own rating shows above them, and they change their review. */
        REVIEWS(RelatedQuery.Type.COMMENTS, R.string.reviews, R.string.comments_none, R.string.reviews_create, ContributionPage.Type.REVIEW)
    }

    /**
     * Set in onCreate before any view exists; requireNotNull throws if the argument is missing.
     */
    private lateinit var relatedOoi: RelatedOoi

    /** The user's own rated comment on the content, which their review changes. */
    private var ownReviewId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        relatedOoi = requireNotNull(BundleUtils.getRelatedOoi(requireArguments(), ARG_RELATED_OOI))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_questions_and_answers_page, container, false)
        setupToolbar(view.findViewById(R.id.toolbar))
        // A missing argument falls back to QUESTIONS; a name matching no entry makes valueOf
        // throw.
        val type = PageType.valueOf(requireArguments().getString(ARG_PAGE_TYPE, PageType.QUESTIONS.name))
        // The tag check keeps a second list from being added after view recreation, when the child
        // manager already holds the first.
        if (childFragmentManager.findFragmentByTag(TAG_COMMENTS) == null) {
            val comments = CommentsFragment.builder()
                .query(RelatedQuery.builder().id(relatedOoi.id).type(type.queryType).sortBy(RelatedQuery.SortBy.CREATED_AT).build())
                .emptyState(EmptyState.builder().setMessage(getString(type.empty)).build())
                .build()
            childFragmentManager.beginTransaction().add(R.id.questions_container, comments, TAG_COMMENTS).commit()
        }
        // Only reviews load an assessment, so on the questions page ownReviewId stays null and the
        // contribution page gets null.
        if (type == PageType.REVIEWS) ViewModelProvider(this)[CommentAssessmentViewModel::class.java].loadAssessment(relatedOoi.id).observe(viewLifecycleOwner) {
            // The comment id is kept only when the comment has an assessment, so a comment without
            // a rating counts as no own review.
            ownReviewId = it?.id?.takeIf { _ -> it.assessment != null }
            // The text is set even while hidden; with no assessment the format receives null.
            view.findViewById<TextView>(R.id.questions_assessment).apply { isVisible = it?.assessment != null; text = getString(R.string.reviews_own_rating, it?.assessment) }
        }
        view.findViewById<TextView>(R.id.button_create_question).apply {
            // Hidden when the flag is absent, since getBoolean defaults to false.
            isVisible = requireArguments().getBoolean(ARG_SHOW_CREATE_BUTTON)
            setText(type.create)
            setOnClickListener {
                // ownReviewId is read at tap time, so a review loaded after the view was built
                // still reaches the contribution page; with no navigator nothing opens.
                MembershipGuard.whenUserPresent(this@QuestionsAndAnswersPage) { present ->
                    if (present) navigator?.open(ContributionPage.newInstance(ownReviewId, type.contribution, relatedOoi), null)
                    else NavigationHelper.openLogin(this@QuestionsAndAnswersPage)
                }
            }
        }
        return view
    }

    companion object {
        private const val ARG_PAGE_TYPE = "page_type"
        private const val ARG_RELATED_OOI = "related_ooi"
        private const val ARG_SHOW_CREATE_BUTTON = "show_create_button"
        private const val TAG_COMMENTS = "comments_fragment"

        @JvmStatic
        fun newInstance(pageType: PageType, relatedOoi: RelatedOoi, showCreateButton: Boolean) = QuestionsAndAnswersPage().apply {
            arguments = Bundle().apply {
                putInt("module_title_id", pageType.title)
                putString(ARG_PAGE_TYPE, pageType.name)
                BundleUtils.put(this, ARG_RELATED_OOI, relatedOoi)
                putBoolean(ARG_SHOW_CREATE_BUTTON, showCreateButton)
            }
        }
    }
}
