package com.zendelix.sdk.objects.geojson.edit

/**
 * How the line of a path piece came about.
 */
enum class InputType { MANUAL, ROUTING, GPX, RECORDED }
