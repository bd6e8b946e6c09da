/*
 * Fills a details module from an OoiDetailed with text sections for public transit, getting there
 * and parking, a label for transport-friendly tours, and copyable coordinate rows. When the item
 * has a point, an action button opens a two-item choice dialog. onDialogResult passes the chosen
 * index to navigateTo, which opens either the tour planner or an external directions intent. The
 * companion functions take a ModuleFragment or Fragment, so any module can show the same dialog
 * and navigate the same way.
 */
package com.zendelix.showcase.content.verbose.details

import android.os.Bundle
import android.view.View
import com.zendelix.alpenverein.R as AlpenvereinR
import com.zendelix.framework.PermissionUtils
import com.zendelix.framework.util.StringUtils
import com.zendelix.framework.views.SelectionButton
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.content.verbose.KnowledgePage
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.icons.LocationConverter
import com.zendelix.showcase.framework.icons.TextActions
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.modules.TourPlannerFragment
import com.zendelix.skyline.R as SkylineR
import androidx.fragment.app.Fragment

/**
 * Shows how to get to a location: public transit, getting there and parking texts and coordinates.
 * Optionally with what3words lookup and a public transport friendly label.
 */
class GettingThereFragment : BaseDetailsFragment(), AlertDialogFragment.ChoiceDialogListener {

    override fun onOoiLoaded(ooi: OoiDetailed) {
        // Returns without adding any content once the fragment is detached or its state has been
        // saved.
        if (isDetached || isStateSaved) {
            return
        }
        // texts: parking, getting there, public transit
        var done = false
        ooi.texts?.let {
            it.publicTransit?.let { transit ->
                addTextSection(R.string.publicTransit, transit)
                done = true
            }
            // The cast relies on the type check before it; the label is placed after the transit
            // text, behind its own divider.
            if (ooi.type == OoiType.TOUR && (ooi as Tour).hasLabel(Label.PUBLIC_TRANSPORT_FRIENDLY)) {
                addDivider()
                addLabel(R.string.publicTransportFriendly, AlpenvereinR.drawable.ic_bus)
            }
            it.gettingThere?.let { gettingThere ->
                addTextSection(R.string.gettingThere, gettingThere, done)
                done = true
            }
            it.parking?.let { parking ->
                addTextSection(R.string.parking, parking, done)
                done = true
            }
        }

        // coordinates if any
        ooi.coordinates?.let { coordinates ->
            addTitle(getString(SkylineR.string.coordinates), showDivider = done || ooi.texts?.run { publicTransit ?: gettingThere ?: parking } != null)
            coordinates.forEach { coordinatesItem ->
                if (coordinatesItem.type == CoordinatesItem.Type.W3W) {
                    // Every item must have a title and a value, because !! throws on null. W3W
                    // items also get a lookup action that opens the what3words knowledge page.
                    addValueRow(coordinatesItem.title!!, coordinatesItem.value!!, v = { copyValue(it) }, lookup = { openWhat3Words(it) })
                } else {
                    addValueRow(coordinatesItem.title!!, coordinatesItem.value!!, v = { copyValue(it) })
                }
            }
        }

        // The button is shown only when the snippet has a point, because both dialog choices use
        // ooi.point.
        if (ooi.asSnippet().point != null) {
            actionButton()?.visibility = View.VISIBLE
            actionButton()?.setText(R.string.gettingThere)
            actionButton()?.setOnClickListener { openGettingThereDialog(it) }
        }
    }

    /**
     * Copies only when the clicked view sits inside a SelectionButton that has a value text;
     * otherwise nothing happens.
     */
    private fun copyValue(v: View) {
        (v.parent as? SelectionButton)?.let {
            it.valueText?.let { valueText -> TextActions.copyToClipboard(valueText, requireContext()) }
        }
    }

    /**
     * Opens the knowledge page for what3words from the lookup action of a W3W row.
     */
    private fun openWhat3Words(v: View) {
        NavigationHelper.navigate(this, KnowledgePage.KnowledgePageConfig(
                NavigationHelper.NavigationTarget.WHAT3WORDS))
    }

    private fun openGettingThereDialog(v: View) {
        showChoiceDialog(this, GETTING_THERE_DIALOG_TAG)
    }

    /**
     * which is the index of the chosen dialog item: 0 for the tour planner, 1 for getting there.
     */
    override fun onDialogResult(dialog: AlertDialogFragment, which: Int) {
        when (dialog.tag) {
            GETTING_THERE_DIALOG_TAG -> {
                detailed()?.let {
                    navigateTo(this, it.asSnippet(), which)
                }
                // The dialog is dismissed even when detailed() returns null and nothing is opened.
                dismissDialog(GETTING_THERE_DIALOG_TAG)
            }
        }
    }

    companion object {

        private const val GETTING_THERE_DIALOG_TAG = "getting_there_dialog_tag"

        @JvmStatic
        fun create(): GettingThereFragment {
            val args = Bundle().apply {
                putInt("module_title_id", R.string.gettingThere)
            }
            return GettingThereFragment().apply { arguments = args }
        }

        @JvmStatic
        fun showChoiceDialog(fragment: ModuleFragment, tag: String) {
            // The order of the items sets the indices that navigateTo expects.
            val alertDialog = AlertDialogFragment.builder()
                    .title(fragment.getString(R.string.tourplanner_next))
                    .items(listOf(fragment.getString(R.string.tourplanner), fragment.getString(R.string.gettingThere)))
                    .build()
            fragment.showDialog(alertDialog, tag)
        }

        @JvmStatic
        fun hasContent(ooi: OoiDetailed): Boolean {
            return ooi.run {
                // Any non-null coordinates list counts, even an empty one; texts count only when
                // StringUtils.hasText accepts them.
                coordinates != null || (texts?.run {
                    StringUtils.hasText(publicTransit) || StringUtils.hasText(gettingThere) || StringUtils.hasText(parking)
                } ?: false)
            }
        }

        @JvmStatic
        fun navigateTo(fragment: ModuleFragment, ooi: OoiSnippet, which: Int) {
            // 0: tour planner, starting at the user's location if known; 1: external directions
            when (which) {
                // If the current location is unknown or cannot be converted, the planner opens
                // with only the end point.
                0 -> with(PermissionUtils.getCurrentLocation(fragment.requireContext())?.let { LocationConverter.toApiLocation(it) }) {
                    if (this != null) {
                        fragment.navigator?.open(TourPlannerFragment.newInstance(startingPoint = this, endPoint = ooi.point), null)
                    } else {
                        fragment.navigator?.open(TourPlannerFragment.newInstance(endPoint = ooi.point), null)
                    }
                }
                1 -> openDirections(fragment, ooi)
            }
        }

        @JvmStatic
        fun openDirections(fragment: Fragment, ooi: OoiSnippet) {
            // Starts the intent built by IntentFactory for the snippet's point.
            fragment.startActivity(IntentFactory.createDirectionsIntent(fragment.requireContext(), ooi.point))
        }
    }
}
