/*
 * Keeps one type's objects in the shared DocumentStore through a SyncEngine and syncs them with
 * the server. Local create, update and delete calls go to the SyncEngine at once and broadcast the
 * change; create and delete also refresh the in-memory id list that loadIds and countRequest read.
 * sync first pushes every document not in the SYNCED state through the subclass's hooks, then
 * pulls the server's id list and fetches what changed. Server answers are stored as SYNCED
 * documents under the object's local id, which is also written into their JSON.
 */
package com.zendelix.sdk.api.sync

import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.ResultRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.DocumentStore.Document
import com.zendelix.sdk.api.sync.DocumentStore.State
import com.zendelix.sdk.api.sync.diff.SyncPatch
import com.zendelix.sdk.api.sync.engine.DeleteResultObject
import com.zendelix.sdk.api.sync.engine.ResultObject
import com.zendelix.sdk.api.sync.engine.SyncData
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.api.sync.query.RepositoryQuery
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.JsonObject
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.TimestampUtils

/**
 * The user's objects of one type, kept in the local store and synced with the platform: local
 * creates, updates and deletes are sent first, then what changed on the server is fetched. Each
 * change is broadcast. Subclasses say how the server is asked, through the sync hooks.
 */
abstract class Repository<T : IdObject> protected constructor(private val oa: OAX, val type: Type) {

    /**
     * mIdentifier is the store's type column, the broadcast authority and a content kind, so
     * renaming one leaves stored rows under the old name unread. itemClass is the class the
     * repository reads items as.
     */
    enum class Type(@JvmField val mIdentifier: String, internal val itemClass: Class<out IdObject>) {
        CHALLENGES("challenges", Challenge::class.java),
        USER_PROFILE("user_profile", User::class.java),
        OFFLINE("offline", OfflineMap::class.java),
        COMMENTS("comments", Comment::class.java),
        TOURS("tours", com.zendelix.sdk.objects.ooi.verbose.Tour::class.java),
        POIS("pois", com.zendelix.sdk.objects.ooi.verbose.Poi::class.java),
        BASKETS("baskets", com.zendelix.sdk.objects.ooi.verbose.Basket::class.java),
        FOREIGN_BASKETS("foreign_baskets", com.zendelix.sdk.objects.ooi.verbose.Basket::class.java),
        GASTRONOMIES("gastronomies", com.zendelix.sdk.objects.ooi.verbose.Gastronomy::class.java),
        TASKS("tasks", com.zendelix.sdk.objects.ooi.verbose.Task::class.java),

        // Kinds of sync the app names that keep no repository here.
        PURCHASES("purchases", com.zendelix.sdk.objects.ooi.verbose.OoiDetailed::class.java),
        CONDITIONS("conditions", com.zendelix.sdk.objects.ooi.verbose.OoiDetailed::class.java),
        STARRED_BASKETS("starred_baskets", com.zendelix.sdk.objects.ooi.verbose.Basket::class.java),
        CONTENT_REACH("content_reach", com.zendelix.sdk.objects.ooi.verbose.OoiDetailed::class.java),
        IMAGES("images", Image::class.java),
        BUDDY_BEACON("buddy_beacon", com.zendelix.sdk.objects.buddybeacon.BuddyBeacon::class.java),
        TRACKS("tracks", com.zendelix.sdk.objects.ooi.verbose.Track::class.java),
        FOREIGN_TRACKS("foreign_tracks", com.zendelix.sdk.objects.ooi.verbose.Track::class.java)
    }

    /**
     * The broadcasts of a repository's changes, as `repository://<type>/<id>` intents.
     */
    object Broadcast {
        const val ACTION_CREATE = "com.zendelix.sdk.api.sync.ACTION_CREATE"
        const val ACTION_UPDATE = "com.zendelix.sdk.api.sync.ACTION_UPDATE"
        const val ACTION_DELETE = "com.zendelix.sdk.api.sync.ACTION_DELETE"
        /**
         * Always holds the local id, even when the intent's path carries the backend id.
         */
        const val EXTRA_LOCAL_ID = "local_id"
        private const val SCHEME = "repository"

        /**
         * Matches the object with the id, or every object for "*", as it is stored anew or
         * changed.
         */
        @JvmStatic
        fun createUpdateIntentFilterFor(type: Type, id: String) = createIntentFilter(ACTION_UPDATE, type, id).apply { addAction(ACTION_CREATE) }

