package com.zendelix.sdk.api.sync

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.zendelix.sdk.OAX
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

    private val oax = OAX(context)
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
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

    private val repositories: List<Repository<*>> = listOf(userProfile, challenges, offlineMaps, comments, tours, pois,
        baskets, foreignBaskets, gastronomies, tasks, tracks, foreignTracks,
        buddyBeacons)

    fun getOfflineMaps() = offlineMaps.Requests()

    fun utils() = RepositoryUtils(this)

    @Volatile
    var syncStatus = SyncStatus(false, null)
        private set

    fun registerSyncStatusListener(listener: SyncStatus.Listener) {
        listeners.add(listener)
    }

    fun unregisterSyncStatusListener(listener: SyncStatus.Listener) {
        listeners.remove(listener)
    }

    fun requestSync(type: Repository.Type) = sync(SyncTrigger.USER, type) {}

    @JvmOverloads
    fun requestCommunitySync(trigger: SyncTrigger = SyncTrigger.USER) = sync(trigger, repositories) {}

    /**
     * Syncs the repository of the type and hands the error that stopped it, or null, to the callback.
     */
    fun sync(trigger: SyncTrigger, type: Repository.Type, callback: (SyncError?) -> Unit) =
        sync(trigger, repositories.filter { it.type == type }, callback)

    private fun sync(trigger: SyncTrigger, repositories: List<Repository<*>>, callback: (SyncError?) -> Unit) {
        executor.execute {
            publish(SyncStatus(true, null))
            var error: SyncError? = null
            for (repository in repositories) {
                error = repository.sync(trigger == SyncTrigger.FORCED) ?: continue
                break
            }
            publish(SyncStatus(false, error))
            mainHandler.post { callback(error) }
        }
    }

    private fun publish(status: SyncStatus) {
        syncStatus = status
        mainHandler.post { listeners.forEach { it.onStatusChanged(status) } }
    }

    companion object {
        private val instances = WeakHashMap<Context, RepositoryManager>()

        @JvmStatic
        fun instance(context: Context): RepositoryManager = synchronized(instances) {
            instances.getOrPut(context.applicationContext) { RepositoryManager(context.applicationContext) }
        }
    }
}
