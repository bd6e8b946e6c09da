package com.zendelix.sdk.objects.ooi

/**
 * The map overlays a category shows its ways with.
 */
enum class MapOverlayType(val rawValue: String) {
    HIKING("hiking"), CYCLING("cycling"), MTB("mtb"), WINTER("winter");

    companion object {
        @JvmStatic
        fun from(rawValue: String?): MapOverlayType? = entries.firstOrNull { it.rawValue == rawValue }
    }
}
