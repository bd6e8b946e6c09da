/*
 * Holds the read-only views of a content's detail sections, each a wrapper over one JSON object
 * whose fields are read from named keys. Nearly all properties are plain vals filled once when the
 * object is built, so each instance shows the JSON as it stood at construction; PriceInfo.price is
 * the only property getter. Missing numbers read as 0 and missing booleans as false, while lists
 * either fall back to empty or stay nullable, field by field. Texts and RatingInfo add builders
 * that write under the same keys, and ProtectionInfo values are matched by constant name against a
 * JSON string list.
 */
package com.zendelix.sdk.objects.ooi

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.JsonObject
import com.zendelix.sdk.objects.IdObject

// The parts of a whole content that its detail page shows.

/** The texts of a content, each simple HTML. */
class Texts @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    /**
     * Each field here is filled once at construction from the key of its own name, so later reads
     * return what the JSON held then.
     */
    val short: String? = text("short")
    val long: String? = text("long")
    val tip: String? = text("tip")
    val safetyGuidelines: String? = text("safetyGuidelines")
    val equipment: String? = text("equipment")
    val additionalInformation: String? = text("additionalInformation")
    val businessHours: String? = text("businessHours")
    val fee: String? = text("fee")
    val seminarDesc: String? = text("seminarDesc")
    val winterRoomDesc: String? = text("winterRoomDesc")
    val keyDesc: String? = text("keyDesc")
    val locationDescription: String? = text("locationDescription")
    val pricing: String? = text("pricing")
    val services: String? = text("services")
    val terms: String? = text("terms")
    val rules: String? = text("rules")
    val prizes: String? = text("prizes")
    val skiText: String? = text("skiText")
    val nordicText: String? = text("nordicText")
    val directions: String? = text("directions")
    val startingPoint: String? = text("startingPoint")
    val destination: String? = text("destination")
    val publicTransit: String? = text("publicTransit")
    val gettingThere: String? = text("gettingThere")
    val parking: String? = text("parking")

    /**
     * The builder starts from this object's JSON; a Texts built from it reads the keys anew, while
     * this instance keeps the values it captured.
     */
    fun newBuilder() = Builder(json)

    class Builder(json: ObjectNode) : JsonObject.Builder<Builder, Texts>(json, ::Texts) {
        // Writes the key "short", which the short field reads; longText likewise writes "long", so
        // the setter names differ from the JSON keys.
        fun shortText(text: String?) = set("short", text)
        fun longText(text: String?) = set("long", text)
        fun publicTransit(text: String?) = set("publicTransit", text)
        fun gettingThere(text: String?) = set("gettingThere", text)
        fun parking(text: String?) = set("parking", text)
        fun directions(text: String?) = set("directions", text)
        fun startingPoint(text: String?) = set("startingPoint", text)
        fun destination(text: String?) = set("destination", text)
        fun terms(text: String?) = set("terms", text)
        fun tip(text: String?) = set("tip", text)
        fun safetyGuidelines(text: String?) = set("safetyGuidelines", text)
        fun equipment(text: String?) = set("equipment", text)
        fun additionalInformation(text: String?) = set("additionalInformation", text)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder(emptyJson())
    }
}

/** A tour's ratings, each 0 (none) to 6. */
class RatingInfo @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    /**
     * asInt gives 0 for a missing key, so an absent rating and a rating of none read the same.
     */
    val technique: Int = json.path("technique").asInt()
    val stamina: Int = json.path("stamina").asInt()
    val experience: Int = json.path("experience").asInt()
    val landscape: Int = json.path("landscape").asInt()
    val riskPotential: Int = json.path("riskPotential").asInt()

    fun newBuilder() = Builder(json)

    class Builder(json: ObjectNode) : JsonObject.Builder<Builder, RatingInfo>(json, ::RatingInfo) {
        fun technique(rating: Int) = set("technique", rating)
        fun stamina(rating: Int) = set("stamina", rating)
        fun experience(rating: Int) = set("experience", rating)
        fun landscape(rating: Int) = set("landscape", rating)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder(emptyJson())
    }
}

/** The months in which a tour is recommended or a hut is open. */
class Season @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    /** January first. */
    val months: List<Boolean> = MONTHS.map { json.path(it).asBoolean() }

    /**
     * The order fixes the index in months: index 0 is "jan" and 11 is "dec". For JSON
     * {"jun":true,"jul":true}, months is false at every index but 5 and 6, since asBoolean gives
     * false for a missing month.
     */
    companion object {
        val MONTHS = listOf("jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec")
    }
}

/**
 * Constant names are compared as exact text with the strings in the JSON list "protectionInfo", so
 * renaming a constant stops it matching.
 */
enum class ProtectionInfo {
    BELAY_STATION_REDIRECTION_ROPING, BELAY_STATION_DRILLING_BOLT, BELAY_STATION_NORMAL_BOLT, BELAY_STATION_MOBILE_SAFETY_AGENT,
    INTERMEDIATE_BELAY_SPORADIC_BOLT, INTERMEDIATE_BELAY_DRILLING_BOLT, INTERMEDIATE_BELAY_NORMAL_BOLT, INTERMEDIATE_BELAY_MOBILE_SAFETY_AGENT
}

