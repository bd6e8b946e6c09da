package com.zendelix.sdk.objects.ooi

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.JsonObject

/**
 * Who made an object, when it changed and what the user may do with it.
 */
class Meta @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {

    enum class WorkflowState { NEW, PUBLISHED, DELETED }

    val timestamp: Timestamp? = value("timestamp", Timestamp::class.java)
    val author: Author? get() = value("author", Author::class.java)
    val source: Source? = value("source", Source::class.java)
    val license: License? get() = value("license", License::class.java)
    val workflow: WorkflowState? get() = value("workflow", WorkflowState::class.java)

    /**
     * The platform's ranking of the content, 0 to 100.
     */
    val ranking: Double? get() = value("ranking", Double::class.java)
    val premium: Premium? = value("premium", Premium::class.java)
    val permissions: Set<Permission>? get() = list("permissions", String::class.java)?.mapNotNull { Permission.from(it) }?.toSet()

    fun newBuilder() = Builder(json)

    class Builder(json: ObjectNode) : JsonObject.Builder<Builder, Meta>(json, ::Meta) {
        fun timestamp(timestamp: Timestamp?) = set("timestamp", timestamp)
        fun author(author: Author?) = set("author", author)
        fun source(source: Source?) = set("source", source)
        fun permissions(permissions: Set<Permission>?) = set("permissions", permissions?.map { it.mRawValue })
        fun workflow(workflow: WorkflowState?) = set("workflow", workflow)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder(emptyJson())
    }
}

/**
 * A premium content's access: whether the user may read all of it.
 */
class Premium @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    val isUserAccess: Boolean get() = json.path("isUserAccess").asBoolean()
    /** The price to unlock it, as the shop writes it ("9,99 €"). */
    val priceText: String? = text("priceText")
    /** The price to unlock it, as a number. */
    val price: Double? get() = value("price", Double::class.java)
    /** The store product that unlocks it (such as TOUR_1). */
    val product: String? get() = text("product")
}

/**
 * When an object was created and last changed, as ISO-8601 texts.
 */
class Timestamp @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    val lastModifiedAt: String? get() = text("lastModifiedAt")
    val createdAt: String? get() = text("createdAt")

    fun newBuilder() = Builder(json)

    class Builder(json: ObjectNode) : JsonObject.Builder<Builder, Timestamp>(json, ::Timestamp) {
        fun lastModifiedAt(lastModifiedAt: String) = set("lastModifiedAt", lastModifiedAt)
        fun createdAt(createdAt: String) = set("createdAt", createdAt)
        fun changedByClientAt(changedByClientAt: String) = set("changedByClientAt", changedByClientAt)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder(emptyJson())
    }
}

/**
 * The author of a content.
 */
class Author @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    val id: String? get() = text("id")
    val name: String? get() = text("name")

    class Builder : JsonObject.Builder<Builder, Author>(emptyJson(), ::Author) {
        fun id(id: String) = set("id", id)
        fun workflow(workflow: Meta.WorkflowState?) = set("workflow", workflow)
        fun labels(labels: List<String>?) = set("labels", labels)
        fun profileImageId(profileImageId: String?) = set("profileImageId", profileImageId)
        fun name(name: String?) = set("name", name)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

/**
 * The organisation a content comes from.
 */
class Source @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    val name: String? = text("name")
}

/**
 * The licence a content is published under; short is its abbreviation, such as "CC BY".
 */
class License @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    val short: String? get() = text("short")
}

/**
 * What a user may do with a content.
 */
enum class Permission(@JvmField val mRawValue: String) {
    READ("read"), UPDATE("update"), DELETE("delete"), PUBLISH("publish"),

    /** A user's right to create contents of a type (from their permissions by type). */
    CREATE_OF("createOf");

    companion object {
        @JvmStatic
        fun from(rawValue: String): Permission? = entries.firstOrNull { it.mRawValue == rawValue }
    }
}

