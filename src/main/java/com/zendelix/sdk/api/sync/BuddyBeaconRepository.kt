/*
 * Syncs buddy beacons down from the server into the local store and turns down every upload. Both
 * the id list and the objects come through the buddy beacon module's requests. syncData turns each
 * CommunityResult into SyncData, mapping a login failure and any other failure to sync errors.
 * Create, update and delete always end in CONTINUE_WITH_OBJECT_ERROR, so nothing local is sent to
 * the server.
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
import com.zendelix.sdk.objects.buddybeacon.BuddyBeacon
import com.zendelix.sdk.objects.community.CommunityResult

/**
 * The beacons of the user's buddies, each with its latest message, as the server has them: they
 * are only read here, never written.
 */
class BuddyBeaconRepository internal constructor(oa: OAX) : Repository<BuddyBeacon>(oa, Type.BUDDY_BEACON) {

    /**
     * Looked up again on each access rather than kept in a field.
     */
    private val beacons get() = getOA().buddyBeacon()

    /**
     * An entry without a last-modified time gets the value missing_timestamp instead of being
     * dropped.
     */
    override fun fetchAllIds(): SyncData<List<ResultIdObject>> = syncData(beacons.loadBeaconIds().sync()) { answer ->
        answer.contents.map { ResultIdObject(it.id, SyncUtils.getLastModifiedAt(it) ?: "missing_timestamp") }
    }

    override fun fetchObjectsFromServer(ids: List<String>): SyncData<List<ResultObject>> =
        syncData(beacons.loadBeacons(ids).sync()) { list ->
            list.map { ResultObject(it.id, dbJson.asJson(it), dbJson.asSnippetJson(it), SyncUtils.getMetaLastModifiedAt(it)) }
        }

    // A buddy's beacon is theirs: nothing of it is sent from here.

    override fun createObjectOnServer(data: ObjectNode, lastModifiedAt: String): SyncData<ResultObject> =
        SyncData(null, SyncError.CONTINUE_WITH_OBJECT_ERROR)

    override fun updateObjectOnServer(id: String, data: ObjectNode, patches: List<SyncPatch>, lastModifiedAt: String): SyncData<ResultObject> =
        SyncData(null, SyncError.CONTINUE_WITH_OBJECT_ERROR)

    override fun deleteObjectOnServer(id: String, data: ObjectNode): SyncData<DeleteResultObject> =
        SyncData(null, SyncError.CONTINUE_WITH_OBJECT_ERROR)

    /**
     * A result with data gives SyncData with no error. A null result, or one without data, gives
     * NOT_LOGGED_IN only when the result says so and NETWORK_ERROR otherwise, so a missing result
     * counts as a network failure.
     */
    private fun <T, R> syncData(result: CommunityResult<T>?, data: (T) -> R): SyncData<R> = result?.data?.let { SyncData(data(it), null) }
        ?: SyncData(null, if (result?.error == CommunityResult.Error.NOT_LOGGED_IN) SyncError.NOT_LOGGED_IN else SyncError.NETWORK_ERROR)
}
