/*
 * Shows an edit screen for a tour's set of expositions, plus optional detail blocks chosen by the
 * caller. newInstance stores the current expositions and the blocks to show as enum ordinals in
 * the arguments. onCreateView takes the selection from saved state, or from the arguments on first
 * creation, makes the requested blocks visible, hands the selection to the EditExpositionView and
 * subscribes to it. Each change is forwarded to the listener and kept in selectedExpositions,
 * which onSaveInstanceState writes back as ordinals.
 */
package com.zendelix.showcase.content.edit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zendelix.alpenverein.R
import com.zendelix.framework.views.ViewFinder
import com.zendelix.sdk.objects.ooi.Exposition
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.platformdata.ResolvableView
import com.zendelix.showcase.framework.AppLog
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.views.EditExpositionView

class ExpositionEditFragment : ModuleFragment(), EditExpositionView.ExpositionListener {

    @BaseFragment.FragmentArgument
    private var listener: ExpositionListener? = null

    /**
     * Null means no selection was ever loaded or made. It is kept as a HashSet so it can be turned
     * into ordinals when the state is saved.
     */
    private var selectedExpositions: HashSet<Exposition>? = null

    private var expositionView: EditExpositionView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val dataBinder = ViewFinder.inflate(R.layout.fragment_edit_specific_details_module, inflater, container)

        setupToolbar(dataBinder.findViewById(R.id.toolbar))

        expositionView = dataBinder.findViewById<EditExpositionView>(R.id.edit_details_exposition)

        // A restored state takes precedence over the arguments, even if it holds no selection
        val expositions = if (savedInstanceState != null) {
            // The ordinals are turned back into constants by their position in
            // Exposition.values(), so saved values only map correctly while the enum order is
            // unchanged. For example, [0, 2] becomes the first and third constants.
            savedInstanceState
                .getIntArray("exposition")
                ?.mapTo(mutableSetOf()) { Exposition.values()[it] }
        } else {
            arguments
                ?.getIntArray("exposition")
                ?.mapTo(mutableSetOf()) { Exposition.values()[it] }
        }

        selectedExpositions = expositions?.toHashSet()

        // This entry is only written for tours, so for other types no block is made visible here
        // and the layout's own visibility applies.
        arguments
            ?.getIntArray("resolvable_views")
            ?.map { ResolvableView.values()[it] }
            ?.forEach { resolvableView ->
                when (resolvableView) {
                    ResolvableView.EXPOSITION_AND_RISK_POTENTIAL_EDIT -> {
                        dataBinder.findViewById<View>(R.id.edit_details_exposition_block)?.visibility = View.VISIBLE
                    }
                    ResolvableView.BELAY_BLOCK_EDIT -> {
                        dataBinder.findViewById<View>(R.id.edit_details_belay_block)?.visibility = View.VISIBLE
                    }
                    else -> {
                        // Any other view type is only logged; no block is shown for it.
                        AppLog.warn(javaClass.name, "Current Block not supported: ${resolvableView.mRawValue}")
                    }
                }
            }

        // The selection is pushed into the view only when one exists; with null the view keeps its
        // initial state.
        selectedExpositions?.let { expositionView?.setExpositions(it, true) }

        expositionView?.addListener(this)
        return dataBinder.root.also { mBaseView = it }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // If nothing is selected, a null array is stored, and on restore the selection stays null.
        outState.putIntArray("exposition", selectedExpositions?.map { it.ordinal }?.toIntArray())
    }

    /**
     * The listener gets the new set first, and then the local copy is replaced so it is saved on
     * the next state save.
     */
    override fun onExpositionsChanged(expositions: Set<Exposition>) {
        listener?.onExpositionsSelected(expositions)
        selectedExpositions = expositions.toHashSet()
    }

    interface ExpositionListener {
        fun onExpositionsSelected(expositions: Set<Exposition>)
    }

    companion object {

        @JvmStatic
        fun newInstance(ooi: OoiDetailed, resolvableViews: List<ResolvableView>): ExpositionEditFragment {
            return ExpositionEditFragment().apply {
                arguments = Bundle().apply {
                    putInt("module_title_id", com.zendelix.navigation.R.string.details)
                    putString("ooi_id", ooi.id)
                    if (ooi.type == OoiType.TOUR) {
                        // If the type says TOUR but the object is not a Tour, the cast gives null
                        // and a null array is stored, so the screen starts with no selection.
                        putIntArray("exposition", (ooi as? Tour)?.exposition?.map { it.ordinal }?.toIntArray())
                        putIntArray("resolvable_views", resolvableViews.map { it.ordinal }.toIntArray())
                    }
                }
            }
        }
    }
}
