package com.zendelix.showcase.viewmodel

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.showcase.ooieditor.OoiEditViewModel
import com.zendelix.showcase.ooieditor.SingleLiveEvent

/**
 * The editor of one content: loads it (or a new one) through an [OoiEditViewModel], applies the
 * user's edits to a local copy, and saves or deletes it, telling the screen where to go next.
 */
abstract class EditGastronomyViewModelBase<T : OoiDetailed, V : OoiDetailedBuilder<V, T>>(application: Application) :
    AndroidViewModel(application) {

    enum class EditorAction { CLOSE_SAVED, CLOSE_DELETED, PREVIEW, EDIT_GEOMETRY, CUSTOM_ACTION }

    private var source: OoiEditViewModel<T>? = null
    private val detailedData = MediatorLiveData<T?>()
    private val events = SingleLiveEvent<EditorAction?>()
    private var loadingDone = false
    private var changed = false

    /** The content as edited so far; null while loading or when it could not be loaded. */
    val detailed: LiveData<T?> get() = detailedData
    val data: LiveData<T?> get() = detailedData

    val navigationEvents: LiveData<EditorAction?> get() = events

    /** The content has not been stored yet. */
    var isNew = true
        private set

    /** The LiveData that loads and saves the content of the id (a new one without). */
    protected abstract fun createLiveData(ooiId: String?, initialArgs: Bundle?): OoiEditViewModel<T>

    protected abstract fun newBuilder(data: T): V

    /**
     * Starts editing the content with the id, or a new one built from the initial arguments; a
     * second call (the screen recreated) keeps the edits made.
     */
    fun init(ooiId: String?, initialArgs: Bundle?) {
        if (source != null) return
        isNew = ooiId == null
        val liveData = createLiveData(ooiId, initialArgs)
        source = liveData
        detailedData.addSource(liveData) {
            loadingDone = true
            detailedData.value = it
        }
    }

    /** Applies the change to a copy of the content. */
    fun update(change: (V, T) -> Unit) {
        val liveData = source ?: return
        val current = liveData.value ?: return
        val builder = newBuilder(current)
        change(builder, current)
        liveData.publish(builder.build())
        changed = true
    }

    fun hasChanges(): Boolean = changed

    fun canSave(): Boolean = source?.hasPendingChanges() == true

    fun isLoadingDone(): Boolean = loadingDone

    /** Saving closes the editor once the content is stored; the other actions go to the screen at once. */
    fun dispatch(action: EditorAction) {
        val liveData = source
        if (action == EditorAction.CLOSE_SAVED && liveData != null && (changed || isNew) && liveData.hasPendingChanges()) {
            liveData.save {
                changed = false
                isNew = false
                events.value = EditorAction.CLOSE_SAVED
            }
        } else {
            events.value = action
        }
    }

    /** Deletes the stored content (a new one is only dropped), then closes. */
    fun delete() {
        val liveData = source
        if (isNew || liveData == null) {
            events.value = EditorAction.CLOSE_DELETED
            return
        }
        liveData.publish(null)
        liveData.save { events.value = EditorAction.CLOSE_DELETED }
    }

    fun reload() {
        source?.load()
    }

    /** Gives a new image of the picture at the uri for this content; null before it is stored. */
    fun applyImage(uri: String, callback: (Image?) -> Unit) {
        callback(source?.newImage(uri))
    }

    fun saveImage(image: Image) {
        if (source?.createImage(image) == true) changed = true
    }

    fun removeImage(image: Image) {
        if (source?.removeImage(image) == true) changed = true
    }

    fun updateImage(image: Image) {
        if (source?.addImage(image) == true) changed = true
    }

    protected companion object {
        /** The broadcasts of changes to the stored content of the id; none for a new one. */
        fun filtersFor(type: Repository.Type, ooiId: String?): Array<IntentFilter>? = ooiId?.let {
            arrayOf(Repository.Broadcast.createUpdateIntentFilterFor(type, it), Repository.Broadcast.createDeleteIntentFilterFor(type, it))
        }
    }
}
