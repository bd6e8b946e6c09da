package com.zendelix.showcase.map

/**
 * How the map follows the device's position: not at all, centred on it, or centred and turned to
 * the heading (compass) or to the bearing (direction of travel).
 */
enum class TrackingMode { NONE, FOLLOW, FOLLOW_WITH_HEADING, FOLLOW_WITH_BEARING }
