package com.zendelix.showcase.map.marker

import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

object BoundingBoxUtils {

    /** The box around the snippets that have a point; null for none. */
    @JvmStatic
    fun getBoundingBox(snippets: List<OoiSnippet>): BoundingBox? = BoundingBox.builder().points(snippets.mapNotNull { it.point }).build()

    /** The marker of the content at its point. */
    @JvmStatic
    fun markerOf(ooi: com.zendelix.sdk.objects.ooi.verbose.OoiDetailed): OoiSnippet = ooi.asSnippet()
}
