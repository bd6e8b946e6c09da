package com.zendelix.sdk.objects

import com.fasterxml.jackson.annotation.JsonValue
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.ObjectMappers

/**
 * An object of the platform held as its JSON: typed views on the fields it has, every other field
 * kept as it came, so that what is stored and synced again loses nothing.
 */
abstract class JsonObject(json: ObjectNode) {

    @get:JsonValue
    val json: ObjectNode = json

    protected fun text(name: String): String? = json.get(name)?.takeIf { it.isValueNode && !it.isNull }?.asText()

    protected fun <T> value(name: String, type: Class<T>): T? =
        json.get(name)?.takeUnless { it.isNull }?.let { ObjectMappers.getSharedValidatingMapper().treeToValue(it, type) }

    protected fun <T> list(name: String, type: Class<T>): List<T>? =
        (json.get(name) as? Iterable<JsonNode>)?.map { ObjectMappers.getSharedValidatingMapper().treeToValue(it, type) }

    override fun equals(other: Any?) = other is JsonObject && other.javaClass == javaClass && other.json == json

    override fun hashCode() = json.hashCode()

    /**
     * Builds a changed copy: each setter replaces one field of the copied JSON.
     */
    @Suppress("UNCHECKED_CAST")
    abstract class Builder<B : Builder<B, T>, T>(json: ObjectNode, private val create: (ObjectNode) -> T) {
        protected val json: ObjectNode = json.deepCopy()

        fun set(name: String, value: Any?): B {
            json.set<JsonNode>(name, ObjectMappers.getSharedValidatingMapper().valueToTree(value))
            return this as B
        }

        fun build(): T = create(json.deepCopy())
    }

    companion object {
        @JvmStatic
        fun emptyJson(): ObjectNode = ObjectMappers.getSharedValidatingMapper().createObjectNode()
    }
}
