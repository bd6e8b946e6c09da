package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import com.zendelix.alpenverein.R
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.content.EmptyState
import com.zendelix.showcase.content.comments.CommentsFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.support.MembershipGuard

/**
 * All the questions on a content, newest first, page by page; a logged-in user can ask one more.
 */
class QuestionsAndAnswersPage : ModuleFragment() {

    enum class PageType(val queryType: RelatedQuery.Type) { QUESTIONS(RelatedQuery.Type.QUESTIONS) }

    private lateinit var relatedOoi: RelatedOoi

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        relatedOoi = requireNotNull(BundleUtils.getRelatedOoi(requireArguments(), ARG_RELATED_OOI))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_questions_and_answers_page, container, false)
        setupToolbar(view.findViewById(R.id.toolbar))
        if (childFragmentManager.findFragmentByTag(TAG_COMMENTS) == null) {
            val type = PageType.valueOf(requireArguments().getString(ARG_PAGE_TYPE, PageType.QUESTIONS.name))
            val comments = CommentsFragment.builder()
                .query(RelatedQuery.builder().id(relatedOoi.id).type(type.queryType).sortBy(RelatedQuery.SortBy.CREATED_AT).build())
                .emptyState(EmptyState.builder().setMessage(getString(com.zendelix.navigation.R.string.contribution_firstQuestion_text)).build())
                .build()
            childFragmentManager.beginTransaction().add(R.id.questions_container, comments, TAG_COMMENTS).commit()
        }
        view.findViewById<View>(R.id.button_create_question).apply {
            isVisible = requireArguments().getBoolean(ARG_SHOW_CREATE_BUTTON)
            setOnClickListener {
                MembershipGuard.whenUserPresent(this@QuestionsAndAnswersPage) { present ->
                    if (present) navigator?.open(ContributionPage.newInstance(null, ContributionPage.Type.QUESTION, relatedOoi), null)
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
                putInt("module_title_id", R.string.contribution_questions)
                putString(ARG_PAGE_TYPE, pageType.name)
                BundleUtils.put(this, ARG_RELATED_OOI, relatedOoi)
                putBoolean(ARG_SHOW_CREATE_BUTTON, showCreateButton)
            }
        }
    }
}
