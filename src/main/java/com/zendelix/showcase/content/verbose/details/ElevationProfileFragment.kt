/*
 * Fills a detail sub-page for a tour. The profile view comes first, at full width, and then one
 * text row per entry of the tour's "wayTypeInfo" JSON. Each entry's value is shown in the same
 * distance format that the profile uses. Pages are made through create(), which puts the page
 * title into the arguments.
 */
package com.zendelix.showcase.content.verbose.details

import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import com.zendelix.alpenverein.R
import com.zendelix.format.DateFormatHelper
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView

/**
 * A tour's elevation profile (a tap opens it out), over the length of each of its way types.
 */
class ElevationProfileFragment : BaseDetailsFragment() {

    override fun handle(tour: Tour) {
        val formatter = DateFormatHelper.getFormatter(requireContext())
        // The profile is added before the rows, so it sits above them.
        addContentView(OoiElevationProfileView(requireContext()).apply { bind(tour.id, OAGlide.with(this@ElevationProfileFragment), formatter, tour) }, MATCH_PARENT, WRAP_CONTENT)
        // Each field becomes one row, with the field name as the title and its numeric value as
        // the formatted length.
        tour.json.path("wayTypeInfo").fields().forEach { (wayType, length) -> addTextRow(wayType, formatter.distance().format(length.asDouble()), true) }
    }

    companion object {

        @JvmStatic
        fun create() = ElevationProfileFragment().apply {
            // The page title travels as a string resource id under "module_title_id".
            arguments = Bundle().apply { putInt("module_title_id", R.string.elevation_profile_and_way_types) }
        }
    }
}
