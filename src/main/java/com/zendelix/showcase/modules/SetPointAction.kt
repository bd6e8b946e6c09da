/*
 * Builder action that stores the point of a picked GeoJson as the gastronomy point. It ignores the
 * current data.
 */
package com.zendelix.showcase.modules

import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy

internal class SetPointAction(private val geoJson: GeoJson) : ((Gastronomy.Builder, Gastronomy) -> Unit) {

    override fun invoke(builder: Gastronomy.Builder, currentData: Gastronomy) {
        builder.point(geoJson.point)
    }
}
