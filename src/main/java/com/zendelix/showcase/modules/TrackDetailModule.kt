/*
 * The view model is scoped to this fragment and loads the track by the id from the arguments in
 * onCreate. The view is built in code: a toolbar, a range slider from 0 to 1, and reset and save
 * buttons. The slider is enabled once the crop state is non-null. Releasing the range applies it,
 * reset restores the view model and the slider to the full range, and save only asks the view
 * model to save. Closing waits for the CLOSE_SAVED navigation event.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.slider.RangeSlider
import com.zendelix.alpenverein.R
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.viewmodel.EditViewModelBase.EditorAction
import com.zendelix.showcase.viewmodel.TrackCropViewModel

/**
 * The crop screen of a recorded track: a range over the whole recording picks the part to keep;
 * reset brings back the whole track, save stores the cropped one and closes.
 */
class TrackDetailModule : ModuleFragment() {

    private lateinit var viewModel: TrackCropViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(TrackCropViewModel::class.java)
        // Runs on every onCreate, including after recreation; a missing "ooi_id" passes null.
        viewModel.loadTrack(requireActivity().application, arguments?.getString("ooi_id"), null)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFFFFFFFF.toInt())
            isClickable = true
        }
        val toolbar = Toolbar(context)
        root.addView(toolbar)
        setupToolbar(toolbar)

        // Disabled until the track's samples are ready; a moved range is applied when let go.
        val slider = RangeSlider(context).apply {
            valueFrom = 0f
            valueTo = 1f
            // Both thumbs start at the ends, selecting the whole 0 to 1 range.
            values = listOf(0f, 1f)
            isEnabled = false
            addOnSliderTouchListener(object : RangeSlider.OnSliderTouchListener {
                override fun onStartTrackingTouch(slider: RangeSlider) {}

                override fun onStopTrackingTouch(slider: RangeSlider) {
                    // Applied only on release, not while dragging, so the view model gets one call
                    // per gesture, with the lower thumb first.
                    viewModel.applyCropRange(slider.values[0].toDouble(), slider.values[1].toDouble())
                }
            })
        }
        root.addView(slider)

        val buttons = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        buttons.addView(Button(context).apply {
            setText(R.string.undo_crop)
            setOnClickListener {
                viewModel.resetCrop()
                // The slider is reset together with the view model so that the thumbs match the
                // whole track again.
                slider.values = listOf(0f, 1f)
            }
        })
        buttons.addView(Button(context).apply {
            setText(R.string.save)
            // Does not close here; the screen closes through the navigation event below once
            // saving has finished.
            setOnClickListener { viewModel.saveCrop() }
        })
        root.addView(buttons)

        // A null crop state disables the slider again.
        viewModel.getCropState().observe(viewLifecycleOwner) { state -> slider.isEnabled = state != null }
        // Every editor action other than CLOSE_SAVED is ignored here.
        viewModel.navigationEvents.observe(viewLifecycleOwner) { action ->
            if (action == EditorAction.CLOSE_SAVED) closeFragment()
        }

        markAttached(root)
        return root.also { mBaseView = it }
    }

    companion object {
        @JvmStatic
        fun newInstance(trackId: String): TrackDetailModule = TrackDetailModule().apply {
            arguments = Bundle().apply {
                putString("ooi_id", trackId)
                putInt("module_title_id", R.string.crop_track)
            }
        }
    }
}
