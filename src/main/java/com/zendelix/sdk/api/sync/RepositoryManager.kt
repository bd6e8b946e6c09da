/*
 * Keeps one manager per application context that holds every repository over a shared OAX and runs
 * their syncs one after another on a single background thread. Each sync publishes a SyncStatus
 * when it starts, before each repository and when it ends. Every publish sets syncStatus at once
 * and tells the listeners later on the main thread, and the sync's callback is posted after the
 * last status. The local queries (loadOois, the stored counts, purchases, find) read the
 * repositories' sync engines directly on the caller's thread. clearLocalData empties every
 * repository before it broadcasts the reset.
 */
package com.zendelix.sdk.api.sync

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.zendelix.sdk.OAX
import com.zendelix.sdk.transform
import com.zendelix.sdk.api.sync.engine.SyncError
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors

/**
 * The app's repositories over one local store, and their syncs with the platform: one at a time,
 * off the main thread, each reported to its callback and to the sync status listeners on the main
 * thread.
 */
class RepositoryManager private constructor(context: Context) {

    /**
     * The single OAX instance that every repository below is built on.
     */
    private val oax = OAX(context)
    /**
     * A single thread runs the queued sync tasks in order, so a second sync request waits for the
     * first one, and the statuses of two syncs never interleave.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Listeners and sync callbacks are posted here, so they run on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Publish iterates over a snapshot of this set, so a listener may register or unregister while
     * it is being called; adding a listener twice keeps it once.
     */
    private val listeners = CopyOnWriteArraySet<SyncStatus.Listener>()

    val challenges = ChallengesRepository(oax)
    val userProfile = UserProfileRepository(oax)
    private val offlineMaps = OfflineMapsRepository(oax)
    val comments = CommentsRepository(oax)
    val tours = ToursRepository(oax)
    val pois = PoiRepository(oax)
    val baskets = BasketsRepository(oax)
    val foreignBaskets = ForeignBasketsRepository(oax)
    val gastronomies = GastronomiesRepository(oax)
    val tasks = TasksRepository(oax)
    val buddyBeacons = BuddyBeaconRepository(oax)
    val tracks = TracksRepository(oax)
    val foreignTracks = ForeignTracksRepository(oax)

    /**
     * This order is the order in which requestCommunitySync syncs the repositories and find
     * searches them, with the user profile first.
     */
    private val repositories: List<Repository<*>> = listOf(userProfile, challenges, offlineMaps, comments, tours, pois,
        baskets, foreignBaskets, gastronomies, tasks, tracks, foreignTracks,
        buddyBeacons)

    /**
     * The offline maps repository stays private; only its Requests are handed out.
     */
    fun getOfflineMaps() = offlineMaps.Requests()

    // Kinds the app keeps no repository for: counted over the stored items as their lists query them.
    val images = StoredCount(com.zendelix.sdk.api.sync.query.ImagesRepositoryQuery.builder().build())
    val purchases = Purchases()
    val conditions = StoredCount(com.zendelix.sdk.api.sync.query.ConditionsRepositoryQuery.builder().build())
    val facilities = StoredCount(com.zendelix.sdk.api.sync.query.FacilitiesRepositoryQuery.builder().build())

    /**
     * Declared as an open inner class, so the subclass Purchases and these counts can call the
     * manager's loadOois.
     */
    open inner class StoredCount(private val query: com.zendelix.sdk.api.sync.query.OoiRepositoryQuery) {
        /** How many stored items the query finds. */
        val countRequest: com.zendelix.sdk.BaseRequest<Int> get() = loadOois(query).transform { it.size }
    }

    /** The contents the user bought: the stored profile lists them ("purchases"). */
    inner class Purchases : StoredCount(com.zendelix.sdk.api.sync.query.PurchasesRepositoryQuery.builder().build()) {
        /**
         * Scans every stored profile document, skipping deleted ones unless includeDeleted is set.
         * It is true when any element of a document's purchases array has the text id; a profile
         * without purchases yields false.
         */
        fun hasId(id: String, includeDeleted: Boolean): Boolean = userProfile.syncEngine.documents()
            .filter { includeDeleted || it.state != DocumentStore.State.DELETED }.any { doc -> doc.json.path("purchases").any { it.asText() == id } }
    }

