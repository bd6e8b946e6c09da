package com.zendelix.showcase.content.edit

/**
 * The description texts of a tour that its description editor offers, one field each.
 */
enum class TextKey {
    SHORT,
    LONG,
    DIRECTIONS,
    STARTING_POINT,
    DESTINATION,
    TERMS,
    TIP,
    SAFETY_GUIDELINES,
    EQUIPMENT,
    ADDITIONAL_INFO
}