        /**
         * Matches the object with the id, or every object for "*", as it is stored anew.
         */
        @JvmStatic
        fun createCreateIntentFilterFor(type: Type, id: String) = createIntentFilter(ACTION_CREATE, type, id)

        @JvmStatic
        fun createDeleteIntentFilterFor(type: Type, id: String) = createIntentFilter(ACTION_DELETE, type, id)

        private fun createIntentFilter(action: String, type: Type, id: String) = IntentFilter(action).apply {
            addDataScheme(SCHEME)
            addDataAuthority(type.mIdentifier, null)
            if (id != "*") addDataPath("/$id", 0)
        }

        /**
         * The path uses the backend id once there is one, so a filter made with the local id stops
         * matching after the object first syncs. Receivers can read the local id from the extra.
         */
        internal fun createIntent(action: String, type: Type, localId: String, id: String?): Intent =
            Intent(action, Uri.parse("$SCHEME://${type.mIdentifier}/${id ?: localId}")).putExtra(EXTRA_LOCAL_ID, localId)
    }

    val syncEngine = SyncEngine(DocumentStore.instance(oa.context), type)

    val dbJson = DbJson()

    /**
     * Replaced whole, never changed in place, so readers on other threads see a complete list.
     * loadIds and countRequest read only this list, so they can differ from the store until the
     * next refresh.
     */
    @Volatile
    private var cachedIds: List<String> = emptyList()

    /**
     * Initializers run in order, so this runs after syncEngine and cachedIds are set. Moved above
     * them, it would find syncEngine null.
     */
    init {
        refreshCachedIds()
    }

    fun getOA(): OAX = oa

    /**
     * Unchecked: Type.itemClass must be the T the subclass is declared with, e.g. Comment for
     * COMMENTS.
     */
    @Suppress("UNCHECKED_CAST")
    private val itemClass: Class<T>
        get() = type.itemClass as Class<T>

    /**
     * A new, empty item of the repository's type.
     */
    open fun newItem(bundle: Bundle?): T = dbJson.fromJson(JsonObject.emptyJson(), itemClass)

    /**
     * The stored item with the local or backend id; null when none is stored.
     */
    open fun load(id: String): BaseRequest<T>? {
        // Gives no request at all, rather than one with a null result, when the id is not stored.
        if (syncEngine.find(id) == null) return null
        // Looks the id up again inside the block, so an item removed in between gives a null
        // result.
        return oa.util().block { syncEngine.find(id)?.let { dbJson.fromJson(it.json, itemClass) } }
    }

    open fun create(item: T): BaseRequest<T> = oa.util().block {
        // The new document's JSON comes back as node. Its "localId" names the broadcast, together
        // with the item's own backend id.
        syncEngine.create(null, dbJson.asJson(item), dbJson.asSnippetJson(item), TimestampUtils.iso8601Timestamp())?.let { node ->
            refreshCachedIds()
            sendCreateBroadcast(node.path("localId").asText(), SyncUtils.getBackendId(item))
            dbJson.fromJson(node, itemClass)
        }
    }

    open fun update(item: T): BaseRequest<T> = oa.util().block {
        // An item without a local id gives a null result and changes nothing. Ids are not
        // refreshed, since an update keeps them.
        val localId = SyncUtils.getLocalId(item) ?: return@block null
        syncEngine.update(localId, dbJson.asJson(item), dbJson.asSnippetJson(item))?.let { node ->
            sendUpdateBroadcast(localId, SyncUtils.getBackendId(item))
            dbJson.fromJson(node, itemClass)
        }
    }

    open fun delete(item: T): BaseRequest<T> = oa.util().block {
        // Looks the document up by local id, else by backend id. The broadcast then uses the
        // stored ids, not the item's.
        val document = (SyncUtils.getLocalId(item) ?: SyncUtils.getBackendId(item))?.let { syncEngine.find(it) } ?: return@block null
        syncEngine.delete(document.localId)?.let { node ->
            refreshCachedIds()
            sendDeleteBroadcast(document.localId, document.backendId)
            dbJson.fromJson(node, itemClass)
        }
    }

    /**
     * Deletes the stored items with these local or backend ids; ids not stored are left out.
     */
    fun deleteByIds(ids: Collection<String>): BaseRequest<List<T>>? = oa.util().block {
        // For ids ["a", "x"] where only "a" is stored, gives the one deleted item. A delete that
        // gives no result is left out as well.
        ids.mapNotNull { id -> syncEngine.find(id)?.let { dbJson.fromJson(it.json, itemClass) } }.mapNotNull { delete(it).sync() }
    }

