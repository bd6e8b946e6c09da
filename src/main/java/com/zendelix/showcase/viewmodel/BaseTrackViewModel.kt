package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.ooieditor.OoiEditViewModel
import com.zendelix.showcase.ooieditor.SingleLiveEvent
import com.zendelix.showcase.ooieditor.TrackLiveData
import com.zendelix.showcase.viewmodel.EditViewModelBase.EditorAction

/**
 * The track screens' view model: the track as stored, and the track as edited here, which goes to
 * the store when the screen saves.
 */
open class BaseTrackViewModel(application: Application) : AndroidViewModel(application) {

    private var store: OoiEditViewModel<Track>? = null
    private val edited = MutableLiveData<Track?>()
    private val events = SingleLiveEvent<EditorAction?>()
    private val storeObserver = Observer<Track?> { edited.value = it }

    /** Where the screen goes next. */
    val navigationEvents: LiveData<EditorAction?>
        get() = events

    /**
     * Loads the track with the id (local or backend), or a new one with the extras; once. Each
     * value the store gives becomes the edited track.
     */
    open fun loadTrack(application: Application, trackId: String?, extras: Bundle?): OoiEditViewModel<Track> {
        store?.let { return it }
        val live = TrackLiveData(application, trackId, extras)
        store = live
        live.observeForever(storeObserver)
        return live
    }

    fun mutableOoiData(): MutableLiveData<Track?> = edited

    fun ooiData(): LiveData<Track?> = edited

    /**
     * Changes the edited track.
     */
    fun update(change: OoiDetailedBuilder<*, *>.() -> Unit) {
        val current = edited.value ?: return
        edited.value = current.newBuilder().apply(change).build()
    }

    /**
     * Saving stores the edited track first and tells the screen when it is stored; every other
     * action goes to the screen at once.
     */
    fun sendEditorAction(action: EditorAction) {
        val data = store
        val track = edited.value
        if (action == EditorAction.CLOSE_SAVED && data != null && track != null) {
            data.publish(track)
            if (data.hasPendingChanges()) {
                data.save(onItemSaved = { events.value = action })
                return
            }
        }
        events.value = action
    }

    override fun onCleared() {
        store?.removeObserver(storeObserver)
        super.onCleared()
    }
}
