/*
 * Defines detailed content classes, each a thin view over the JSON node passed to OoiDetailed.
 * Fields declared with an initializer are read once at construction, and those with get() are read
 * on every access. Lists fall back to empty where .orEmpty() is used and may be null elsewhere.
 * Numbers and flags read through path() come back as 0 or false when missing. Every class
 * overrides apply so that an OoiDetailedAction gets handle(this) with the concrete type. Basket,
 * Comment, Gastronomy, Poi and Task add newBuilder() and a Builder that starts from the current
 * JSON.
 */
package com.zendelix.sdk.objects.ooi.verbose

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.JsonObject
import com.zendelix.sdk.objects.ooi.Stats
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.utils.TimestampUtils
// The kinds of content that carry no fields of their own here; each answers its handle.

class Basket @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {
    /**
     * Overloads are chosen at compile time, so handle(this) is resolved here with Basket as the
     * static type. That is why the same one-line override repeats in each class below.
     */
    override fun apply(action: OoiDetailedAction) = action.handle(this)

    /** The ids of the contents in the list. */
    val items: List<String> get() = list("items", String::class.java).orEmpty()

    /**
     * The builder begins with all of this basket's fields.
     */
    fun newBuilder() = Builder(json)

    class Builder(json: ObjectNode) : OoiDetailedBuilder<Builder, Basket>(json, ::Basket) {
        // Writes the whole id list. To add an item, pass the current items plus the new id.
        fun items(items: List<String>) = set("items", items)
    }
}

class Comment @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {
    override fun apply(action: OoiDetailedAction) = action.handle(this)

    /** How the author rates the content the comment is about, or null without a rating. */
    val rating: Double? get() = value("rating", Double::class.java)

    fun newBuilder() = Builder(json)

    class Builder(json: ObjectNode) : OoiDetailedBuilder<Builder, Comment>(json, ::Comment) {
        fun rating(rating: Double?) = set("rating", rating)
        fun relatedOoi(relatedOoi: com.zendelix.sdk.objects.ooi.RelatedOoi?) = set("relatedOoi", relatedOoi)
    }
}

class Condition @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {
    /** From when it holds, and until when; ISO-8601 texts. */
    val validFrom: String? = text("validFrom")
    /**
     * Read once at construction like validFrom, so isValidToday always tests the values this
     * object was made with.
     */
    val validUntil: String? = text("validUntil")
    /** The day someone looked at the place, ISO-8601. */
    val dayOfInspection: String? = text("dayOfInspection")

    /** It holds on some part of today: it started before today ends and ends after today starts. */
    val isValidToday: Boolean
        get() {
            // Local midnight at the start of today in the default time zone, taken fresh on each
            // read, so the answer changes as the day changes.
            val today = java.util.Calendar.getInstance().apply {
                set(java.util.Calendar.HOUR_OF_DAY, 0); set(java.util.Calendar.MINUTE, 0); set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0)
            }.timeInMillis
            // A start that parse gives as null counts as open-ended: Long.MIN_VALUE always passes
            // the first test.
            val from = TimestampUtils.parse(validFrom) ?: Long.MIN_VALUE
            // Likewise, an end that parse gives as null counts as never ending, since
            // Long.MAX_VALUE always passes the second test.
            val until = TimestampUtils.parse(validUntil) ?: Long.MAX_VALUE
            // Example with today's midnight at T: validFrom T+10h and validUntil T-1ms give true
            // && false, so false. validFrom T+25h fails the first test. With both missing the
            // result is true.
            return from < today + 24 * 60 * 60 * 1000L && until >= today
        }

    override fun apply(action: OoiDetailedAction) = action.handle(this)
}

class CustomPage @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {
    override fun apply(action: OoiDetailedAction) = action.handle(this)
}

class Document @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {
    override fun apply(action: OoiDetailedAction) = action.handle(this)
}

class Event @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {
    /**
     * The organizer, nextDates and registrationInfo are read once, when the object is built.
     */
    val organizer: com.zendelix.sdk.objects.ooi.Organizer? = value("organizer", com.zendelix.sdk.objects.ooi.Organizer::class.java)
    /** Its next dates, the soonest first. */
    val nextDates: List<EventDate>? = list("nextDates", EventDate::class.java)
    val registrationInfo: com.zendelix.sdk.objects.ooi.RegistrationInfo? = value("registrationInfo", com.zendelix.sdk.objects.ooi.RegistrationInfo::class.java)

    /** A date of the event, as the platform writes it ("Sat, 12 July, 10:00"). */
    class EventDate @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
        val text: String? = text("text")
    }

    override fun apply(action: OoiDetailedAction) = action.handle(this)
}

/**
 * hasOpenTasks counts the entries under "tasks". A missing key or a non-container value has size 0
 * and gives false, while an array or object with one entry gives true.
 */
