/*
 * Maps the server's content-kind strings to enum constants and back. Jackson writes each constant
 * as its mRawValue and reads a string back through fromRawValue.
 */
package com.zendelix.sdk.objects.ooi.snippet

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

/**
 * The kind of a content, as the server names it; kinds the app doesn't know are OTHER.
 */
enum class OoiType(@JvmField @get:JsonValue val mRawValue: String) {
    TOUR("tour"),
    TRACK("track"),
    CHALLENGE("challenge"),
    AVALANCHE_REPORT("avalanche_report"),
    IMAGE("image"),
    GUIDE("guide"),
    BASKET("basket"),
    GASTRONOMY("gastronomy"),
    FACILITY("facility"),
    HUT("hut"),
    LODGING("lodging"),
    POI("poi"),
    CONDITION("condition"),
    REGION("region"),
    COMMENT("comment"),
    EVENT("event"),
    OFFER("offer"),
    STORY("story"),
    SKIRESORT("skiresort"),
    LITERATURE("literature"),
    KNOWLEDGE_PAGE("knowledge_page"),
    OTHER("other");

    companion object {
        /**
         * Matching is by exact, case-sensitive string. Null or any unknown text, such as "Tour",
         * yields OTHER, so reading a kind never fails on a value the enum lacks.
         */
        @JvmStatic
        @JsonCreator
        fun fromRawValue(rawValue: String?): OoiType = entries.firstOrNull { it.mRawValue == rawValue } ?: OTHER
    }
}
