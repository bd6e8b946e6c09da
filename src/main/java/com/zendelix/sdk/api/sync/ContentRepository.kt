/*
 * Syncs the user's contents of one type through the community's content endpoints.
 * ContentRepository supplies the sync hooks and hands each one to a ContentSync. ContentSync names
 * the type's identifier as the kind in every call and turns each CommunityResult into SyncData.
 */
package com.zendelix.sdk.api.sync

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.diff.SyncPatch
import com.zendelix.sdk.api.sync.engine.DeleteResultObject
import com.zendelix.sdk.api.sync.engine.ResultObject
import com.zendelix.sdk.api.sync.engine.SyncData
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * The user's contents of one kind (lists, gastronomies, tasks), kept with their community account
 * under `sync/<type identifier>`.
 */
open class ContentRepository<T : OoiDetailed> internal constructor(oa: OAX, type: Type) : Repository<T>(oa, type) {

    /**
     * Built with this repository's dbJson, so fetched results are stored in the same JSON form as
     * locally made items.
     */
    private val server = ContentSync(oa, type, dbJson)

    override fun fetchAllIds() = server.fetchAllIds()
    override fun fetchObjectsFromServer(ids: List<String>) = server.fetchObjects(ids)
    override fun createObjectOnServer(data: ObjectNode, lastModifiedAt: String) = server.save(null, data)
    /**
     * Update and create both go to save and differ only in the id. Patches and lastModifiedAt are
     * not sent.
     */
    override fun updateObjectOnServer(id: String, data: ObjectNode, patches: List<SyncPatch>, lastModifiedAt: String) = server.save(id, data)
    override fun deleteObjectOnServer(id: String, data: ObjectNode) = server.delete(id)
}

/**
 * How a repository of contents asks the server: the community's sync endpoints of its type.
 */
internal class ContentSync(private val oa: OAX, type: Repository.Type, private val dbJson: DbJson) {

    /**
     * Read once and passed as the kind in every call, e.g. "tasks" for Type.TASKS.
     */
    private val kind = type.mIdentifier

    private val community get() = oa.communityX().synchronization()

    /**
     * An id without a last-modified time gets "missing_timestamp", which the pull compares with
     * the stored time.
     */
    fun fetchAllIds(): SyncData<List<ResultIdObject>> = syncData(community.loadContentIds(kind).sync()) { answer ->
        answer.contents.map { ResultIdObject(it.id, SyncUtils.getLastModifiedAt(it) ?: "missing_timestamp") }
    }

    fun fetchObjects(ids: List<String>): SyncData<List<ResultObject>> =
        syncData(community.loadContents(kind, ids).sync()) { contents -> contents.map(::resultOf) }

    fun save(id: String?, data: ObjectNode): SyncData<ResultObject> = syncData(community.saveContent(kind, id, data).sync(), ::resultOf)

    fun delete(id: String): SyncData<DeleteResultObject> = syncData(community.deleteContent(kind, id).sync()) { DeleteResultObject(id, null) }

    fun resultOf(content: OoiDetailed) =
        ResultObject(content.id, dbJson.asJson(content), dbJson.asSnippetJson(content), SyncUtils.getMetaLastModifiedAt(content))

    /**
     * Data present gives the mapped data. Otherwise the error is NOT_LOGGED_IN when the community
     * reports it, else NETWORK_ERROR, also for a null result.
     */
    private fun <T, R> syncData(result: CommunityResult<T>?, data: (T) -> R): SyncData<R> = result?.data?.let { SyncData(data(it), null) }
        ?: SyncData(null, if (result?.error == CommunityResult.Error.NOT_LOGGED_IN) SyncError.NOT_LOGGED_IN else SyncError.NETWORK_ERROR)
}
