/*
 * Shows a challenge's participants as a vertical list, fed by a ChallengeParticipantsPager that is
 * built once per fragment instance in onCreate. The pager's observed lists replace the adapter's
 * items. Reaching the bottom of the list asks the pager for the next page.
 */
package com.zendelix.showcase.content.challenges

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.alpenverein.R
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.ooieditor.ChallengeParticipantsPager

/**
 * A challenge's leaderboard: its participants by place, the next page loading as the list
 * scrolls to its end.
 */
class ChallengeParticipantsFragment : ModuleFragment() {

    private lateinit var participants: ChallengeParticipantsPager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built in onCreate rather than onCreateView, so the pager and its loaded pages outlive a
        // recreated view; it loads PAGE_SIZE participants per page for the challenge id from the
        // arguments.
        participants = ChallengeParticipantsPager(requireActivity().application, PAGE_SIZE, requireArguments().getString(ARG_OOI_ID).orEmpty(), true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_challenge_participants, container, false)
        setupToolbar(view.findViewById(R.id.toolbar))
        val adapter = ChallengeParticipantAdapter(this)
        view.findViewById<RecyclerView>(R.id.participants_list).apply {
            layoutManager = LinearLayoutManager(requireContext())
            this.adapter = adapter.recyclerAdapter
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // canScrollVertically(1) is false once the bottom is reached. onScrolled runs
                    // on each scroll step, and RecyclerView also calls it after a layout pass, so
                    // this can call loadNextPage several times while the bottom is shown.
                    if (!recyclerView.canScrollVertically(1)) participants.loadNextPage()
                }
            })
        }
        // Observed with the view's lifecycle, so the observation ends with each view and a rebuilt
        // view observes afresh.
        participants.observe(viewLifecycleOwner) { adapter.setItems(it) }
        return view
    }

    companion object {
        private const val ARG_OOI_ID = "ooi_id"
        const val PAGE_SIZE = 5

        @JvmStatic
        fun newInstance(challengeId: String) = ChallengeParticipantsFragment().apply {
            arguments = Bundle().apply {
                // The title goes under the same key that ChallengesModule uses for its screen
                // title.
                putInt("module_title_id", R.string.challenges_leaderboard)
                putString(ARG_OOI_ID, challengeId)
            }
        }
    }
}
