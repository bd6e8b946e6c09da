/*
 * Syncs the user's offline maps through the community's offline map calls and gives the app's map
 * screens wrappers that accept nulls. The sync hooks pass each blocking call's CommunityResult
 * through syncData. Requests wraps the base load, update and delete, so a null id or map yields a
 * null result instead of a call.
 */
package com.zendelix.sdk.api.sync

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.diff.SyncPatch
import com.zendelix.sdk.api.sync.engine.DeleteResultObject
import com.zendelix.sdk.api.sync.engine.ResultObject
import com.zendelix.sdk.api.sync.engine.SyncData
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.objects.offlinemap.OfflineMap

/**
 * The user's offline maps, kept with their community account.
 */
class OfflineMapsRepository internal constructor(oa: OAX) : Repository<OfflineMap>(oa, Type.OFFLINE) {

    private val community get() = getOA().communityX().synchronization()

    /**
     * "missing_timestamp" stands for an absent time, and the pull compares it with the stored
     * time.
     */
    override fun fetchAllIds(): SyncData<List<ResultIdObject>> = syncData(community.loadOfflineMapIds().sync()) { answer ->
        answer.contents.map { ResultIdObject(it.id, SyncUtils.getLastModifiedAt(it) ?: "missing_timestamp") }
    }

    override fun fetchObjectsFromServer(ids: List<String>): SyncData<List<ResultObject>> =
        syncData(community.loadOfflineMaps(ids).sync()) { maps -> maps.map(::resultOf) }

    override fun createObjectOnServer(data: ObjectNode, lastModifiedAt: String): SyncData<ResultObject> =
        syncData(community.saveOfflineMap(null, data).sync(), ::resultOf)

    /**
     * Sends the whole map; patches and lastModifiedAt are not used.
     */
    override fun updateObjectOnServer(id: String, data: ObjectNode, patches: List<SyncPatch>, lastModifiedAt: String): SyncData<ResultObject> =
        syncData(community.saveOfflineMap(id, data).sync(), ::resultOf)

    override fun deleteObjectOnServer(id: String, data: ObjectNode): SyncData<DeleteResultObject> =
        syncData(community.deleteOfflineMap(id).sync()) { DeleteResultObject(id, null) }

    private fun resultOf(map: OfflineMap) = ResultObject(map.id, dbJson.asJson(map), dbJson.asSnippetJson(map), SyncUtils.getMetaLastModifiedAt(map))

    /**
     * Data gives the mapped result. A NOT_LOGGED_IN error stays NOT_LOGGED_IN; any other error or
     * a null result becomes NETWORK_ERROR.
     */
    private fun <T, R> syncData(result: CommunityResult<T>?, data: (T) -> R): SyncData<R> = result?.data?.let { SyncData(data(it), null) }
        ?: SyncData(null, if (result?.error == CommunityResult.Error.NOT_LOGGED_IN) SyncError.NOT_LOGGED_IN else SyncError.NETWORK_ERROR)

    /**
     * The calls of the app's offline map screens, which take ids and maps that may be missing.
     */
    inner class Requests {
        // A null id, or an id with nothing stored, gives a request with a null result.
        fun load(id: String?): BaseRequest<OfflineMap> = getOA().util().block { id?.let { this@OfflineMapsRepository.load(it)?.sync() } }

        /** The user's maps as they are stored here. */
        fun loadAll(): BaseRequest<List<OfflineMap>> = this@OfflineMapsRepository.loadAll()

        fun update(map: OfflineMap?): BaseRequest<OfflineMap> = getOA().util().block { map?.let { this@OfflineMapsRepository.update(it).sync() } }

        /**
         * Gives the ids of the maps that were deleted.
         */
        fun deleteByIds(ids: List<String?>): BaseRequest<List<String>> = getOA().util().block {
            // Keeps an id only when its map is stored and the delete gives a result. For [null,
            // "a", "b"] with only "a" stored, the answer is ["a"].
            ids.filterNotNull().filter { id -> this@OfflineMapsRepository.load(id)?.sync()?.let { delete(it).sync() } != null }
        }
    }
}
