package com.zendelix.sdk.objects.geojson.edit

/**
 * Which router made a line: the open street map router, the platform's own, or not known.
 */
enum class RoutingEngine { UNKNOWN, OSRM, ZENDELIX }

/**
 * How a line is routed: along ways for an activity, or straight.
 */
enum class RoutingMode { ACTIVITY, DIRECT }
