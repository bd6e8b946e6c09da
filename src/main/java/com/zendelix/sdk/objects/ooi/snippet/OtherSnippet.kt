/*
 * Models snippets the app builds for things outside the platform's content. An OtherSnippet's JSON
 * carries type "other" and a nested "data" object, whose own "type" tag picks one of seven
 * OtherSnippetData subclasses. Each data class reads its fields straight from its JSON node. Its
 * Builder starts from an object that already holds its tag, so a built data object always
 * dispatches back to its own class. The snippet's data getter reads that tag on every access and
 * wraps the node in the matching class, while the snippet builder stores a data object under
 * "data".
 */
package com.zendelix.sdk.objects.ooi.snippet

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.JsonObject
import com.zendelix.sdk.objects.buddybeacon.BuddyBeacon
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.navigation.Crossing
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.sdk.objects.ooi.Address
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.sdk.objects.ooi.Waypoint

/**
 * A snippet the app makes itself for things that are no platform content (places, planner points,
 * crossings, offline maps, buddies); its data tells which.
 */
class OtherSnippet @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiSnippet(json) {

    val data: OtherSnippetData?
        get() {
            // Anything other than an object under "data", such as a missing key, a null or an
            // array, gives null rather than an error.
            val data = json.get("data") as? ObjectNode ?: return null
            // A missing tag reads as an empty text, which matches no Type and so falls into the
            // null branch like any unknown tag. For example, {"type":"crossing"} gives a
            // CrossingSnippetData, while {"type":"route"} gives null.
            return when (OtherSnippetData.Type.from(data.path("type").asText())) {
                OtherSnippetData.Type.LOCATION -> LocationSnippetData(data)
                OtherSnippetData.Type.CROSSING -> CrossingSnippetData(data)
                OtherSnippetData.Type.SEGMENT -> SegmentSnippetData(data)
                OtherSnippetData.Type.SEGMENT_POINT -> SegmentPointSnippetData(data)
                OtherSnippetData.Type.WAYPOINT -> WaypointSnippetData(data)
                OtherSnippetData.Type.OFFLINE_MAP -> OfflineMapSnippetData(data)
                OtherSnippetData.Type.BUDDY_BEACON -> BuddyBeaconSnippetData(data)
                null -> null
            }
        }

    /**
     * The builder begins with every field this snippet holds, including its current data.
     */
    fun newBuilder() = Builder(json)

    /**
     * Builds through OtherSnippet's constructor. data(...) puts the given object under "data"
     * whole, so that object must carry its own "type" or the data getter returns null; every data
     * Builder below sets it.
     */
    class Builder(json: ObjectNode) : OoiSnippetBuilder<Builder, OtherSnippet>(json, ::OtherSnippet) {
        /**
         * The data with its own type.
         */
        fun data(data: OtherSnippetData?) = set("data", data)
    }

    /**
     * For builder(Type.WAYPOINT) the JSON starts as {"type":"other","data":{"type":"waypoint"}}.
     * The data therefore reads back as an empty WaypointSnippetData before any data(...) call.
     */
    companion object {
        /**
         * A snippet of the type; without other data, its data holds just the type.
         */
        @JvmStatic
        fun builder(type: OtherSnippetData.Type) = Builder(
            emptyJson().put("type", OoiType.OTHER.mRawValue).also { it.putObject("data").put("type", type.rawValue) }
        )
    }
}

abstract class OtherSnippetData(json: ObjectNode) : JsonObject(json) {

    /**
     * Raw values are the "type" tags of a data object, and each constant maps to exactly one
     * subclass in OtherSnippet.data.
     */
    enum class Type(val rawValue: String) {
        LOCATION("location"),
        CROSSING("crossing"),
        SEGMENT("segment"),
        SEGMENT_POINT("segment_point"),
        WAYPOINT("waypoint"),
        OFFLINE_MAP("offline_map"),
        BUDDY_BEACON("buddy_beacon");

        companion object {
            /**
             * Returns an exact match or null. Unlike OoiType.fromRawValue there is no fallback
             * constant, so callers must handle null for a missing or unknown tag.
             */
            @JvmStatic
            fun from(rawValue: String?): Type? = entries.firstOrNull { it.rawValue == rawValue }
        }
    }

    /**
     * Read from the JSON on each access, so it reflects the node's tag rather than the Kotlin
     * subclass; the two agree for objects made by the builders here.
     */
    val type: Type? get() = Type.from(text("type"))

    companion object {
        // Returns a fresh object holding only the tag. Every data Builder starts from it, which is
        // what lets built objects come back through OtherSnippet.data as their own class.
        internal fun json(type: Type): ObjectNode = emptyJson().put("type", type.rawValue)
    }
}

/**
 * A place: its address, whether it is the user's own position, and its coordinates.
 */
class LocationSnippetData(json: ObjectNode) : OtherSnippetData(json) {
    val address: Address? get() = value("address", Address::class.java)
    /**
     * False when the key is missing.
     */
    val isOwnPosition: Boolean get() = json.path("isOwnPosition").asBoolean()
    val coordinateItems: List<CoordinatesItem>? get() = list("coordinateItems", CoordinatesItem::class.java)

    /**
     * Takes no JSON, so each builder starts from a new object tagged location.
     */
    class Builder : JsonObject.Builder<Builder, LocationSnippetData>(json(Type.LOCATION), ::LocationSnippetData) {
        fun address(address: Address?) = set("address", address)
        fun isOwnPosition(isOwnPosition: Boolean) = set("isOwnPosition", isOwnPosition)
        fun coordinateItems(coordinateItems: List<CoordinatesItem>?) = set("coordinateItems", coordinateItems)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

/**
 * A crossing of a navigated route.
 */
class CrossingSnippetData(json: ObjectNode) : OtherSnippetData(json) {
    val crossing: Crossing? get() = value("crossing", Crossing::class.java)

