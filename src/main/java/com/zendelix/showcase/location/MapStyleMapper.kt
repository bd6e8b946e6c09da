package com.zendelix.showcase.location

import com.zendelix.sdk.RoutingModule.RoutingSource
import com.zendelix.sdk.objects.project.map.MapConfiguration

/**
 * The routing sources whose ways a map style shows.
 */
object MapStyleMapper {
    @JvmStatic
    fun toRoutingSources(mapStyle: MapConfiguration.BaseMap): List<RoutingSource> =
        mapStyle.routingSources.mapNotNull { name -> RoutingSource.entries.firstOrNull { it.rawValue == name } }
}
