package com.zendelix.sdk.api.sync

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.DocumentStore.Document
import com.zendelix.sdk.api.sync.DocumentStore.State
import com.zendelix.sdk.api.sync.diff.SyncPatch
import com.zendelix.sdk.objects.IdObject

/**
 * Contents that others own and the user may edit: they are prepared before they are edited here.
 */
abstract class ForeignContentRepository<T : IdObject> protected constructor(oa: OAX, type: Type) : Repository<T>(oa, type) {
    abstract fun prepareEdit(id: String): BaseRequest<T>
}

/**
 * Contents of a kind that others own and share with the user to edit: fetched when the user starts
 * editing one, then kept and synced like the user's own.
 */
open class SharedContentRepository<T : IdObject> internal constructor(oa: OAX, type: Type, private val itemClass: Class<T>) :
    ForeignContentRepository<T>(oa, type) {

    private val server = ContentSync(oa, type, dbJson)

    override fun prepareEdit(id: String): BaseRequest<T> = getOA().util().block {
        server.fetchObjects(listOf(id)).data?.firstOrNull()?.let { result ->
            val localId = localIdFor(result.id)
            syncEngine.put(
                Document(
                    localId, result.id, result.json.deepCopy().put("localId", localId),
                    result.snippetJson.deepCopy().put("localId", localId), result.lastModifiedAt, State.SYNCED
                )
            )
            refreshCachedIds()
            sendCreateBroadcast(localId, result.id)
            dbJson.fromJson(result.json.deepCopy().put("localId", localId), itemClass)
        }
    }

    override fun fetchAllIds() = server.fetchAllIds()
    override fun fetchObjectsFromServer(ids: List<String>) = server.fetchObjects(ids)
    override fun createObjectOnServer(data: ObjectNode, lastModifiedAt: String) = server.save(null, data)
    override fun updateObjectOnServer(id: String, data: ObjectNode, patches: List<SyncPatch>, lastModifiedAt: String) = server.save(id, data)
    override fun deleteObjectOnServer(id: String, data: ObjectNode) = server.delete(id)
}
