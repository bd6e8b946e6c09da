/*
 * Holds one offline-map snippet and keeps a LiveData of the snippet paired with its
 * OfflineMapSnippetData in step with every assignment to mapSnippet. loadSnippet must run first:
 * it reads the snippet from the arguments and subscribes to the user's map config to resolve a
 * display title. renameMap, onDownloadStateChanged and clearLocalMapId each build a changed copy
 * of the snippet and assign it back, which republishes the pair. deleteMap reports its progress
 * through state.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.ooieditor.UserMapsLiveData
import com.zendelix.showcase.framework.icons.LiveDataUtils
import com.zendelix.showcase.map.MapConfig
import com.zendelix.showcase.offline.OfflineDownloadState
import com.zendelix.showcase.offline.OfflineMapFiles
import kotlin.properties.Delegates

class OfflineMapSnippetViewModel(application: Application) : AndroidViewModel(application) {

    enum class LoadState {
        IDLE,
        BUSY,
        DELETED
    }

    /**
     * IDLE at start and after a delete that removed some count other than one, BUSY while a delete
     * runs, DELETED after exactly one map was removed.
     */
    private val state = MutableLiveData<LoadState>(LoadState.IDLE)

    private var mapTitle: String? = null

    private val snippetAndData = MutableLiveData<Pair<OtherSnippet, OfflineMapSnippetData>?>()

    /**
     * Fires on every assignment, including assigning the same object again, and pushes a fresh
     * pair; a snippet whose data isn't OfflineMapSnippetData publishes null.
     */
    private var mapSnippet: OtherSnippet? by Delegates.observable<OtherSnippet?>(null) { _, _, mapSnippet ->
        snippetAndData.value = mapSnippet?.let { snippet ->
            (snippet.data as? OfflineMapSnippetData)?.let { Pair(snippet, it) }
        }
    }

    val getState: LiveData<LoadState> get() = state

    val getSnippetAndData: LiveData<Pair<OtherSnippet, OfflineMapSnippetData>?> get() = snippetAndData

    /**
     * Read from the published pair, so it is null whenever the held snippet's data isn't
     * OfflineMapSnippetData.
     */
    val mapSnippetId get() = snippetAndData.value?.first?.id

    fun getMapTitle(): String? = mapTitle

    fun loadSnippet(arguments: Bundle?) {
        // Once a snippet is held, later calls return here, so the map-config observer below is
        // registered only by the call that loaded the snippet.
        if (mapSnippet != null) return
        // A null bundle, a missing key and a value that isn't an OtherSnippet all end in the same
        // IllegalArgumentException.
        mapSnippet = (arguments?.let { BundleUtils.getOoiSnippet(it, "ooi_snippet") } as? OtherSnippet)
            ?: throw IllegalArgumentException("Must be started with a valid OfflineMapSnippet")

        if (mapSnippet?.data !is OfflineMapSnippetData) {
            throw IllegalArgumentException("Must be started with a valid OfflineMapSnippet")
        }

        // The title comes from the base map whose name equals the snippet's map-config name, and
        // no match leaves it null. Reassigning mapSnippet to itself re-runs the delegate, so
        // observers of getSnippetAndData are told after each title lookup.
        LiveDataUtils.observe(UserMapsLiveData.get(getApplication()),
            observer = { mapConfig: MapConfig? ->
                val offlineMapSnippetData = mapSnippet?.data as? OfflineMapSnippetData
                val mapName = offlineMapSnippetData?.offlineMap?.mapConfig?.name
                val baseMap = mapConfig?.getBaseMaps()?.firstOrNull { it.getName() == mapName }
                mapTitle = baseMap?.getTitle()
                mapSnippet = mapSnippet
            })
    }

    fun renameMap(newTitle: String) {
        if (mapSnippet == null) return
        val mapId = mapSnippet?.id

        // The update is nested inside the load callback so it works on the map the load just
        // returned.
        RepositoryManager.instance(getApplication())
            .getOfflineMaps()
            .load(mapId)
            .async { offlineMap ->
                val updatedMap =
                    offlineMap?.newBuilder()?.title(newTitle)?.build()

                RepositoryManager.instance(getApplication())
                    .getOfflineMaps()
                    .update(updatedMap)
                    .async {
                        // Only the updated map's title is copied into the snippet; the rest of the
                        // snippet is kept as it was.
                        if (it != null) {
                            mapSnippet = mapSnippet?.newBuilder()?.title(it.title)?.build()
                        }
                    }
            }
    }

    fun deleteMap() {
        // Set before the delete request, so observers see BUSY at once.
        state.value = LoadState.BUSY
        val mapId = mapSnippet?.id
        // A result list of size one gives DELETED; a null result or any other size, for example an
        // empty list, falls back to IDLE.
        RepositoryManager.instance(getApplication<Application>())
            .getOfflineMaps()
            .deleteByIds(listOf(mapId))
            .async { state.value = if ((it?.size ?: 0) == 1) LoadState.DELETED else LoadState.IDLE }
    }

    fun onDownloadStateChanged(offlineDownloadState: OfflineDownloadState) {
        // A download state with a null mapId is still handled, while one that names a different
        // map is ignored.
        if (offlineDownloadState.mapId != null && offlineDownloadState.mapId != mapSnippet?.id) return
        val offlineMapSnippetData = mapSnippet?.data as? OfflineMapSnippetData
            ?: return

        RepositoryManager.instance(getApplication())
            .getOfflineMaps()
            .load(offlineDownloadState.mapId)
            .async { offlineMap ->
                if (offlineMap == null) return@async

                // Copies the snippet data with the freshly loaded map and the download's local id,
                // keeping every other field.
                val data = offlineMapSnippetData.newBuilder()
                    .offlineMap(offlineMap)
                    .localOfflineMapId(offlineDownloadState.localId.toString())
                    .build()

                mapSnippet = mapSnippet?.newBuilder()
                    ?.data(data)
                    ?.build()
            }
    }

    fun clearLocalMapId() {
        val offlineMapSnippetData = mapSnippet?.data as? OfflineMapSnippetData
        // Only when a local copy is recorded are its files deleted; the id is then cleared, and
        // the reassignment republishes the snippet.
        if (offlineMapSnippetData?.localOfflineMapId != null) {
            OfflineMapFiles.delete(getApplication(), offlineMapSnippetData.offlineMap)

            val data = offlineMapSnippetData.newBuilder()
                .localOfflineMapId(null)
                .build()

            mapSnippet = mapSnippet?.newBuilder()
                ?.data(data)
                ?.build()
        }
    }

}
