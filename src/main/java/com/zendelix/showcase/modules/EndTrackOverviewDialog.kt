/*
 * Shows a dialog summarising a finished track. newInstance copies the track's length, minimal
 * duration, ascent and descent into the argument bundle, along with two height limits taken from
 * the screen size. onCreateView reads those values back to fill a two-row quick-facts view. The
 * toolbar's back arrow only dismisses the dialog, while the left and right buttons first notify
 * the optional Listener and then dismiss. Keys written in newInstance must match the keys read in
 * onCreateView, including "descant".
 */
package com.zendelix.showcase.modules

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.zendelix.alpenverein.R
import com.zendelix.format.DateFormatHelper
import com.zendelix.framework.views.ViewFinder
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.dialog.BaseDialog
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.framework.views.ThreeColumnQuickFactsView

class EndTrackOverviewDialog : BaseDialog() {

    /**
     * Callback for the two buttons: onPrimaryAction follows the left button and onSecondaryAction
     * follows the right one.
     */
    interface Listener {
        fun onPrimaryAction()
        fun onSecondaryAction()
    }

    // views
    private var quickFacts: ThreeColumnQuickFactsView? = null
    private var leftButton: StandardButton? = null
    private var rightButton: StandardButton? = null

    // stores listener references
    @BaseFragment.FragmentArgument
    private var listener: Listener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val output = ViewFinder.create(R.layout.fragment_end_track_overview, inflater.context, container)

        output.bind<Toolbar>(R.id.toolbar).apply {
            setNavigationIcon(R.drawable.ic_arrow_back_24dp)
            setNavigationContentDescription(com.zendelix.navigation.R.string.back)
            setTitle(com.zendelix.navigation.R.string.finish_tracking_title_shortfacts)
            setTitleTextColor(ContextCompat.getColor(requireContext(), com.zendelix.navigation.R.color.customer_colors__app_bar_text))
            setNavigationOnClickListener { onNavigationClick(it) }
        }

        // buttons
        leftButton = output.bind(R.id.button_left)
        rightButton = output.bind(R.id.button_right)
        leftButton?.setOnClickListener { onLeftButtonClick(it) }
        rightButton?.setOnClickListener { onRightButtonClick(it) }

        // quick facts
        quickFacts = output.bind(R.id.quick_facts)

        // Clears the quick-facts view before both rows are set from the arguments.
        quickFacts?.reset()

        // Each value falls back to zero when the bundle is null, and a key missing from a non-null
        // bundle also reads as zero. A dialog built from a null track or from missing metrics
        // therefore shows zero for that fact.
        with(arguments) {
            val length = this?.getInt("length") ?: 0
            val duration = this?.getDouble("duration") ?: 0.0
            val ascent = this?.getInt("ascent") ?: 0
            val descent = this?.getInt("descant") ?: 0

            val formatter = DateFormatHelper.create(requireContext())
            val durationFormat = formatter.durationFormatter()
            val distanceFormat = formatter.distanceFormatter()

            // The first row pairs the formatted length with the formatted duration; the second row
            // pairs ascent with descent, both passed through the same distance formatter.
            quickFacts?.setRow(ThreeColumnQuickFactsView.Row.FIRST,
                    R.drawable.ic_arrow_left_right_16dp, String.format(distanceFormat.format(length)), null, false,
                    R.drawable.ic_clock_16dp, durationFormat.format(duration).formatWith(true), null, false, false
            )

            quickFacts?.setRow(ThreeColumnQuickFactsView.Row.SECOND,
                    R.drawable.ic_caret_up, String.format(distanceFormat.format(ascent)), null, false,
                    R.drawable.ic_caret_down, String.format(distanceFormat.format(descent)), null, false
            )
        }

        return output.root()
    }

    private fun onNavigationClick(view: View) {
        dismiss()
    }

    /**
     * The listener is optional; when none is set, the click still dismisses the dialog.
     */
    private fun onLeftButtonClick(view: View) {
        listener?.onPrimaryAction()
        dismiss()
    }

    private fun onRightButtonClick(view: View) {
        listener?.onSecondaryAction()
        dismiss()
    }

    companion object {
        @JvmStatic
        fun newInstance(context: Context, track: Track?): EndTrackOverviewDialog {
            val arguments = Bundle()

            // sizes for layout params
            val displayMetrics = context.resources.displayMetrics
            val height = displayMetrics.heightPixels
            val width = displayMetrics.widthPixels
            // The portrait limit is half the screen height rounded to the nearest pixel, and the
            // landscape limit is the shorter screen side; on a 1080 x 1920 display these store 960
            // and 1080.
            arguments.putInt("max_height_portrait", Math.rint((height / 2f).toDouble()).toInt())
            arguments.putInt("max_height_landscape", Math.rint(Math.min(height, width).toDouble()).toInt())

            // put track data
            track?.metrics?.let {
                arguments.putInt("length", it.length)
            }
            track?.metrics?.duration?.let {
                arguments.putDouble("duration", it.minimal)
            }
            track?.metrics?.elevation?.let {
                arguments.putInt("ascent", it.ascent)
            }
            track?.metrics?.elevation?.let {
                // Stored under "descant", the same key onCreateView reads for the descent value.
                arguments.putInt("descant", it.descent)
            }

            return EndTrackOverviewDialog().apply {
                this.arguments = arguments
            }
        }
    }

}
