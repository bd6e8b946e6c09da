package com.zendelix.sdk.objects.ooi

/**
 * A compass direction a slope faces, as the JSON names it ("N", "NE" ...).
 */
enum class Exposition(val rawValue: String) {
    NORTH("N"), NORTH_EAST("NE"), EAST("E"), SOUTH_EAST("SE"), SOUTH("S"), SOUTH_WEST("SW"), WEST("W"), NORTH_WEST("NW");

    companion object {
        @JvmStatic
        fun fromRawValue(value: String?): Exposition? = values().firstOrNull { it.rawValue == value || it.name.equals(value, ignoreCase = true) }
    }
}
