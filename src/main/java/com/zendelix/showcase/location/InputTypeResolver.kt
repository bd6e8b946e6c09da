package com.zendelix.showcase.location

import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.TourPath

private class InputTypeResolver(private val path: TourPath) : () -> InputType {
    // Returns the input type used by most segments, falls back to manual input.
    override fun invoke(): InputType {
        val groupedSegments = path.segments
            .filter { it.meta?.inputType != null }
            .groupBy { it.meta?.inputType }

        // On a tie in group size, maxByOrNull keeps the group met first, which follows segment
        // order.
        return groupedSegments.maxByOrNull { (_, segments) -> segments.size }
            ?.value
            ?.firstOrNull()
            ?.meta?.inputType
            ?: InputType.MANUAL
    }
}
