package com.zendelix.sdk.api.sync

import android.os.Bundle
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.DocumentStore.State
import com.zendelix.sdk.objects.JsonObject
import com.zendelix.sdk.objects.ooi.verbose.Basket

/**
 * The user's lists of contents.
 */
class BasketsRepository internal constructor(oa: OAX) : ContentRepository<Basket>(oa, Type.BASKETS) {

    /** The lists the app keeps itself, under fixed local ids. */
    enum class BasketId(val localId: String) {
        RECENTLY_VIEWED("recently_viewed"), DEFAULT("default"), MY_MAP("my_map"), DONE("done"), PLANNED("planned");

        companion object {
            @JvmStatic
            fun allLocalIds(): List<String> = entries.map { it.localId }
        }
    }

    object Utils {
        enum class BasketOp { ADD, REMOVE }
    }

    override fun newItem(bundle: Bundle?): Basket = Basket(JsonObject.emptyJson().put("type", "basket"))

    /**
     * Adds the content to the front of the list with the local id (created when missing), or
     * removes it; gives the list as stored.
     */
    fun updateItems(localId: String, op: Utils.BasketOp, ooiId: String): BaseRequest<Basket> = getOA().util().block {
        val stored = syncEngine.find(localId)?.takeIf { it.state != State.DELETED }
        val basket = stored?.let { dbJson.fromJson(it.json, Basket::class.java) } ?: newItem(null)
        val items = basket.items.minus(ooiId).let { if (op == Utils.BasketOp.ADD) listOf(ooiId) + it else it }
        val changed = basket.newBuilder().items(items).build()
        if (stored == null) {
            syncEngine.create(localId, dbJson.asJson(changed), dbJson.asSnippetJson(changed), com.zendelix.sdk.utils.TimestampUtils.iso8601Timestamp())
                ?.also { refreshCachedIds(); sendCreateBroadcast(localId, null) }
        } else {
            syncEngine.update(localId, dbJson.asJson(changed), dbJson.asSnippetJson(changed))
                ?.also { sendUpdateBroadcast(localId, stored.backendId) }
        }?.also {
            // What was opened lately stays on this device: an untitled list the user never made, it is not sent.
            if (localId == BasketId.RECENTLY_VIEWED.localId) syncEngine.find(localId)?.run { syncEngine.put(DocumentStore.Document(localId, backendId, json, snippetJson, lastModifiedAt, State.SYNCED)) }
        }?.let { dbJson.fromJson(it, Basket::class.java) }
    }
}

/**
 * Lists that others own and share with the user to edit.
 */
class ForeignBasketsRepository internal constructor(oa: OAX) : SharedContentRepository<Basket>(oa, Type.FOREIGN_BASKETS, Basket::class.java)
