/*
 * Shows one content, given by the ooi_id argument: load fetches it through the SDK's contents API,
 * and show binds it to every DetailsModule child of the layout, adds toolbar items for challenges
 * and the user's own lists, and adds child fragments for challenge badges and the questions
 * preview. The modules report taps as VerboseActions to onAction, which opens a sub-page through
 * the navigator, shows a dialog, opens the browser or signs up for a challenge. ooiDetailed keeps
 * the content across view recreation, so a new view is bound again without reloading. A local
 * broadcast receiver, registered in onCreate and removed in onDestroy, refreshes the questions
 * preview.
 */
package com.zendelix.showcase.modules

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zendelix.alpenverein.R
import com.zendelix.format.DateFormatHelper
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.Literature
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.AnalyticsTracker
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.architecture.viewmodel.SharedChallengeSignUpViewModel
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.verbose.KnowledgePage
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.content.challenges.ChallengeBadgesFragment
import com.zendelix.showcase.content.challenges.ChallengeParticipantsFragment
import com.zendelix.showcase.content.challenges.ChallengeTracksFragment
import com.zendelix.showcase.content.verbose.QuestionsAndAnswersPreviewFragment
import com.zendelix.showcase.content.verbose.VerboseAction
import com.zendelix.showcase.content.verbose.details.ConditionsFragment
import com.zendelix.showcase.content.verbose.details.ElevationProfileFragment
import com.zendelix.showcase.content.verbose.details.GettingThereFragment
import com.zendelix.showcase.content.verbose.details.StatisticsFragment
import com.zendelix.showcase.content.verbose.VerboseActionListener
import com.zendelix.showcase.content.verbose.details.OoiDetailsFragment
import com.zendelix.showcase.content.verbose.views.DetailsModule
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.ooieditor.BasketLiveData

/**
 * The page of one content: it loads the content through the SDK and binds it to the module views
 * of its layout, which tell the page of the actions the user asks for.
 */
