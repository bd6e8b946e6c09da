package com.zendelix.showcase.tourplanner

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.zendelix.alpenverein.R
import com.zendelix.framework.util.DimensionUtils
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.location.TourPlannerViewModel

/**
 * The planned tour's points as a list, each with its letter: a tap selects a point, its arrow
 * moves it up one place. Buttons add a point and show the map.
 */
class TourPlannerSegmentsFragment : BaseFragment() {

    interface TourPlannerSegmentsListener {
        fun onShowMapClicked(segmentsFragment: TourPlannerSegmentsFragment)
        fun onAddPointClicked(segmentsFragment: TourPlannerSegmentsFragment, segmentIndex: Int, fromSnippet: OoiSnippet?)
    }

    @BaseFragment.FragmentArgument
    private var listener: TourPlannerSegmentsListener? = null

    private lateinit var viewModel: TourPlannerViewModel
    private var rows: LinearLayout? = null
    private var scroll: ScrollView? = null
    private var tour: Tour? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val parent = requireParentFragment()
        viewModel = ViewModelProvider(parent).get(TourPlannerViewModel::class.java)
        val rows = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val buttons = LinearLayout(context).apply {
            addView(Button(context).apply {
                setText(R.string.tourplanner_add_point)
                setOnClickListener { listener?.onAddPointClicked(this@TourPlannerSegmentsFragment, tour?.path?.segments?.size ?: 0, null) }
            })
            addView(Button(context).apply {
                setText(R.string.map)
                setOnClickListener { listener?.onShowMapClicked(this@TourPlannerSegmentsFragment) }
            })
        }
        val scroll = ScrollView(context).apply { addView(rows) }
        this.rows = rows
        this.scroll = scroll
        // The same arguments as the planner's, so either may open the tour first.
        val arguments = parent.arguments
        viewModel.openTour(arguments?.getString("ooi_id"), arguments?.getBoolean("editing_mode", false) ?: false)
            .observe(viewLifecycleOwner) { tour -> this.tour = tour; bind() }
        viewModel.selectedSegmentId.observe(viewLifecycleOwner) { bind() }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(buttons)
            addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        rows = null
        scroll = null
    }

    /** Highlights the selected point; scrolled to when asked. */
    fun showSelection(scrollTo: Boolean) {
        bind()
        val index = tour?.path?.segments?.indexOfFirst { it.id == viewModel.selectedSegmentId.value } ?: -1
        if (scrollTo && index >= 0) rows?.getChildAt(index)?.let { row -> scroll?.post { scroll?.smoothScrollTo(0, row.top) } }
    }

    private fun bind() {
        val rows = rows ?: return
        rows.removeAllViews()
        val padding = DimensionUtils.dpToPx(rows.context, 12f)
        tour?.path?.segments.orEmpty().forEachIndexed { index, segment ->
            val point = segment.point
            val title = segment.meta.title ?: point?.let { String.format("%.5f, %.5f", it.latitude, it.longitude) }.orEmpty()
            val row = LinearLayout(rows.context).apply {
                setPadding(padding, padding, padding, padding)
                if (segment.id == viewModel.selectedSegmentId.value) setBackgroundColor(Color.LTGRAY)
                addView(TextView(context).apply { text = "${TourPlannerViewModel.letterFor(index)}  $title" },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                if (index > 0) addView(TextView(context).apply {
                    text = "↑"
                    setPadding(padding, 0, padding, 0)
                    setOnClickListener { viewModel.moveSegment(index, index - 1) }
                })
                setOnClickListener { viewModel.selectedSegmentId.value = segment.id }
            }
            rows.addView(row)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = TourPlannerSegmentsFragment()
    }
}