    /**
     * Each call builds a new RepositoryUtils bound to this manager.
     */
    fun utils() = RepositoryUtils(this)

    /** The stored item with this local or backend id, in whichever repository keeps it. */
    internal fun find(id: String) = repositories.firstNotNullOfOrNull { it.syncEngine.find(id) }

    /**
     * Volatile because the executor thread writes this field while any thread may read it.
     */
    @Volatile
    var syncStatus = SyncStatus(false, null)
        private set

    fun registerSyncStatusListener(listener: SyncStatus.Listener) {
        listeners.add(listener)
    }

    fun unregisterSyncStatusListener(listener: SyncStatus.Listener) {
        listeners.remove(listener)
    }

    /**
     * A sync status listener that is told which sync changed.
     */
    fun interface SyncStatusListener {
        fun onStatusChanged(authority: SyncAuthority, syncStatus: SyncStatus)
    }

    enum class BoolSyncSetting(val key: String) { SYNC_IMAGES_WITH_MOBILE_DATA("sync_images_with_mobile_data") }

    /**
     * The settings file is private to the app; get reads from it.
     */
    private val settings = context.getSharedPreferences("repository_manager_settings", Context.MODE_PRIVATE)

    /**
     * A setting that was never stored reads as false.
     */
    operator fun get(setting: BoolSyncSetting): Boolean = settings.getBoolean(setting.key, false)

    /**
     * Maps each authority listener to the plain wrapper registered for it, so that unregistering
     * can remove that same wrapper.
     */
    private val authorityListeners = mutableMapOf<SyncStatusListener, SyncStatus.Listener>()

    /**
     * getOrPut reuses the wrapper when the same listener registers twice. The wrapper always
     * reports COMMUNITY as the authority.
     */
    fun registerSyncStatusListener(listener: SyncStatusListener) =
        registerSyncStatusListener(authorityListeners.getOrPut(listener) { SyncStatus.Listener { listener.onStatusChanged(SyncAuthority.COMMUNITY, it) } })

    fun unregisterSyncStatusListener(listener: SyncStatusListener) {
        // Unregistering a listener that was never registered does nothing.
        authorityListeners.remove(listener)?.let { unregisterSyncStatusListener(it) }
    }

    /**
     * The authority is ignored because only one status is kept.
     */
    fun getSyncStatus(authority: SyncAuthority): SyncStatus = syncStatus

    /**
     * The stored items that the query asks for, newest change first.
     */
    fun loadOois(query: com.zendelix.sdk.api.sync.query.OoiRepositoryQuery): com.zendelix.sdk.BaseRequest<List<com.zendelix.sdk.objects.ooi.verbose.OoiDetailed>> =
        oax.util().block {
            // Selects the repositories whose type matches the query. A query with no type but
            // unsyncedOnly set asks every repository.
            val asked = repositories.filter { it.type == query.repositoryType || (query.repositoryType == null && query.unsyncedOnly) }
            // Deleted documents are always dropped. With unsyncedOnly set, only CREATED and
            // UPDATED documents remain. A timestamp that does not parse sorts as 0, which puts it
            // last.
            val documents = asked.flatMap { it.syncEngine.documents() }
                .filter { it.state != DocumentStore.State.DELETED && query.matches(it.localId, it.json) }
                .filter { !query.unsyncedOnly || it.state != DocumentStore.State.SYNCED }
                .sortedByDescending { com.zendelix.sdk.utils.TimestampUtils.parse(it.lastModifiedAt) ?: 0L }
            (if (query.mCount < 0) documents else documents.take(query.mCount)).map {
                // A negative mCount keeps every document; for example, an mCount of 5 keeps the
                // five newest.
                DbJson().fromJson(it.json, com.zendelix.sdk.objects.ooi.verbose.OoiDetailed::class.java)
            }
        }