    /**
     * Repositories whose items take images store them; this one takes none.
     */
    open fun createImage(image: Image): BaseRequest<Image>? = null

    open fun newImage(uri: String, ooiId: String?): Image? = null

    /**
     * The ids of the stored items, the backend id where the server knows it.
     */
    fun loadIds(query: RepositoryQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse> {
        // With cached ids [a, b, c, d], start index 1 and count 2 give [b, c]; a negative count
        // gives [b, c, d].
        val ids = cachedIds.drop(query.mStartIndex)
        return ResultRequest(IdListResponse(if (query.mCount < 0) ids else ids.take(query.mCount)))
    }

    /**
     * Every stored item.
     */
    fun loadAll(): BaseRequest<List<T>> = oa.util().block { loadIds(RepositoryQuery(), null).sync()?.ids.orEmpty().mapNotNull { load(it)?.sync() } }

    /**
     * How many items are stored.
     */
    val countRequest: BaseRequest<Int>
        get() = ResultRequest(cachedIds.size)

    internal fun clear() {
        // Removes every document of the type whatever its state, unsent changes included, and
        // sends no broadcasts.
        syncEngine.documents().forEach { syncEngine.remove(it.localId) }
        refreshCachedIds()
    }

    protected fun refreshCachedIds() {
        // DELETED documents drop out at once, though they stay stored until a push removes them.
        // Each id is the backend id where known, listed in the store's rowid order.
        cachedIds = syncEngine.documents().filter { it.state != State.DELETED }.map { it.backendId ?: it.localId }
    }

    protected fun sendCreateBroadcast(localId: String, id: String?) = send(Broadcast.ACTION_CREATE, localId, id)

    protected fun sendUpdateBroadcast(localId: String, id: String?) = send(Broadcast.ACTION_UPDATE, localId, id)

    protected fun sendDeleteBroadcast(localId: String, id: String?) = send(Broadcast.ACTION_DELETE, localId, id)

    private fun send(action: String, localId: String, id: String?) {
        LocalBroadcastManager.getInstance(oa.context).sendBroadcast(Broadcast.createIntent(action, type, localId, id))
    }

    // The sync hooks: how the server is asked.

    protected abstract fun fetchAllIds(): SyncData<List<ResultIdObject>>

    /**
     * Called only with the ids the pull chose. Each result's id is matched to a stored document by
     * backend id.
     */
    protected abstract fun fetchObjectsFromServer(ids: List<String>): SyncData<List<ResultObject>>

    /**
     * data is the stored JSON, "localId" included. lastModifiedAt is the stored time, or now when
     * none is stored.
     */
    protected abstract fun createObjectOnServer(data: ObjectNode, lastModifiedAt: String): SyncData<ResultObject>

    /**
     * push always passes an empty patch list.
     */
    protected abstract fun updateObjectOnServer(
        id: String,
        data: ObjectNode,
        patches: List<SyncPatch>,
        lastModifiedAt: String
    ): SyncData<ResultObject>

    /**
     * Called only for documents that have a backend id.
     */
    protected abstract fun deleteObjectOnServer(id: String, data: ObjectNode): SyncData<DeleteResultObject>

    /**
     * Whether an object deleted here stays deleted when the server changed it meanwhile.
     */
    protected open fun prioritizeLocalDeletesOverRemoteUpdates(): Boolean = false

    /**
     * Looks at the local changes of an object before they are sent; an error skips them.
     */
    protected open fun handleQueue(tag: SyncEngineQueueStore.Tag, localId: String, localQueue: List<@JvmSuppressWildcards ObjectNode>): SyncError? = null

    /**
     * The local id an object from the server is stored under.
     */
    protected open fun localIdFor(backendId: String): String = syncEngine.mapBackendIdToLocalId(backendId)

    /**
     * Sends the local changes, then fetches what changed on the server (with force, every object).
     * Gives the error that stopped it, or null.
     */
    internal fun sync(force: Boolean): SyncError? = try {
        // A push error other than a per-object one stops the sync before the pull.
        pushLocalChanges() ?: pullRemoteChanges(force)
    } finally {
        // Runs even when a hook throws, so cachedIds matches whatever was stored.
        refreshCachedIds()
    }

    private fun pushLocalChanges(): SyncError? {
        for (document in syncEngine.documents()) {
            val tag = when (document.state) {
                State.SYNCED -> continue
                State.CREATED -> SyncEngineQueueStore.Tag.CREATE
                State.UPDATED -> SyncEngineQueueStore.Tag.UPDATE
                State.DELETED -> SyncEngineQueueStore.Tag.DELETE
            }
            // An error from handleQueue skips the push of this document. The queue is always one
            // item: the document's current JSON.
            val error = handleQueue(tag, document.localId, listOf(document.json)) ?: push(tag, document)
            when (error) {
                // CONTINUE_WITH_OBJECT_ERROR leaves the document in its state for the next sync
                // and moves on. Any other error leaves the later documents unsent.
                null, SyncError.CONTINUE_WITH_OBJECT_ERROR -> Unit
                else -> return error
            }
        }
        return null
    }

    private fun push(tag: SyncEngineQueueStore.Tag, document: Document): SyncError? {
        val lastModifiedAt = document.lastModifiedAt ?: TimestampUtils.iso8601Timestamp()
        val backendId = document.backendId
        if (tag == SyncEngineQueueStore.Tag.DELETE) {
            // Without a backend id nothing is sent, and the document is removed with no broadcast.
            val result = if (backendId == null) null else deleteObjectOnServer(backendId, document.json)
            // A failed delete keeps the DELETED document, so the next sync tries again.
            if (result?.error == null) {
                syncEngine.remove(document.localId)
                result?.let { sendDeleteBroadcast(document.localId, backendId) }
            }
            return result?.error
        }
        // An UPDATED document that has no backend id yet is created, not updated.
        val result = if (tag == SyncEngineQueueStore.Tag.CREATE || backendId == null) {
            createObjectOnServer(document.json, lastModifiedAt)
        } else {
            updateObjectOnServer(backendId, document.json, emptyList(), lastModifiedAt)
        }
        // Data is stored even when an error comes with it. The returned error still decides
        // whether the loop goes on.
        result.data?.let { store(document.localId, it) }
        return result.error
    }

    private fun pullRemoteChanges(force: Boolean): SyncError? {
        val remote = fetchAllIds()
        // A failed id list ends the sync with its error, or with NETWORK_ERROR when it gives none.
        val remoteIds = remote.data ?: return remote.error ?: SyncError.NETWORK_ERROR
        // The !! holds because the filter keeps only documents with a backend id. If two documents
        // share one, the later in rowid order wins.
        val local = syncEngine.documents().filter { it.backendId != null }.associateBy { it.backendId!! }
        val remoteTimes = remoteIds.associate { it.id to it.lastModifiedAt }

        for ((backendId, document) in local) {
            // A synced document the server no longer lists is removed and broadcast as deleted.
            // One with unsent changes is kept for its push.
            if (backendId !in remoteTimes && document.state == State.SYNCED) {
                syncEngine.remove(document.localId)
                sendDeleteBroadcast(document.localId, backendId)
            }
        }
        val changed = remoteIds.map { it.id }.filter { id ->
            val document = local[id]
            // Unknown ids are fetched. A local delete is fetched over, and so undone by the SYNCED
            // answer, unless local deletes have priority. Unsent creates and updates are not
            // fetched. A synced document is fetched with force or when the times differ, e.g.
            // stored "T1" against server "T2".
            when {
                document == null -> true
                document.state == State.DELETED -> !prioritizeLocalDeletesOverRemoteUpdates()
                document.state != State.SYNCED -> false
                else -> force || document.lastModifiedAt != remoteTimes[id]
            }
        }
        // Skips the server call when nothing changed.
        if (changed.isEmpty()) return null
        val fetched = fetchObjectsFromServer(changed)
        // A known id keeps its local id; a new one gets one from localIdFor.
        fetched.data?.forEach { store(local[it.id]?.localId ?: localIdFor(it.id), it) }
        return fetched.error
    }

    private fun store(localId: String, result: ResultObject) {
        // Decides the broadcast: create for a local id not yet stored, update otherwise.
        val isNew = syncEngine.find(localId) == null
        // Writes "localId" into both JSON copies, so items read back carry it.
        syncEngine.put(
            Document(
                localId, result.id, result.json.deepCopy().put("localId", localId),
                result.snippetJson.deepCopy().put("localId", localId), result.lastModifiedAt, State.SYNCED
            )
        )
        if (isNew) sendCreateBroadcast(localId, result.id) else sendUpdateBroadcast(localId, result.id)
    }
}
