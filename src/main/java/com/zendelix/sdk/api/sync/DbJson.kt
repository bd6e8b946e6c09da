/*
 * Turns items into the JSON kept in the local store and back: the whole tree, a snippet of the
 * fields lists show, and typed objects read with the shared validating mapper.
 */
package com.zendelix.sdk.api.sync

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.JsonObject

/**
 * How objects are stored: their whole JSON, and a snippet of the fields that lists show.
 */
class DbJson {

    fun asJson(item: JsonObject): ObjectNode = item.json.deepCopy()

    /**
     * A field the item lacks is left out of the snippet rather than written as null.
     */
    fun asSnippetJson(item: JsonObject): ObjectNode =
        ObjectMappers.getSharedValidatingMapper().createObjectNode().also { snippet ->
            SNIPPET_FIELDS.forEach { field -> item.json.get(field)?.let { snippet.set<ObjectNode>(field, it.deepCopy()) } }
        }

    fun <T> fromJson(json: ObjectNode, type: Class<T>): T = ObjectMappers.getSharedValidatingMapper().treeToValue(json, type)

    private companion object {
        val SNIPPET_FIELDS = listOf("id", "localId", "type", "title", "point", "category", "meta")
    }
}