class DetailPageFragment : ModuleFragment(), VerboseActionListener,
    AlertDialogFragment.ChoiceDialogListener {

    /**
     * Set only by show; null until the first load succeeds, and onAction and onDialogResult do
     * nothing while it is.
     */
    var ooiDetailed: OoiDetailed? = null
        private set

    /**
     * Scoped to the activity, so the sign-up state is shared with the other fragments of the same
     * activity; lazy because requireActivity needs the fragment attached.
     */
    private val signUp by lazy { ViewModelProvider(requireActivity())[SharedChallengeSignUpViewModel::class.java] }

    /** A comment the user wrote is stored or reaches the platform: the questions on the content are loaded anew. */
    private val commentsReceiver = object : BroadcastReceiver() {
        // The as? cast makes this do nothing when the preview was never added, such as on a
        // comment's own page.
        override fun onReceive(context: Context, intent: Intent) {
            (childFragmentManager.findFragmentByTag(TAG_QUESTIONS) as? QuestionsAndAnswersPreviewFragment)?.refreshComments()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The "*" filter matches updates of any comment; the receiver stays registered for the
        // fragment's whole life, not only while its view exists.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(commentsReceiver, Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.COMMENTS, "*"))
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(commentsReceiver)
        super.onDestroy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_detail_page, container, false)
        setupToolbar(view.findViewById(R.id.toolbar))
        view.findViewById<LoadingStateView>(R.id.loading_state).setOnReloadClickListener { load() }
        // On view recreation, e.g. coming back from a sub-page, the kept content is bound again;
        // only a view without content shows the busy state and loads.
        ooiDetailed?.let { show(view, it) } ?: run { view.findViewById<LoadingStateView>(R.id.loading_state).setState(LoadingStateView.State.BUSY); load() }
        return view
    }

    private fun load() {
        val loadingState = view?.findViewById<LoadingStateView>(R.id.loading_state)
        loadingState?.setState(LoadingStateView.State.BUSY)
        // Used both by the first view and by the reload button; a missing ooi_id argument is sent
        // as an empty id, and only the first returned content is used.
        oa.contents().loadOois(listOf(requireArguments().getString("ooi_id").orEmpty()), null).async { oois ->
            val view = view ?: return@async
            val ooi = oois?.firstOrNull()
            // No content shows the error state, whose reload button calls load again.
            view.findViewById<LoadingStateView>(R.id.loading_state).setState(if (ooi == null) LoadingStateView.State.ERRONEOUS else LoadingStateView.State.IDLE)
            ooi?.let { show(view, it) }
        }
    }

    /**
     * Runs on every new view with the kept content, so each step must bear running again: child
     * fragments are added only when no fragment holds their tag, since the child fragment manager
     * keeps them across view recreation.
     */
    private fun show(view: View, ooi: OoiDetailed) {
        ooiDetailed = ooi
        title = ooi.title
        val glideRequests = OAGlide.with(this)
        val formatter = DateFormatHelper.getFormatter(requireContext())
        view.findViewById<ViewGroup>(R.id.detail_modules).children.filterIsInstance<DetailsModule>().forEach {
            (it as? com.zendelix.showcase.billing.BillingView)?.provide(this, androidx.lifecycle.ViewModelProvider(requireActivity()).get(com.zendelix.showcase.BillingViewModel::class.java))
            // Every module gets this page as listener, so its actions arrive in onAction.
            it.bind(oa, glideRequests, formatter, ooi)
            it.setListener(this)
        }
        // The sections that are pages of their own: the challenges that collect the content (a
        // challenge's page shows its own progress), and the newest question on it.
        val badges = ooi.type != OoiType.CHALLENGE
        // Questions also need OPEN_QUESTIONS to be available for the content.
        val questions = ooi.type != OoiType.COMMENT && VerboseAction.OPEN_QUESTIONS.isAvailable(context, ooi)
        view.findViewById<View>(R.id.detail_challenge_badges).isVisible = badges
        view.findViewById<View>(R.id.detail_questions).isVisible = questions
        (ooi as? Challenge)?.takeIf { it.challengeParticipant != null && !it.isFinished }?.let { offerLeaving(view, it) }
        (ooi as? Challenge)?.let { offerSharing(view, it) }
        (ooi as? Basket)?.takeIf { RepositoryManager.instance(requireContext()).utils().isOwnedContent(it) }?.let { offerEditing(view, it) }
        // After the state is saved a commit would throw, so child fragments are not added then;
        // the visibility and toolbar steps above have already run.
        if (isStateSaved) return
        childFragmentManager.beginTransaction().apply {
            if (badges && childFragmentManager.findFragmentByTag(TAG_BADGES) == null) add(R.id.detail_challenge_badges, ChallengeBadgesFragment.newInstance(ooi.id), TAG_BADGES)
            if (questions && childFragmentManager.findFragmentByTag(TAG_QUESTIONS) == null) add(R.id.detail_questions, QuestionsAndAnswersPreviewFragment.newInstance(relatedOoi(ooi), true), TAG_QUESTIONS)
        }.commit()
    }

    /**
     * The id, title and type of the content, as handed to the questions, reviews and tasks pages.
     */
    private fun relatedOoi(ooi: OoiDetailed) = RelatedOoi.builder().id(ooi.id).title(ooi.title).type(ooi.type).build()

    /**
     * Opens the sub-page that the action asks for on top of the page. The content's sub-pages
     * load it by its id and send their own actions back here.
     */
    override fun onAction(action: VerboseAction) {
        // Actions that arrive before the content has loaded are ignored.
        val ooi = ooiDetailed ?: return
        // Branches that return handle the action themselves; the others yield a page, or null when
        // the content lacks what the page needs (no accessibility report, no sponsors, no point),
        // and a null page opens nothing.
        val page: Fragment? = when (action) {
            VerboseAction.OPEN_DETAILS -> OoiDetailsFragment.newInstance().forContent(ooi.id, this)
            VerboseAction.OPEN_TECHNIQUE_DESCRIPTION -> return describe(action, R.string.technique, R.string.technique_description)
            VerboseAction.OPEN_RISK_DESCRIPTION -> return describe(action, R.string.riskPotential, R.string.riskPotential_description)
            VerboseAction.OPEN_CURRENT_INFORMATION -> ConditionsFragment.create().forContent(ooi.id, this)
            // All the content's conditions, of which its current information shows one.
            VerboseAction.OPEN_CONDITIONS -> ListScreens.create(getString(R.string.currentConditions),
                SnippetListFragment.builder().query(RelatedQuery.builder().id(ooi.id).types(RelatedQuery.Type.CONDITIONS).build()).build(true, false))
            // Reviews and questions use the same page with a different PageType.
            VerboseAction.OPEN_REVIEWS -> QuestionsAndAnswersPage.newInstance(QuestionsAndAnswersPage.PageType.REVIEWS, relatedOoi(ooi), true)
            VerboseAction.OPEN_ACCESSIBILITY_REPORT -> ooi.accessibilityReport?.let { DetailPageFragment.newInstance(it.id, it.type) }
            VerboseAction.EXTENDED_ELEVATION_PROFILE -> ElevationProfileFragment.create().forContent(ooi.id, this)
            VerboseAction.OPEN_STATISTICS -> StatisticsFragment.newInstance(ooi.id).forContent(ooi.id, this)
            VerboseAction.OPEN_RELATED_TRACKS -> ChallengeTracksFragment.newInstance(ooi.id)
            VerboseAction.OPEN_LEADERBOARD -> ChallengeParticipantsFragment.newInstance(ooi.id)
            VerboseAction.OPEN_QUESTIONS -> QuestionsAndAnswersPage.newInstance(QuestionsAndAnswersPage.PageType.QUESTIONS, relatedOoi(ooi), true)
            VerboseAction.OPEN_ORGANIZATION -> (ooi as? Challenge)?.sponsoredBy?.let { sponsors ->
                // One sponsor opens its page, several a list of them.
                sponsors.singleOrNull()?.let { DetailPageFragment.newInstance(it.id, it.type) }
                    ?: ListScreens.create(getString(R.string.challenges_sponsoredby_multiple), SnippetListFragment.builder().ids(sponsors.map { it.id }).build(true, false))
            }
            VerboseAction.OPEN_BOOKING -> return browse(ooi.bookingUrl)
            VerboseAction.OPEN_SHOP_URL -> return browse((ooi as? Literature)?.shopUrl)
            // Both sign-up actions go to the activity's shared sign-up view model instead of
            // opening a page.
            VerboseAction.CHALLENGE_SIGNUP, VerboseAction.REQUEST_CHALLENGE_SIGNUP -> return signUp.signUp(ooi as Challenge)
            VerboseAction.SHOW_KNOWLEDGE_PAGE_EXPLORERS_CHOICE -> KnowledgePage.newInstance(
                KnowledgePage.KnowledgePageConfig(NavigationHelper.NavigationTarget.EXPLORERS_CHOICE, KnowledgePage.KnowledgePageAction.CLOSE)
            )
            // The weather page needs the content's point; without one nothing opens.
            VerboseAction.OPEN_CURRENT_WEATHER -> ooi.asSnippet().point?.let { com.zendelix.showcase.content.verbose.WeatherPage.newInstance(it) }
            // A new task, given by the null id, related to this content.
            VerboseAction.OPEN_TASKS -> EditTaskFragment.create(null, false, relatedOoi(ooi))
            VerboseAction.OPEN_AUDIO_GUIDES_NEARBY -> return com.zendelix.showcase.framework.navigation.NavigationHelper.openAudioGuidesNearby(this, ooi)
            VerboseAction.OPEN_GETTING_THERE_MODULE -> GettingThereFragment.create().forContent(ooi.id, this)
            // The dialog's tag is the action name, which onDialogResult matches to handle the
            // choice.
            VerboseAction.OPEN_GETTING_THERE_DIALOG -> return GettingThereFragment.showChoiceDialog(this, action.name)
            else -> null
        }
        // The action name serves as the navigator's tag for the opened page.
        page?.let { navigator?.open(it, action.name) }
    }

    /** A running challenge the user takes part in: the toolbar offers to leave it, which asks first. */
    private fun offerLeaving(view: View, challenge: Challenge) {
        view.findViewById<Toolbar>(R.id.toolbar).menu.add(Menu.NONE, R.id.challenge_leave, Menu.NONE, R.string.challenge_leave).setOnMenuItemClickListener {
            // The question names the challenge's title, and leave runs only on the positive
            // button.
            AlertDialog.Builder(requireContext())
                .setMessage(getString(R.string.challenge_leave_question, challenge.title))
                .setPositiveButton(R.string.challenge_leave) { _, _ -> leave(challenge) }
                .setNegativeButton(R.string.cancel, null)
                .show()
            // Returning true marks the menu click as handled.
            true
        }
    }

    /** A challenge's page offers to share it. */
    private fun offerSharing(view: View, challenge: Challenge) {
        view.findViewById<Toolbar>(R.id.toolbar).menu.add(Menu.NONE, R.id.challenge_share, Menu.NONE, R.string.challenge_share).setOnMenuItemClickListener {
            NavigationHelper.share(this, challenge)
            true
        }
    }

    /** One of the user's own lists: the toolbar offers to rename it, and to delete it, which asks first; both reach the server through the sync. */
    private fun offerEditing(view: View, basket: Basket) {
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        // show can run again on the same view, e.g. after a reload; an existing delete item means
        // the items were already added, so they are not added twice.
        if (toolbar.menu.findItem(R.id.item_delete) != null) return
        // The empty observer keeps the live data active for the view's lifetime, so list.value can
        // be read in the rename and delete dialogs.
        val list = BasketLiveData(requireActivity().application, basket.id, null).apply { observe(viewLifecycleOwner) {} }
        toolbar.menu.add(Menu.NONE, R.id.list_rename, Menu.NONE, R.string.list_rename).setOnMenuItemClickListener {
            val name = EditText(requireContext()).apply { setText(list.value?.title) }
            AlertDialog.Builder(requireContext())
                .setTitle(R.string.list_rename)
                .setView(name)
                .setPositiveButton(R.string.save) { _, _ ->
                    val renamed = name.text.toString().trim()
                    // An empty name or an unloaded list changes nothing; otherwise the renamed
                    // copy is published, then saved, and the page title changes at once without
                    // waiting for the save.
                    list.value?.takeIf { renamed.isNotEmpty() }?.let { list.publish(it.newBuilder().title(renamed).build()); list.save(); title = renamed }
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
            true
        }
        toolbar.inflateMenu(R.menu.delete_menu)
        toolbar.menu.findItem(R.id.item_delete).setOnMenuItemClickListener {
            AlertDialog.Builder(requireContext())
                .setMessage(R.string.alert_delete_text)
                .setPositiveButton(R.string.delete) { _, _ -> list.publish(null); list.save(onItemSaved = { if (isAdded) navigator?.handleBack() }) }
                .setNegativeButton(R.string.cancel, null)
                .show()
            true
        }
    }

    /** Leaves the challenge here, then on the server through the sync; its page closes. */
    private fun leave(challenge: Challenge) {
        val repositories = RepositoryManager.instance(requireContext())
        repositories.challenges.leave(challenge).async { left ->
            if (left != true) return@async
            AnalyticsTracker.trackChallengeLeave(challenge.id, challenge.title.orEmpty())
            // A user-triggered sync of the challenges sends the leave to the server; its callback
            // is empty.
            repositories.sync(SyncTrigger.USER, Repository.Type.CHALLENGES) {}
            // The page may have been removed while leaving, so it goes back only if still added.
            if (isAdded) navigator?.handleBack()
        }
    }

    /** The way to the content that the user chose in the getting-there dialog. */
    override fun onDialogResult(fragment: AlertDialogFragment, which: Int) {
        // Only the getting-there dialog, found by its tag, is handled; which, the chosen entry, is
        // passed on to navigateTo with the content as snippet.
        if (fragment.tag == VerboseAction.OPEN_GETTING_THERE_DIALOG.name) ooiDetailed?.let { GettingThereFragment.navigateTo(this, it.asSnippet(), which) }
    }

    /** Opens the web page in the browser. */
    private fun browse(url: String?) {
        // Null, empty or blank URLs open nothing, e.g. a content without a booking URL.
        url?.takeIf { it.isNotBlank() }?.let { startActivity(IntentFactory.webIntent(requireContext(), it)) }
    }

    /** Explains a rating scale in a dialog over whatever page shows. */
    private fun describe(action: VerboseAction, @StringRes title: Int, @StringRes description: Int) {
        // Shown in the parent's fragment manager with the action name as tag; title and text are
        // string resources, e.g. R.string.technique with R.string.technique_description.
        AlertDialogFragment.builder()
            .title(getString(title))
            .message(getString(description))
            .positiveButton(getString(android.R.string.ok))
            .build()
            .show(parentFragmentManager, action.name)
    }

    companion object {
        private const val TAG_BADGES = "challenge_badges"
        private const val TAG_QUESTIONS = "questions_preview"

        @JvmStatic
        fun newInstance(id: String, type: OoiType?) = DetailPageFragment().apply {
            arguments = Bundle().apply {
                // The key that load reads to fetch the content.
                putString("ooi_id", id)
                putString("ooi_type", type?.mRawValue)
            }
        }
    }
}
