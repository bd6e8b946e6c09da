/*
 * Builds a track-update step that always sets the chosen category tree and, for paths not imported
 * as GPX or recorded, reroutes the path by that category and recomputes summary metrics from it.
 */
package com.zendelix.showcase.modules

import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.framework.icons.getSummaryMetrics
import com.zendelix.showcase.framework.icons.withCategoryRouting

internal class CategoryUpdate(private val mTree: CategoryTree) : (Track.Builder, Track) -> Unit {
    override fun invoke(updated: Track.Builder, track: Track) {
        updated.category(mTree)
        // Only routed paths follow the category; imported and recorded paths stay untouched
        if (track.path?.meta?.inputType != InputType.GPX && track.path?.meta?.inputType != InputType.RECORDED) {
            // A track with no path also reaches this branch, because its null input type matches
            // neither excluded value.
            val path = track.path.withCategoryRouting(mTree)
            updated.path(path)
            updated.metrics(path.getSummaryMetrics())
        }
    }
}
