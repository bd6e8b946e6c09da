package com.zendelix.sdk.api.sync

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.sync.DocumentStore.Document
import com.zendelix.sdk.api.sync.DocumentStore.State
import java.util.UUID

/**
 * A repository's objects in the local store, with the state that the next sync works from:
 * created and updated objects go to the server, deleted ones are deleted there.
 */
class SyncEngine internal constructor(private val store: DocumentStore, private val type: Repository.Type) {

    fun generateId(): String = SyncUtils.LOCAL_ID_PREFIX + UUID.randomUUID()

    fun containsBackendId(backendId: String): Boolean =
        store.findByBackendId(type, backendId)?.let { it.state != State.DELETED } == true

    /**
     * Stores a new object under the local id (given, or in its JSON, or a new one); null when one
     * with that local id is already stored.
     */
    fun create(localId: String?, json: ObjectNode, snippetJson: ObjectNode, lastModifiedAt: String): ObjectNode? {
        val id = localId ?: json.path("localId").textValue() ?: generateId()
        if (store.find(type, id) != null) return null
        val stored = json.deepCopy().put("localId", id)
        val backendId = json.path("id").textValue()?.takeUnless { it.isEmpty() || SyncUtils.isLocalId(it) }
        store.put(type, Document(id, backendId, stored, snippetJson.deepCopy().put("localId", id), lastModifiedAt, State.CREATED))
        return stored
    }

    /**
     * Replaces a stored object; one that was in sync is marked updated. Null when none is stored.
     */
    fun update(localId: String, json: ObjectNode, snippetJson: ObjectNode): ObjectNode? {
        val document = find(localId) ?: return null
        val stored = json.deepCopy().put("localId", localId)
        val lastModifiedAt = stored.path("meta").path("timestamp").path("lastModifiedAt").textValue() ?: document.lastModifiedAt
        val state = if (document.state == State.SYNCED) State.UPDATED else document.state
        store.put(type, Document(localId, document.backendId, stored, snippetJson.deepCopy().put("localId", localId), lastModifiedAt, state))
        return stored
    }

    /**
     * Deletes a stored object: one the server never had is gone at once, another waits for the
     * sync. Null when none is stored.
     */
    fun delete(localId: String): ObjectNode? {
        val document = find(localId) ?: return null
        if (document.state == State.CREATED) {
            store.remove(type, localId)
        } else {
            store.put(type, Document(localId, document.backendId, document.json, document.snippetJson, document.lastModifiedAt, State.DELETED))
        }
        return document.json
    }

    /**
     * The local id of the object with the backend id, or a new one for an object not stored yet.
     */
    fun mapBackendIdToLocalId(backendId: String): String = store.findByBackendId(type, backendId)?.localId ?: generateId()

    /**
     * A stored object that is not deleted, by local or backend id.
     */
    fun find(id: String): Document? =
        (store.find(type, id) ?: store.findByBackendId(type, id))?.takeUnless { it.state == State.DELETED }

    internal fun documents(): List<Document> = store.all(type)

    internal fun put(document: Document) = store.put(type, document)

    internal fun remove(localId: String) = store.remove(type, localId)
}
