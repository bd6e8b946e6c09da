/*
 * Connects the generic repository sync for planned tours to the community synchronization API:
 * listing ids, loading tours, saving them through saveTour and deleting them. saveTour receives a
 * null id for a new tour and the backend id for an update. Each CommunityResult is turned into
 * SyncData by syncData, which gives the mapped data or an error but never both. Counting reads the
 * local store alone, and handleQueue keeps the create and update entries of tours marked not
 * allowed to sync from reaching the server.
 */
package com.zendelix.sdk.api.sync

import android.os.Bundle
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.diff.SyncPatch
import com.zendelix.sdk.api.sync.engine.DeleteResultObject
import com.zendelix.sdk.api.sync.engine.ResultObject
import com.zendelix.sdk.api.sync.engine.SyncData
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore
import com.zendelix.sdk.objects.JsonObject
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.objects.ooi.verbose.Tour

/**
 * The tours the user planned, kept with their community account; a tour goes to the server only
 * once the user lets it sync.
 */
class ToursRepository internal constructor(oa: OAX) : Repository<Tour>(oa, Type.TOURS) {

    /**
     * This is a getter, so every call asks getOA() for the synchronization API again.
     */
    private val community get() = getOA().communityX().synchronization()

    /**
     * A new tour from the arguments: title, category_id and category_title, allowed_to_sync, and
     * is_plan for a tour still being planned.
     */
    override fun newItem(bundle: Bundle?): Tour {
        // The type is always set, even when the bundle is null.
        val json = JsonObject.emptyJson().put("type", "tour")
        bundle?.getString("title")?.let { json.put("title", it) }
        // The category is added only with a category_id; a missing category_title is put as a JSON
        // null.
        bundle?.getString("category_id")?.let { json.putObject("category").put("id", it).put("title", bundle.getString("category_title")) }
        // Only a bundle that holds the key writes the field; without it, SyncUtils.isAllowedToSync
        // reads the tour as allowed.
        if (bundle?.containsKey("allowed_to_sync") == true) json.put("allowedToSync", bundle.getBoolean("allowed_to_sync"))
        // A missing or false is_plan adds no labels array.
        if (bundle?.getBoolean("is_plan") == true) json.putArray("labels").add("plan")
        return Tour(json)
    }

    /**
     * How many stored tours the query finds; the tours are all local, so the caching options do not apply.
     */
    fun loadTourCount(query: com.zendelix.sdk.api.sync.query.OoiRepositoryQuery, cachingOptions: com.zendelix.sdk.api.coroutine.CachingOptions?): com.zendelix.sdk.BaseRequest<Int> =
        getOA().util().block { syncEngine.documents().count { it.state != DocumentStore.State.DELETED && query.matches(it.localId, it.json) } }

    /**
     * Tours the user has not let sync stay here.
     */
    override fun handleQueue(tag: SyncEngineQueueStore.Tag, localId: String, localQueue: List<ObjectNode>): SyncError? =
        if (tag != SyncEngineQueueStore.Tag.DELETE && localQueue.any { !it.path("allowedToSync").asBoolean(true) }) SyncError.CONTINUE_WITH_OBJECT_ERROR else null

    /**
     * A tour without a last-modified time is listed with the literal "missing_timestamp".
     */
    override fun fetchAllIds(): SyncData<List<ResultIdObject>> = syncData(community.loadTourIds().sync()) { answer ->
        answer.contents.map { ResultIdObject(it.id, SyncUtils.getLastModifiedAt(it) ?: "missing_timestamp") }
    }

    override fun fetchObjectsFromServer(ids: List<String>): SyncData<List<ResultObject>> =
        syncData(community.loadTours(ids).sync()) { tours -> tours.map(::resultOf) }

    /**
     * lastModifiedAt is not used; the null id makes saveTour create a new tour.
     */
    override fun createObjectOnServer(data: ObjectNode, lastModifiedAt: String): SyncData<ResultObject> =
        syncData(community.saveTour(null, data).sync(), ::resultOf)

    /**
     * The patches and lastModifiedAt are not used; the whole tour JSON is sent.
     */
    override fun updateObjectOnServer(id: String, data: ObjectNode, patches: List<SyncPatch>, lastModifiedAt: String): SyncData<ResultObject> =
        syncData(community.saveTour(id, data).sync(), ::resultOf)

    /**
     * The result names the id that was asked for.
     */
    override fun deleteObjectOnServer(id: String, data: ObjectNode): SyncData<DeleteResultObject> =
        syncData(community.deleteTour(id).sync()) { DeleteResultObject(id, null) }

    /**
     * The full JSON and the snippet are both taken from the tour the server returned; the time may
     * be null.
     */
    private fun resultOf(tour: Tour) =
        ResultObject(tour.id, dbJson.asJson(tour), dbJson.asSnippetJson(tour), SyncUtils.getMetaLastModifiedAt(tour))

    /**
     * Data present gives SyncData(data, null). Otherwise the error is NOT_LOGGED_IN when the
     * community reports it, and NETWORK_ERROR in every other case, including a null result.
     */
    private fun <T, R> syncData(result: CommunityResult<T>?, data: (T) -> R): SyncData<R> = result?.data?.let { SyncData(data(it), null) }
        ?: SyncData(null, if (result?.error == CommunityResult.Error.NOT_LOGGED_IN) SyncError.NOT_LOGGED_IN else SyncError.NETWORK_ERROR)
}
