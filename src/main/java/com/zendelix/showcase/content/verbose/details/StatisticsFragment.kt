/*
 * Shows reach statistics for a content object as labelled rows. onCreateView adds a loading
 * indicator. onActivityCreated then loads and observes the report for the id in the arguments.
 * Rows are added only once both the report and the detailed object with its meta are present. A
 * null report puts the indicator into its error state, whose reload click asks the view model to
 * refresh. The companion decides which objects get this screen and builds instances with the
 * arguments it needs.
 */
package com.zendelix.showcase.content.verbose.details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import com.zendelix.alpenverein.R
import com.zendelix.format.DateFormatHelper
import com.zendelix.format.DateFormatter
import com.zendelix.sdk.objects.contentreach.ContentReachReport
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.framework.views.LoadingStateView
import kotlin.jvm.JvmStatic

class StatisticsFragment : BaseDetailsFragment() {

    /**
     * Stays null until a non-null report arrives, and addReachRows adds nothing while it is null.
     */
    private var reachReport: ContentReachReport? = null

    private var loadingView: LoadingStateView? = null
    private var dateFormatter: DateFormatter? = null

    /**
     * Runs after onCreateView, so loadingView and dateFormatter already exist when the busy state
     * is set here.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        loadingView?.setState(LoadingStateView.State.BUSY)

        // The key matches the one newInstance writes.
        val id = arguments?.getString("ooi_id") ?: return
        viewModel().loadContentReach(id).observe(viewLifecycleOwner) { report ->
            onReportLoaded(report)
        }
    }

    private fun onReportLoaded(report: ContentReachReport?) {
        if (report != null) {
            loadingView?.setState(LoadingStateView.State.IDLE)

            // The report is stored before the call on detailed(), so rows built afterwards can
            // read it.
            reachReport = report
            detailed()?.apply(this@StatisticsFragment)
        } else {
            loadingView?.setState(LoadingStateView.State.ERRONEOUS)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        dateFormatter = DateFormatHelper.create(requireContext()).dateFormatter()

        loadingView = LoadingStateView(requireContext()).apply {
            setPaddingRelative(
                0,
                resources.getDimension(R.dimen.activity_vertical_margin).toInt(),
                0,
                0
            )
            setOnReloadClickListener { viewModel().refresh() }
            addContentView(this, MATCH_PARENT, WRAP_CONTENT)
        }

        return view
    }

    override fun onOoiDetailed(detailed: OoiDetailed) {
        addReachRows()
    }

    private fun addReachRows() {
        // Rows need both the report and the detailed object's meta, and if either is missing
        // nothing is added.
        if (reachReport == null) {
            return
        }

        val meta = detailed()?.meta ?: return

        val formatted = dateFormatter?.format(meta.timestamp?.createdAt)
        // An empty value is shown when the formatter or its result is null.
        addRow(R.string.cr_createdAt, formatted?.format(131092) ?: "")

        reachReport?.reaches?.also { reaches ->
            if (reaches.teasers > 0) {
                addRow(R.string.cr_teasers, reaches.teasers.toString())
            }
            if (reaches.details > 0) {
                addRow(R.string.cr_details, reaches.details.toString())
            }
            if (reaches.actions > 0) {
                addRow(R.string.actions, reaches.actions.toString())
            }
            if (reaches.downloads > 0) {
                addRow(R.string.print_and_download, reaches.downloads.toString())
            }
        }

        addRow(R.string.oaRanking, meta.ranking.toString(), R.color.oa_gray_background)
    }

    companion object {

        @JvmStatic
        fun isAvailableFor(detailed: OoiDetailed): Boolean {
            // Only tours qualify. A tour without the premium label always does, and a premium one
            // only when meta.premium.isUserAccess is true, so a premium tour with null meta gives
            // false.
            return if (detailed.type == OoiType.TOUR) {
                val tour = detailed as Tour

                val isPremium = tour.hasLabel(Label.PREMIUM)
                !isPremium || tour.meta?.premium?.isUserAccess == true
            } else {
                false
            }
        }

        @JvmStatic
        fun newInstance(id: String) = StatisticsFragment().apply {
            // The ooi_id value is read back in onActivityCreated.
            val args = Bundle()
            args.putInt("module_title_id", R.string.statistics)
            args.putString("ooi_id", id)
            arguments = args
        }
    }
}