/** Climbing figures: heights and lengths in meters, durations in minutes. */
class MountaineeringInfo @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    /**
     * Each figure is 0 when its key is missing, as asInt gives for an absent node.
     */
    val wallHeight: Int = json.path("wallHeight").asInt()
    val climbingLengthMeter: Int = json.path("climbingLengthMeter").asInt()
    val climbingLengthDuration: Int = json.path("climbingLengthDuration").asInt()
    val descentMeter: Int = json.path("descentMeter").asInt()
    val descentDuration: Int = json.path("descentDuration").asInt()
    val ropeLength: String? = text("ropeLength")
    val longExtender: String? = text("longExtender")
    val firstAscent: String? = text("firstAscent")

    /**
     * Reads the list on every call; when list gives null, orEmpty makes it empty and the result
     * false. With ["BELAY_STATION_NORMAL_BOLT"] only that constant returns true.
     */
    fun hasProtectionInfo(info: ProtectionInfo): Boolean = list("protectionInfo", String::class.java).orEmpty().contains(info.name)
}

class WinterInfo @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    /**
     * Kept nullable: unlike TagGroup.tags it is not passed through orEmpty, so callers must handle
     * null.
     */
    val crossCountrySkiingTechniques: List<String>? = list("crossCountrySkiingTechniques", String::class.java)
    val lastGrooming: String? = text("lastGrooming")
}

enum class FamilyInfo {
    HAS_CHILD_LEARNING_AREA, HAS_CHILD_LEARNING_LIFT, HAS_CHILD_RESTAURANT, HAS_CHILD_SKI_SCHOOL, HAS_KINDERGARTEN, HAS_SKI_KINDERGARTEN
}

enum class HutInfo { IS_SEMINAR_SUITABLE, HAS_WINTER_ROOM }


/** A named group of tags, such as a hut's classifications. */
class TagGroup @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    val title: String? = text("title")
    /**
     * Falls back to an empty list through orEmpty, so callers can iterate without a null check.
     */
    val tags: List<Tag> = list("tags", Tag::class.java).orEmpty()
}

/** Opening hours: the week's days, a note and special hours for some dates. */
class OpenTimes @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    /**
     * weekdays and specials stay nullable, while Weekday.times and Special.dates fall back to
     * empty lists through orEmpty.
     */
    val weekdays: List<Weekday>? = list("weekdays", Weekday::class.java)
    val additionalInfo: String? = text("additionalInfo")
    val specials: List<Special>? = list("specials", Special::class.java)

    class Weekday @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
        // False when the key is missing, since asBoolean gives false for an absent node.
        val isOpen: Boolean = json.path("isOpen").asBoolean()
        val title: String? = text("title")
        val formattedText: String? = text("formattedText")
        val times: List<Time> = list("times", Time::class.java).orEmpty()
    }

    /** From and to as "HH:mm". */
    class Time @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
        val from: String? = text("from")
        val to: String? = text("to")
    }

    class Special @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
        val dates: List<Dates> = list("dates", Dates::class.java).orEmpty()
        val formattedText: String? = text("formattedText")
    }

    /** From and to as "yyyy-MM-dd". */
    class Dates @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
        val from: String? = text("from")
        val to: String? = text("to")
    }
}

class LiftsInfo @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    /**
     * Both 0 when missing, so a caller dividing open by total must handle a total of 0.
     */
    val open: Int = json.path("open").asInt()
    val total: Int = json.path("total").asInt()
}

/** Slope lengths in meters. */
class SlopesInfo @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    /**
     * Both 0 when missing, so an absent figure and an empty slope network read the same.
     */
    val lengthOpen: Int = json.path("lengthOpen").asInt()
    val lengthTotal: Int = json.path("lengthTotal").asInt()
}

/** Snow heights in centimeters. */
class SnowInfo @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    val snowfallTotalTop: Int = json.path("snowfallTotalTop").asInt()
}

/** A ski resort's ratings by activity, each 0 (none) to 6. */
class InfogramInfo @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    /**
     * Each 0 when missing, matching the "none" end of the 0 to 6 range.
     */
    val ski: Int = json.path("ski").asInt()
    val hiking: Int = json.path("hiking").asInt()
    val snowPark: Int = json.path("snowPark").asInt()
    val family: Int = json.path("family").asInt()
    val nordic: Int = json.path("nordic").asInt()
    val apresSki: Int = json.path("apresSki").asInt()
}

class BedCountInfo @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    val communalBunks: Int = json.path("communalBunks").asInt()
    val rooms: Int = json.path("rooms").asInt()
    val twinRooms: Int = json.path("twinRooms").asInt()
    val winterRooms: Int = json.path("winterRooms").asInt()
}

class Organizer @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    val name: String? = text("name")
}

class PriceInfo @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    val priceText: String? = text("priceText")
    /**
     * A getter, unlike priceText: the price is read from the JSON on each access and is null when
     * value finds none.
     */
    val price: Double? get() = value("price", Double::class.java)
}


/** A challenge's activity with its icon (an image id and a colour like "#2E7D32"). */
class Activity @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    val title: String? = text("title")
    /**
     * Never null: without an "icon" object it wraps a new empty ObjectNode from the JSON's node
     * factory, so the icon's fields find no keys to read.
     */
    val icon: Icon = value("icon", Icon::class.java) ?: Icon(json.objectNode())

    class Icon @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
        val id: String? = text("id")
        val color: String? = text("color")
        val url: String? = text("url")
    }
}