    /**
     * Forgets the logged-out user's content: every repository emptied, then the reset broadcast.
     */
    fun clearLocalData(): com.zendelix.sdk.BaseRequest<Boolean> = oax.util().block {
        // All repositories are cleared first, so receivers of the broadcast find the store already
        // empty.
        repositories.forEach { it.clear() }
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(oax.context)
            .sendBroadcast(android.content.Intent(ACTION_SYNC_MANAGER_RESET))
        // The request's result is true once the repositories are cleared and the broadcast is
        // sent.
        true
    }

    /**
     * Counts the CREATED, UPDATED and DELETED documents across all repositories. It is computed
     * again on the executor thread for each published status.
     */
    private fun unsyncedCount() = repositories.sumOf { r -> r.syncEngine.documents().count { it.state != DocumentStore.State.SYNCED } }

    /**
     * Fire and forget: the callback ignores the error.
     */
    fun requestSync(type: Repository.Type) = sync(SyncTrigger.USER, type) {}

    /**
     * JvmOverloads gives Java callers an overload with no arguments, which defaults to USER.
     */
    @JvmOverloads
    fun requestCommunitySync(trigger: SyncTrigger = SyncTrigger.USER) = sync(trigger, repositories) {}

    /**
     * Syncs the repository of the type and hands the error that stopped it, or null, to the callback.
     */
    fun sync(trigger: SyncTrigger, type: Repository.Type, callback: (SyncError?) -> Unit) =
        sync(trigger, repositories.filter { it.type == type }, callback)

    /**
     * This parameter shadows the field; a type that matches no repository gives an empty list, so
     * the sync publishes a start status and an end status and then calls back with null.
     */
    private fun sync(trigger: SyncTrigger, repositories: List<Repository<*>>, callback: (SyncError?) -> Unit) {
        executor.execute {
            // The same list of types is reported in every status of this run.
            val types = repositories.map { it.type }
            publish(SyncStatus(true, null, types, null, unsyncedCount()))
            var error: SyncError? = null
            for (repository in repositories) {
                publish(SyncStatus(true, null, types, repository.type, unsyncedCount()))
                // A null result moves on to the next repository, and the first error stops the
                // loop. For example, with [USER_PROFILE, CHALLENGES, TOURS], a NETWORK_ERROR from
                // CHALLENGES leaves TOURS unsynced and ends the sync with that error. Only a
                // FORCED trigger passes true.
                error = repository.sync(trigger == SyncTrigger.FORCED) ?: continue
                break
            }
            publish(SyncStatus(false, error, types, null, unsyncedCount()))
            // Handler runs posts in the order they were made, so listeners hear the final status
            // before the callback runs.
            mainHandler.post { callback(error) }
        }
    }

    private fun publish(status: SyncStatus) {
        // The status is set at once on the calling thread. Each post captures its own status, so
        // listeners get every status in order, even after syncStatus has moved on.
        syncStatus = status
        mainHandler.post { listeners.forEach { it.onStatusChanged(status) } }
    }

    companion object {
        /**
         * Weak keys, so an entry lives only as long as its application context is still
         * referenced.
         */
        private val instances = WeakHashMap<Context, RepositoryManager>()
        /**
         * The action of the local broadcast that clearLocalData sends.
         */
        const val ACTION_SYNC_MANAGER_RESET = "com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"

        @JvmStatic
        fun instance(context: Context?): RepositoryManager = synchronized(instances) {
            // A null context throws IllegalArgumentException. Any context is keyed by its
            // application context, so an activity and its app share one manager.
            val app = requireNotNull(context) { "no context" }.applicationContext
            // Inside the lock, two threads never build two managers for the same context.
            instances.getOrPut(app) { RepositoryManager(app) }
        }
    }
}
