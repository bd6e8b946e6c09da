package com.zendelix.showcase.offline

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.showcase.map.MapConfig
import com.zendelix.showcase.ooieditor.DownloadCounter
import java.io.File
import java.util.concurrent.Executors

/**
 * The downloaded offline maps in the app's storage: a directory per map id with the map as it was
 * downloaded ("map.json") and its files; "local_id" holds the local id of the files once the
 * download is complete, until then the map is downloading.
 */
object OfflineMapFiles {

    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun downloading(context: Context, offlineMap: OfflineMap) {
        directory(context, offlineMap.id).apply { mkdirs() }.resolve("map.json").writeText(offlineMap.json.toString())
        changed(context)
    }

    fun downloaded(context: Context, state: OfflineDownloadState) {
        directory(context, state.mapId ?: return).takeIf { it.isDirectory }?.resolve("local_id")?.writeText(state.localId.toString())
        changed(context)
    }

    fun delete(context: Context, offlineMap: OfflineMap?) {
        directory(context, offlineMap?.id ?: return).deleteRecursively()
        changed(context)
    }

    /**
     * After the user's membership level changed, deletes the maps whose base map the user may no
     * longer use; then calls back on the main thread.
     */
    fun update(context: Context, mapConfig: MapConfig, lastLevel: Int, level: Int, done: () -> Unit) {
        executor.execute {
            if (lastLevel != level) {
                val names = mapConfig.getBaseMaps().map { it.getName() }.toSet()
                maps(context).filter { dir ->
                    val map = dir.resolve("map.json").takeIf { it.exists() }?.let {
                        ObjectMappers.getSharedValidatingMapper().readValue(it, OfflineMap::class.java)
                    }
                    map?.mapConfig?.name !in names
                }.forEach { it.deleteRecursively() }
                changed(context)
            }
            mainHandler.post(done)
        }
    }

    fun isDownloaded(dir: File) = dir.resolve("local_id").exists()

    fun maps(context: Context): List<File> = File(context.filesDir, "offline_maps").listFiles()?.filter { it.isDirectory }.orEmpty()

    private fun directory(context: Context, mapId: String) = File(File(context.filesDir, "offline_maps"), mapId)

    private fun changed(context: Context) = DownloadCounter.getInstance(context).refresh()
}
