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
import com.zendelix.sdk.objects.JsonObject
import com.zendelix.sdk.objects.ooi.verbose.Basket

/**
 * The user's lists of contents. (The least the editors need: the items of a list kept locally; the
 * lists' sync comes with the basket editor.)
 */
class BasketsRepository internal constructor(oa: OAX) : Repository<Basket>(oa, Type.BASKETS) {

    enum class BasketId(val localId: String) { RECENTLY_VIEWED("recently_viewed") }

    object Utils {
        enum class BasketOp { ADD, REMOVE }
    }

    /** Adds the content to the list, or removes it; the list is made where there is none yet. */
    fun updateItems(localId: String, op: Utils.BasketOp, ooiId: String): BaseRequest<Basket> = getOA().util().block {
        val document = syncEngine.find(localId)
        val json = document?.json?.deepCopy() ?: JsonObject.emptyJson().put("type", "basket")
        val items = json.withArray("items")
        items.indexOfFirst { it.asText() == ooiId }.takeIf { it >= 0 }?.let { items.remove(it) }
        if (op == Utils.BasketOp.ADD) items.insert(0, ooiId)
        val stored = if (document == null) {
            syncEngine.create(localId, json, json, com.zendelix.sdk.utils.TimestampUtils.iso8601Timestamp())
        } else {
            syncEngine.update(localId, json, json)
        }
        stored?.let { dbJson.fromJson(it, Basket::class.java) }
    }

    override fun fetchAllIds() = SyncData<List<ResultIdObject>>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR)

    override fun fetchObjectsFromServer(ids: List<String>) = SyncData<List<ResultObject>>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR)

    override fun createObjectOnServer(data: ObjectNode, lastModifiedAt: String) = SyncData<ResultObject>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR)

    override fun updateObjectOnServer(id: String, data: ObjectNode, patches: List<SyncPatch>, lastModifiedAt: String) =
        SyncData<ResultObject>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR)

    override fun deleteObjectOnServer(id: String, data: ObjectNode) = SyncData<DeleteResultObject>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR)
}
