/*
 * Syncs the user's points of interest through the community's POI calls, with ImageStore handling
 * their pictures. Before a create or update is sent, withServerImages uploads each picture that
 * still has a local id and puts the server's image in its place. If that fails, the POI is not
 * sent and the push reports NETWORK_ERROR.
 */
package com.zendelix.sdk.api.sync

import android.os.Bundle
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.diff.SyncPatch
import com.zendelix.sdk.api.sync.engine.DeleteResultObject
import com.zendelix.sdk.api.sync.engine.ResultObject
import com.zendelix.sdk.api.sync.engine.SyncData
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject
import com.zendelix.sdk.objects.JsonObject
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.utils.BundleUtils

/**
 * The points of interest the user made, kept with their community account; their pictures are
 * created on the server as they sync.
 */
class PoiRepository internal constructor(oa: OAX) : Repository<Poi>(oa, Type.POIS) {

    private val community get() = getOA().communityX().synchronization()

    private val images = ImageStore(oa)

    /**
     * A new point of interest, at the bundle's "location" where it has one.
     */
    override fun newItem(bundle: Bundle?): Poi {
        val poi = Poi(JsonObject.emptyJson().put("type", "poi"))
        // When the bundle gives no location, the POI stays the empty JSON typed "poi".
        return BundleUtils.getLocation(bundle, "location")?.let { poi.newBuilder().point(it).build() } ?: poi
    }

    override fun createImage(image: Image): BaseRequest<Image> = images.createImage(image)

    override fun newImage(uri: String, ooiId: String?): Image = images.newImage(uri, ooiId)

    /**
     * An id without a time gets "missing_timestamp", which the pull compares with the stored time.
     */
    override fun fetchAllIds(): SyncData<List<ResultIdObject>> = syncData(community.loadPoiIds().sync()) { answer ->
        answer.contents.map { ResultIdObject(it.id, SyncUtils.getLastModifiedAt(it) ?: "missing_timestamp") }
    }

    override fun fetchObjectsFromServer(ids: List<String>): SyncData<List<ResultObject>> =
        syncData(community.loadPois(ids).sync()) { pois -> pois.map(::resultOf) }

    override fun createObjectOnServer(data: ObjectNode, lastModifiedAt: String): SyncData<ResultObject> {
        // The local document keeps its local image ids. Only the copy sent carries the server's
        // images, until the answer is stored.
        val withImages = images.withServerImages(data) ?: return SyncData(null, SyncError.NETWORK_ERROR)
        return syncData(community.savePoi(null, withImages).sync(), ::resultOf)
    }

    override fun updateObjectOnServer(id: String, data: ObjectNode, patches: List<SyncPatch>, lastModifiedAt: String): SyncData<ResultObject> {
        val withImages = images.withServerImages(data) ?: return SyncData(null, SyncError.NETWORK_ERROR)
        // Create and update differ only in the id given to savePoi. Patches and lastModifiedAt are
        // not sent.
        return syncData(community.savePoi(id, withImages).sync(), ::resultOf)
    }

    override fun deleteObjectOnServer(id: String, data: ObjectNode): SyncData<DeleteResultObject> =
        syncData(community.deletePoi(id).sync()) { DeleteResultObject(id, null) }

    private fun resultOf(poi: Poi) =
        ResultObject(poi.id, dbJson.asJson(poi), dbJson.asSnippetJson(poi), SyncUtils.getMetaLastModifiedAt(poi))

    /**
     * Data gives the mapped result. NOT_LOGGED_IN stays NOT_LOGGED_IN; any other error or a null
     * result becomes NETWORK_ERROR.
     */
    private fun <T, R> syncData(result: CommunityResult<T>?, data: (T) -> R): SyncData<R> = result?.data?.let { SyncData(data(it), null) }
        ?: SyncData(null, if (result?.error == CommunityResult.Error.NOT_LOGGED_IN) SyncError.NOT_LOGGED_IN else SyncError.NETWORK_ERROR)
}
