/*
 * Shows a challenge's tracks as two snippet lists: the tracks added to the challenge and the
 * invalid, disqualified ones. onCreate reads the challenge id from the arguments set by
 * newInstance and creates the view model. Once the activity exists, the fragment observes the view
 * model's challenge for the view's lifecycle. Each emission passes through onChanged and
 * showChallenge to showChallengeTracks, which replaces both list fragments in one transaction.
 * Snippet taps open the snippet, and the disqualified-tracks action opens a knowledge page.
 */
package com.zendelix.showcase.content.challenges

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.alpenverein.R
import com.zendelix.format.DateFormatHelper
import com.zendelix.framework.views.ViewFinder
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.viewmodel.ChallengeRelatedTracksViewModel
import com.zendelix.showcase.content.snippet.SnippetConfig
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.verbose.KnowledgePage
import com.zendelix.showcase.content.verbose.views.DividerView
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.framework.icons.FragmentUtils

/**
 * The fragment is its own observer of the challenge data and its own listener for snippet taps and
 * snippet config actions.
 */
class ChallengeTracksFragment : ModuleFragment(), Observer<Any?>, SnippetListFragment.SnippetClickListener,
        SnippetConfig.SnippetConfigListener {

    /**
     * The cast expects a Challenge or null; any other value throws ClassCastException.
     */
    override fun onChanged(responseObject: Any?) {
        showChallenge(responseObject as Challenge?)
    }

    /**
     * Set in onCreate; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var challengeId: String

    private lateinit var viewModel: ChallengeRelatedTracksViewModel

    private lateinit var formatter: DateFormatHelper

    private var divider: DividerView? = null

    private lateinit var trackList: ChallengeFormatter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing id makes requireNotNull throw IllegalArgumentException with this message.
        challengeId = requireNotNull(arguments?.getString(ARG_OOI_ID)) {
            "Must not be started without ooiId argument"
        }

        // The view model is scoped to this fragment, so it is kept across configuration changes
        // that recreate the fragment.
        viewModel = ViewModelProvider(this).get(ChallengeRelatedTracksViewModel::class.java)

        formatter = DateFormatHelper.create(requireContext())

        trackList = ChallengeFormatter(requireContext())
    }

    /**
     * The toolbar and content container are set up while the view is created, and the divider is
     * kept for showChallengeTracks.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
        = ViewFinder.inflate(R.layout.fragment_challenge_related_tracks_module, inflater, container).apply {
            setupToolbar(find(R.id.toolbar))
            markAttached(find<LinearLayout>(R.id.challenge_track_content_container))
            divider = find<DividerView>(R.id.divider)
        }.rootView

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Observing with viewLifecycleOwner stops updates once the view is destroyed and avoids a
        // second observer when the view is recreated.
        viewModel.getChallenge(challengeId).observe(viewLifecycleOwner, this)
    }

    private fun showChallengeTracks(challenge: Challenge?) {
        // A single transaction puts both the qualified and disqualified list fragments in place of
        // those of an earlier emission, so either both lists appear or neither does.
        val fragmentTransaction = childFragmentManager.beginTransaction()

        // The qualified list uses the ids of the participant's added tracks; with no challenge or
        // participant it gets asIdList(null).
        val config = SnippetConfig.builder()
                .showHeader(true)
                .showFooter(true)
                .setList(createTrackList(CollectionUtils.asIdList(challenge?.challengeParticipant?.addedTracks?.toList())))

        // Replacing under a fixed tag swaps out any earlier qualified list in that container.
        fragmentTransaction.replace(R.id.challenge_qualified_tracks_container, config.build(), "qualified_tracks_fragment")

        // The divider is updated only when invalidTracks is present: two invalid tracks show it,
        // zero hide it, and a null list leaves it as it was.
        challenge?.challengeParticipant?.invalidTracks?.let {
            divider?.visibility = if (it.size > 0) View.VISIBLE else View.GONE
        }

        // The disqualified list uses the ids of the invalid tracks and adds a title, a help entry,
        // a header and a footer.
        fragmentTransaction.replace(R.id.my_challenges_disqualified_tracks_container, SnippetConfig.builder()
                .title(getString(R.string.challenges_otherRejectedTracks))
                .helpTitle(R.string.help_title)
                .showHelp(true)
                .showHeader(true)
                .showFooter(true)
                .setList(createTrackList(CollectionUtils.asIdList(challenge?.challengeParticipant?.invalidTracks?.toList())))
                .build(), "disqualified_tracks_fragment")

        // If committing is not allowed now, the transaction is dropped and neither list is put in.
        if (FragmentUtils.canUse(this)) {
            fragmentTransaction.commit()
        }
    }

    /**
     * Both lists share this builder: vertical, no pull to refresh, no nested scrolling, no ads,
     * and itemsClickable given (true, false).
     */
    private fun createTrackList(ids: List<String>): SnippetListFragment.SnippetListBuilder {
        return SnippetListFragment.builder()
                .ids(ids)
                .swipeToRefresh(false)
                .nestedScrolling(false)
                .itemsClickable(true, false)
                .enableAds(false)
                .orientation(RecyclerView.VERTICAL)
    }

    fun showChallenge(challenge: Challenge?) {
        showChallengeTracks(challenge)
    }

    /**
     * Opening is delegated along with the list fragment that reported the tap.
     */
    override fun onSnippetClicked(fragment: SnippetListFragment, snippet: OoiSnippet) {
        NavigationHelper.openSnippet(fragment, snippet)
    }

    /**
     * Opens the disqualified-tracks knowledge page with the CLOSE action.
     */
    override fun onShowDisqualifiedTracks(config: SnippetConfig?) {
        NavigationHelper.navigate(this, KnowledgePage.KnowledgePageConfig(NavigationHelper.NavigationTarget.CHALLENGES_DISQUALIFIED_TRACKS, KnowledgePage.KnowledgePageAction.CLOSE))
    }

    companion object {
        /**
         * Bundle key for the challenge id, read back in onCreate.
         */
        const val ARG_OOI_ID = "ooi_id"

        /**
         * Creates a new tracks module for the challenge with the given id.
         */
        @JvmStatic
        fun newInstance(ooiId: String): ChallengeTracksFragment {
            val fragment = ChallengeTracksFragment()

            fragment.arguments = Bundle().apply {
                // The title resource is stored under module_title_id next to the id; this class
                // never reads it back.
                putInt("module_title_id", R.string.challenges_tracks)
                putString(ARG_OOI_ID, ooiId)
            }

            return fragment
        }
    }
}
