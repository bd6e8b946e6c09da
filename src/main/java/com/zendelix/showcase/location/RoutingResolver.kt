/*
 * Builds the Routing for a tour path from three sources: the path's own routing meta, the engine
 * most used by its routing segments, and a mode taken from the path or the view model.
 */
package com.zendelix.showcase.location

import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Routing
import com.zendelix.sdk.objects.geojson.edit.RoutingEngine
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.showcase.framework.icons.SafeBuilders

private class RoutingResolver(
    private val path: TourPath,
    private val viewModel: TourPlannerViewModel,
) : () -> Routing {
    override fun invoke(): Routing {

        var routing = SafeBuilders.build(path.meta?.routing)

        // Use the engine of the largest group of routing segments
        val groupedSegments = path.segments
            .filter { it.meta?.inputType == InputType.ROUTING }
            .groupBy { it.meta?.routing?.engine }

        // For example, three ROUTING segments on engine A and one on engine B select A. On a tie,
        // maxByOrNull keeps the group that appeared first.
        val engine = groupedSegments.maxByOrNull { (_, segments) -> segments.size }
            ?.value
            ?.firstOrNull()
            ?.meta?.routing?.engine

        // With no ROUTING segments, or a null engine, the engine is set to UNKNOWN.
        routing = routing.engine(engine ?: RoutingEngine.UNKNOWN)

        // A mode in the path's meta overrides the view model's routing mode.
        routing = routing.mode(path.meta?.routing?.mode ?: viewModel.routingMode)

        return routing.build()
    }
}
