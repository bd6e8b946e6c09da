package com.zendelix.showcase.architecture.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track

/**
 * Turns one of the user's tracks into a new tour of the same way, stored in the user's tours.
 */
class ConvertTrackToRouteViewModel(application: Application) : AndroidViewModel(application) {

    enum class Status { BUSY, DONE }

    /** DONE carries the stored tour, or none when the track could not be read or the tour not stored. */
    class ConvertState(val status: Status, val tour: Tour?)

    private val states = MutableLiveData<ConvertState?>()

    val state: LiveData<ConvertState?>
        get() = states

    fun convert(trackId: String) {
        states.value = ConvertState(Status.BUSY, null)
        val repositories = RepositoryManager.instance(getApplication())
        val load = repositories.tracks.load(trackId)
        if (load == null) {
            states.value = ConvertState(Status.DONE, null)
            return
        }
        load.async { track ->
            if (track == null) {
                states.value = ConvertState(Status.DONE, null)
            } else {
                repositories.tours.create(tourOf(track)).async { tour -> states.value = ConvertState(Status.DONE, tour) }
            }
        }
    }

    /** The track's title, texts, category, way and points as a new tour; its way is marked as recorded. */
    private fun tourOf(track: Track): Tour {
        val json = track.json.deepCopy()
        listOf("id", "localId", "meta", "labels").forEach { json.remove(it) }
        json.put("type", "tour")
        val path = track.path
        val meta = (path.meta?.newBuilder() ?: TourPath.Meta.builder()).inputType(InputType.RECORDED).build()
        return Tour(json).newBuilder().path(path.newBuilder().meta(meta).build()).build()
    }
}