    class Builder : JsonObject.Builder<Builder, CrossingSnippetData>(json(Type.CROSSING), ::CrossingSnippetData) {
        fun crossing(crossing: Crossing?) = set("crossing", crossing)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

/**
 * A point of the tour planner: the segment it ends, its place in the path and its waypoint texts.
 */
class SegmentSnippetData(json: ObjectNode) : OtherSnippetData(json) {
    /**
     * Reads 0 when missing, so a stored 0 and an absent index look the same.
     */
    val index: Int get() = json.path("index").asInt()
    val segmentId: String? get() = text("segmentId")
    val segmentInputType: InputType? get() = value("segmentInputType", InputType::class.java)
    val waypointTitle: String? get() = text("waypointTitle")
    val waypointDescription: String? get() = text("waypointDescription")
    val waypointIconName: String? get() = text("waypointIconName")

    class Builder : JsonObject.Builder<Builder, SegmentSnippetData>(json(Type.SEGMENT), ::SegmentSnippetData) {
        fun index(index: Int) = set("index", index)
        // Takes a non-null id, while the getter still allows null for data that was not built
        // here.
        fun segmentId(segmentId: String) = set("segmentId", segmentId)
        fun segmentInputType(inputType: InputType?) = set("segmentInputType", inputType)
        fun waypointTitle(waypointTitle: String?) = set("waypointTitle", waypointTitle)
        fun waypointDescription(waypointDescription: String?) = set("waypointDescription", waypointDescription)
        fun waypointIconName(waypointIconName: String?) = set("waypointIconName", waypointIconName)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

/**
 * A point on a segment's line that the user picked, with the snap tolerance in meters and whether
 * it is one of the line's own positions.
 */
class SegmentPointSnippetData(json: ObjectNode) : OtherSnippetData(json) {
    val segmentId: String? get() = text("segmentId")
    val segmentInputType: InputType? get() = value("segmentInputType", InputType::class.java)
    /**
     * Reads 0.0 when the key is missing.
     */
    val tolerance: Double get() = json.path("tolerance").asDouble()

    /**
     * False when the key is missing.
     */
    fun exists(): Boolean = json.path("exists").asBoolean()

    class Builder : JsonObject.Builder<Builder, SegmentPointSnippetData>(json(Type.SEGMENT_POINT), ::SegmentPointSnippetData) {
        fun segmentId(segmentId: String) = set("segmentId", segmentId)
        fun segmentInputType(inputType: InputType?) = set("segmentInputType", inputType)
        fun tolerance(tolerance: Double) = set("tolerance", tolerance)
        fun exists(exists: Boolean) = set("exists", exists)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

/**
 * Wraps a Waypoint stored whole under "waypoint"; it has no other fields.
 */
class WaypointSnippetData(json: ObjectNode) : OtherSnippetData(json) {
    val waypoint: Waypoint? get() = value("waypoint", Waypoint::class.java)

    class Builder : JsonObject.Builder<Builder, WaypointSnippetData>(json(Type.WAYPOINT), ::WaypointSnippetData) {
        fun waypoint(waypoint: Waypoint?) = set("waypoint", waypoint)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

/**
 * An offline map, with the id and source patterns of its stored region when it is on the device.
 */
class OfflineMapSnippetData(json: ObjectNode) : OtherSnippetData(json) {
    val offlineMap: OfflineMap? get() = value("offlineMap", OfflineMap::class.java)
    val localOfflineMapId: String? get() = text("localOfflineMapId")
    /**
     * Stored as a JSON list and turned into a set on each read, so duplicates collapse. A null
     * list stays null.
     */
    val localOfflineMapSourcesRegularExpressions: Set<String>?
        get() = list("localOfflineMapSourcesRegularExpressions", String::class.java)?.toSet()

    /**
     * Only this data class can be rebuilt from an existing object: its builder starts from this
     * JSON rather than from a fresh tagged one.
     */
    fun newBuilder() = Builder(json)

    /**
     * Defaults to a fresh object tagged offline_map. newBuilder passes its own JSON instead, which
     * already carries the tag.
     */
    class Builder(json: ObjectNode = json(Type.OFFLINE_MAP)) : JsonObject.Builder<Builder, OfflineMapSnippetData>(json, ::OfflineMapSnippetData) {
        fun offlineMap(offlineMap: OfflineMap?) = set("offlineMap", offlineMap)
        fun localOfflineMapId(localOfflineMapId: String?) = set("localOfflineMapId", localOfflineMapId)
        fun localOfflineMapSourcesRegularExpressions(expressions: Set<String>?) =
            set("localOfflineMapSourcesRegularExpressions", expressions)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

/**
 * Wraps a BuddyBeacon stored whole under "buddyBeacon".
 */
class BuddyBeaconSnippetData(json: ObjectNode) : OtherSnippetData(json) {
    val buddyBeacon: BuddyBeacon? get() = value("buddyBeacon", BuddyBeacon::class.java)

    class Builder : JsonObject.Builder<Builder, BuddyBeaconSnippetData>(json(Type.BUDDY_BEACON), ::BuddyBeaconSnippetData) {
        fun buddyBeacon(buddyBeacon: BuddyBeacon?) = set("buddyBeacon", buddyBeacon)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
