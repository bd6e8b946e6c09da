/*
 * Shows the user's challenges in one compact list under a toolbar with pull-to-refresh, and
 * rebuilds that list each time the page view model emits. onCreate gets the view models and
 * formatters. onCreateView wires the toolbar menu, the refresh gesture and the reload button to
 * the page view model. onActivityCreated observes challenge lists and sign-up events for the
 * lifetime of the view. Each emission is split into running, goal-reached and finished groups,
 * each sorted by its own comparator, and their ids are joined in that order; a terms dialog raised
 * by a sign-up event reports its button back through onDialogResult.
 */
package com.zendelix.showcase.modules

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zendelix.alpenverein.R
import com.zendelix.format.DateFormatHelper
import com.zendelix.framework.util.DimensionUtils
import com.zendelix.framework.views.ViewFinder
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.FirebaseAppAnalytics
import com.zendelix.showcase.architecture.viewmodel.ChallengePageViewModel
import com.zendelix.showcase.architecture.viewmodel.SharedChallengeSignUpViewModel
import com.zendelix.showcase.content.PagerListFragmentEmptyViewConfiguration
import com.zendelix.showcase.content.challenges.ChallengeFormatter
import com.zendelix.showcase.content.snippet.SnippetContainerFragment
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.framework.icons.FragmentUtils
import com.zendelix.showcase.framework.views.LoadingStateView

