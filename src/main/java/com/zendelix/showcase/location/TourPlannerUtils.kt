package com.zendelix.showcase.location

import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Segment

/**
 * What the planner asks of path pieces.
 */
object TourPlannerUtils {

    /**
     * The input type is the router's.
     */
    @JvmStatic
    fun isRoutingInput(inputType: InputType?): Boolean = inputType == InputType.ROUTING

    /**
     * The piece's line was made by a router (it follows the ways; not drawn by hand, nor a
     * straight stand-in where routing failed).
     */
    @JvmStatic
    fun isRouted(segment: Segment): Boolean = isRoutingInput(segment.meta?.inputType) && segment.meta?.routing?.engine != null

    @JvmStatic
    fun asFeatureCollectionWithMeta(coordinates: List<ApiLocation>, speed: Double): GeoJsonFeatureCollection =
        RoutingProcessor.coordinatesAsFeatureCollectionWithMeta(coordinates, speed)
}