class Facility @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {
    /** The persons responsible for it; empty when it names none. */
    val responsiblePersons: List<UserSnippet> = list("responsiblePersons", UserSnippet::class.java).orEmpty()
    /** The day it was last inspected, ISO-8601. */
    val dayOfInspection: String? = text("dayOfInspection")
    /** Its number in the operator's register. */
    val locationNumber: String? = text("locationNumber")

    /** Something is still to be done on it. */
    fun hasOpenTasks(): Boolean = json.path("tasks").size() > 0

    override fun apply(action: OoiDetailedAction) = action.handle(this)
}

class Gastronomy @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {
    /**
     * openTimes is read once at construction; point and category are read on each access.
     */
    val openTimes: com.zendelix.sdk.objects.ooi.OpenTimes? = value("openTimes", com.zendelix.sdk.objects.ooi.OpenTimes::class.java)

    val point: com.zendelix.sdk.objects.ApiLocation? get() = value("point", com.zendelix.sdk.objects.ApiLocation::class.java)

    /**
     * Reads a Category, but the Builder writes only id, title and ooiType from a CategoryTree, so
     * a built Gastronomy's category holds just those three fields.
     */
    val category: com.zendelix.sdk.objects.category.Category? get() = value("category", com.zendelix.sdk.objects.category.Category::class.java)

    override fun apply(action: OoiDetailedAction) = action.handle(this)

    fun newBuilder() = Builder(json)

    /**
     * category(null) passes null to set. Otherwise the map's ooiType is always OoiType.GASTRONOMY,
     * whatever tree is given.
     */
    class Builder(json: ObjectNode) : OoiDetailedBuilder<Builder, Gastronomy>(json, ::Gastronomy) {
        /** The category as the content names it: its id, title and kind. */
        fun category(tree: com.zendelix.sdk.objects.category.CategoryTree?) =
            set("category", tree?.let { mapOf("id" to it.id, "title" to it.title, "ooiType" to com.zendelix.sdk.objects.ooi.snippet.OoiType.GASTRONOMY) })
    }
}

class Guide @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {
    override fun apply(action: OoiDetailedAction) = action.handle(this)
}

/**
 * point never reads null: without a "point" value it is a location with NaN for both coordinates,
 * so callers must check for NaN rather than null.
 */
class Hut @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {
    val season: com.zendelix.sdk.objects.ooi.Season? = value("season", com.zendelix.sdk.objects.ooi.Season::class.java)
    val bedCountInfo: com.zendelix.sdk.objects.ooi.BedCountInfo? = value("bedCountInfo", com.zendelix.sdk.objects.ooi.BedCountInfo::class.java)
    val classificationLabel: String? = text("classificationLabel")
    /**
     * Reads 0 when the key is missing.
     */
    val bedCount: Int = json.path("bedCount").asInt()
    /** Where it stands, with its altitude (NaN where not known). */
    val point: com.zendelix.sdk.objects.ApiLocation = value("point", com.zendelix.sdk.objects.ApiLocation::class.java) ?: com.zendelix.sdk.objects.ApiLocation(Double.NaN, Double.NaN)
    val classifications: List<com.zendelix.sdk.objects.ooi.TagGroup> = list("classifications", com.zendelix.sdk.objects.ooi.TagGroup::class.java).orEmpty()
    /**
     * Compares the enum constant's name exactly: a constant X matches only the text "X" in the
     * "hutInfo" list. The list is read again on each call.
     */
    fun hasHutInfo(info: com.zendelix.sdk.objects.ooi.HutInfo): Boolean = list("hutInfo", String::class.java).orEmpty().contains(info.name)

    override fun apply(action: OoiDetailedAction) = action.handle(this)
}

class KnowledgePage @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {
    override fun apply(action: OoiDetailedAction) = action.handle(this)
}

class LandingPage @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {
    override fun apply(action: OoiDetailedAction) = action.handle(this)
}

/**
 * isbn is fixed at construction, while shopUrl and oois are read on each access. oois is empty,
 * not null, when there is no list.
 */
class Literature @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {
    /** Read once, so that checks on it hold for later uses. */
    val isbn: String? = text("isbn")
    /** Where the printed book is sold. */
    val shopUrl: String? get() = text("shopUrl")
    /** The ids of the tours in the book. */
    val oois: List<String> get() = list("oois", String::class.java).orEmpty()

    override fun apply(action: OoiDetailedAction) = action.handle(this)
}

class Lodging @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {
    /**
     * Empty, not null, without a "classifications" list; read once at construction.
     */
    val classifications: List<com.zendelix.sdk.objects.ooi.TagGroup> = list("classifications", com.zendelix.sdk.objects.ooi.TagGroup::class.java).orEmpty()

    override fun apply(action: OoiDetailedAction) = action.handle(this)
}

class Offer @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {
    /** How long it lasts, in minutes; 0 when not given. */
    val duration: Int = json.path("duration").asInt()

    override fun apply(action: OoiDetailedAction) = action.handle(this)
}