class MyChallengesFragment : ModuleFragment(), SnippetListFragment.SnippetClickListener,
    AlertDialogFragment.ChoiceDialogListener {

    private lateinit var viewModel: ChallengePageViewModel
    private lateinit var sharedChallengeSignUpViewModel: SharedChallengeSignUpViewModel
    private var contentLoader: DateFormatHelper? = null
    private lateinit var challengesUtils: ChallengeFormatter
    private var loadingStateView: LoadingStateView? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both view models are scoped to this fragment, so they outlive configuration changes and
        // are cleared when the fragment is destroyed.
        viewModel = ViewModelProvider(this)[ChallengePageViewModel::class.java]
        sharedChallengeSignUpViewModel = ViewModelProvider(this)[SharedChallengeSignUpViewModel::class.java]
        contentLoader = DateFormatHelper.create(requireContext())
        challengesUtils = ChallengeFormatter(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView =
            ViewFinder.inflate(R.layout.fragment_my_challenges_module, inflater, container)
        // The toolbar lookup may yield null, so every toolbar step below is a null-safe call.
        val toolbar: Toolbar? = rootView.findViewById(R.id.toolbar)
        setupToolbar(toolbar)
        toolbar?.inflateMenu(R.menu.challenges_menu)
        val findItem = toolbar?.menu?.findItem(R.id.my_challenge_menu)
        // The inflated menu also contains the my-challenges entry, which is hidden here; only the
        // all-challenges item is handled, and returning false leaves other item ids unconsumed.
        findItem?.isVisible = false
        toolbar?.setOnMenuItemClickListener { item: MenuItem ->
            when (item.itemId) {
                R.id.all_challenge_menu -> {
                    FirebaseAppAnalytics.trackChallengesRecommendedShowAll()
                    navigationDelegate.navigateTo(AllChallengesFragment.newInstance(), null)
                    return@setOnMenuItemClickListener true
                }

                else -> return@setOnMenuItemClickListener false
            }
        }
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout)
        // 180 dp is converted to pixels for the device density, so the pull distance is the same
        // physical length on every screen.
        swipeRefreshLayout?.setDistanceToTriggerSync(DimensionUtils.dpToPx(requireContext(), 180f))
        // The spinner started here is only cleared in the runOnCommit callback of showChallenges.
        swipeRefreshLayout?.setOnRefreshListener { viewModel.refresh() }
        loadingStateView = rootView.findViewById(R.id.loading_state)
        loadingStateView?.setOnReloadClickListener {
            viewModel.reload()
            loadingStateView?.setState(LoadingStateView.State.BUSY)
        }
        // The screen starts busy and is switched to idle only after the first list fragment is
        // committed.
        loadingStateView?.setState(LoadingStateView.State.BUSY)
        val view = rootView.root
        markAttached(view)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Observing with viewLifecycleOwner removes these observers when the view is destroyed, so
        // a recreated view does not stack duplicate observers.
        viewModel.challenges().observe(
            viewLifecycleOwner
        ) { challenges: List<OoiDetailed>? -> showChallenges(challenges) }
        sharedChallengeSignUpViewModel.signUpEvents().observe(viewLifecycleOwner) { event ->
            if (event != null) {
                if (event.shouldShowTerms()) {
                    val dialog = event.createTermsDialog(requireContext())
                    // This tag must match the one checked in onDialogResult, or the dialog's
                    // answer is ignored.
                    val tag = "terms_conditions_dialog"
                    if (dialog != null) {
                        showDialog(dialog, tag)
                    }
                }
            }
        }
    }

    private fun showChallenges(challenges: List<OoiDetailed>?) {
        // Each item below is cast to Challenge, so a list holding any other OoiDetailed type
        // throws ClassCastException.
        if (!FragmentUtils.isAttached(this)) {
            return
        }
        val transaction = childFragmentManager.beginTransaction()
        // Running challenges whose progress is known and below 100 percent
        val challengesList = challenges?.filter { item: OoiDetailed ->

            (item as Challenge).isRunning && (item.challengeParticipant?.progress?.percentageCompleted
                ?: 100.0) < 100.0
        }

        val runningSorted = challengesList
            ?.sortedWith(ProgressComparator())
            ?.mapNotNull { it.id }

        // Goal-reached is decided by the formatter and is independent of isRunning or isFinished.
        val completedSorted = challenges?.filter {
            challengesUtils.isGoalReached(it as Challenge)
        }?.sortedWith(CompletedDateComparator())?.mapNotNull { it.id }

        val finishedSorted = challenges?.filter {
            (it as Challenge).isFinished
        }?.sortedWith(EndDateComparator())?.mapNotNull { it.id }

        // A challenge that matches more than one filter adds its id once per group. A null
        // challenge list gives an empty id list, and the snippet list then shows its empty state.
        val ids = (runningSorted.orEmpty() + completedSorted.orEmpty() + finishedSorted.orEmpty())

        val fragment = SnippetContainerFragment.builder()
            .setCompact(true)
            .setSnippetBuilder(buildSnippetConfig(ids))
            .createFragment()
        // Replacing under the same container and tag swaps out the list built for the previous
        // emission.
        transaction.replace(R.id.my_challenges_container, fragment, "my_challenges_fragment")
        // The callback runs only after the commit executes, so the loading view and refresh
        // spinner clear once the new list is in place.
        transaction.runOnCommit {
            loadingStateView?.setState(LoadingStateView.State.IDLE)
            swipeRefreshLayout?.isRefreshing = false
        }
        // If the fragment detached during the build, nothing is committed and the callback never
        // runs.
        if (FragmentUtils.isAttached(this)) {
            transaction.commit()
        }
    }

    /**
     * Ids keep the order given. Swipe-to-refresh and nested scrolling are disabled inside the list
     * because the outer layout handles refreshing.
     */
    private fun buildSnippetConfig(ids: List<String>): SnippetListFragment.SnippetListBuilder {
        return SnippetListFragment.builder().ids(ids)
            // small list mode
            .mode(1)
            .swipeToRefresh(false)
            .nestedScrolling(false)
            .itemsClickable(true, false)
            .enableAds(false)
            .orientation(RecyclerView.VERTICAL)
            .emptyState(
                PagerListFragmentEmptyViewConfiguration.builder()
                    .imageRes(R.drawable.ic_challenges_empty)
                    .includeAdView(false)
                    .text(requireContext().getString(com.zendelix.navigation.R.string.challenges_empty_title))
                    .build()
            )
    }

    override fun onSnippetClicked(fragment: SnippetListFragment, snippet: OoiSnippet) {
        NavigationHelper.openSnippet(fragment, snippet)
    }

    /**
     * Only the positive button counts as acceptance; any other result code is passed on as a
     * refusal.
     */
    override fun onDialogResult(fragment: AlertDialogFragment, resultCode: Int) {
        if ("terms_conditions_dialog" == fragment.tag) {
            sharedChallengeSignUpViewModel.onTermsResult(resultCode == DialogInterface.BUTTON_POSITIVE)
        }
    }

    /**
     * The comparison is descending because b is compared before a: with 80 and 30,
     * compareValues(30, 80) is negative, so 80 sorts first. Null progress ranks below any value,
     * so it sorts last.
     */
    internal class ProgressComparator : Comparator<OoiDetailed> {
        override fun compare(a: OoiDetailed, b: OoiDetailed): Int {
            return compareValues(
                (b as Challenge).challengeParticipant?.progress?.percentageCompleted,
                (a as Challenge).challengeParticipant?.progress?.percentageCompleted
            )
        }
    }

    /**
     * Most recent completion first; a participant without a completion date sorts last.
     */
    internal class CompletedDateComparator : Comparator<OoiDetailed> {
        override fun compare(a: OoiDetailed, b: OoiDetailed): Int {
            return compareValues(
                (b as Challenge).challengeParticipant?.completedDateTime,
                (a as Challenge).challengeParticipant?.completedDateTime
            )
        }
    }

    /**
     * Latest end date first; a null end date sorts last.
     */
    internal class EndDateComparator : Comparator<OoiDetailed> {
        override fun compare(a: OoiDetailed, b: OoiDetailed): Int {
            return compareValues(
                (b as Challenge).endDateTime, (a as Challenge).endDateTime
            )
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(): MyChallengesFragment {
            // The title is stored as a string resource id under module_title_id, not as text.
            val args = Bundle()
            args.putInt(
                "module_title_id", com.zendelix.navigation.R.string.challenges_title_mychallenges
            )
            val fragment = MyChallengesFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