class Organization @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {
    /**
     * Never null: without "stats" it builds a Stats over an empty object, a new one on each
     * access.
     */
    val stats: Stats get() = value("stats", Stats::class.java) ?: Stats(emptyJson())

    override fun apply(action: OoiDetailedAction) = action.handle(this)
}

class Poi @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {
    val openTimes: com.zendelix.sdk.objects.ooi.OpenTimes? = value("openTimes", com.zendelix.sdk.objects.ooi.OpenTimes::class.java)

    val point: com.zendelix.sdk.objects.ApiLocation? get() = value("point", com.zendelix.sdk.objects.ApiLocation::class.java)

    /**
     * Reads a CategoryTree here, unlike Gastronomy's category, which reads a Category.
     */
    val category: com.zendelix.sdk.objects.category.CategoryTree?
        get() = value("category", com.zendelix.sdk.objects.category.CategoryTree::class.java)

    override fun apply(action: OoiDetailedAction) = action.handle(this)

    fun newBuilder() = Builder(json)

    /**
     * Adds no setters of its own; it only gives newBuilder a concrete builder type and the Poi
     * constructor.
     */
    class Builder(json: ObjectNode) : OoiDetailedBuilder<Builder, Poi>(json, ::Poi)
}

class Region @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {
    override fun apply(action: OoiDetailedAction) = action.handle(this)
}

class SkiResort @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {
    val liftsInfo: com.zendelix.sdk.objects.ooi.LiftsInfo? = value("liftsInfo", com.zendelix.sdk.objects.ooi.LiftsInfo::class.java)
    val slopesInfo: com.zendelix.sdk.objects.ooi.SlopesInfo? = value("slopesInfo", com.zendelix.sdk.objects.ooi.SlopesInfo::class.java)
    val snowInfo: com.zendelix.sdk.objects.ooi.SnowInfo? = value("snowInfo", com.zendelix.sdk.objects.ooi.SnowInfo::class.java)
    val infogramInfo: com.zendelix.sdk.objects.ooi.InfogramInfo? = value("infogramInfo", com.zendelix.sdk.objects.ooi.InfogramInfo::class.java)
    /**
     * altitudeTop and altitudeBase read as 0 when their keys are missing.
     */
    val altitudeTop: Int = json.path("altitudeTop").asInt()
    val altitudeBase: Int = json.path("altitudeBase").asInt()
    /** Share of the slopes open, 0 to 100. */
    val openPercent: Double = json.path("openPercent").asDouble()
    /** When the resort last sent its figures, ISO-8601. */
    val transmissionTime: String? = text("transmissionTime")
    /**
     * Uses the same exact-name match as Hut.hasHutInfo, against the "familyInfo" list, which is
     * read again on each call.
     */
    fun hasFamilyInfo(info: com.zendelix.sdk.objects.ooi.FamilyInfo): Boolean = list("familyInfo", String::class.java).orEmpty().contains(info.name)

    override fun apply(action: OoiDetailedAction) = action.handle(this)
}

class Story @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {
    override fun apply(action: OoiDetailedAction) = action.handle(this)
}

class Task @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {
    override fun apply(action: OoiDetailedAction) = action.handle(this)

    /** When an inspection was made, ISO 8601; null for a task. */
    val dateOfInspection: String? get() = text("dateOfInspection")

    /** When the task is due, ISO 8601. */
    val dueAt: String? get() = text("dueAt")

    /**
     * False when the key is missing, so such a task reads as not open.
     */
    val isOpen: Boolean get() = json.path("isOpen").asBoolean()

    /**
     * May be null, while relatedOois falls back to an empty list.
     */
    val assignees: List<UserSnippet>? get() = list("assignees", UserSnippet::class.java)

    /** The contents the task or inspection is about. */
    val relatedOois: List<com.zendelix.sdk.objects.ooi.RelatedOoi> get() = list("relatedOois", com.zendelix.sdk.objects.ooi.RelatedOoi::class.java).orEmpty()

    fun newBuilder() = Builder(json)

    /**
     * The setters mirror the getters' keys one for one, so a value set here reads back through the
     * getter of the same name.
     */
    class Builder(json: ObjectNode) : OoiDetailedBuilder<Builder, Task>(json, ::Task) {
        fun isOpen(isOpen: Boolean) = set("isOpen", isOpen)
        fun dateOfInspection(date: String?) = set("dateOfInspection", date)
        fun dueAt(date: String?) = set("dueAt", date)
        fun assignees(assignees: List<UserSnippet>) = set("assignees", assignees)
        // Writes the whole list. The getter returns empty rather than null when the key is absent.
        fun relatedOois(relatedOois: List<com.zendelix.sdk.objects.ooi.RelatedOoi>) = set("relatedOois", relatedOois)
    }
}

/**
 * Like the other classes here without fields, it only forwards apply so that an action receives
 * the Webcam type.
 */
class Webcam @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {
    override fun apply(action: OoiDetailedAction) = action.handle(this)
}

