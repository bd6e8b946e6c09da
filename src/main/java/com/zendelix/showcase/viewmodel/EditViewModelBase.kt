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
 * The editors' view model: holds the content being edited in an [OoiEditViewModel], applies the
 * editor's changes to it, saves or deletes it and tells the editor where to go next.
 */
abstract class EditViewModelBase<T : OoiDetailed, V : OoiDetailedBuilder<V, T>>(application: Application) :
    AndroidViewModel(application) {

    enum class EditorAction { CLOSE_SAVED, CLOSE_DELETED, PREVIEW, EDIT_GEOMETRY, CUSTOM_ACTION }

    private var live: OoiEditViewModel<T>? = null
    private val content = MediatorLiveData<T?>()
    private val events = SingleLiveEvent<EditorAction?>()
    private var loadingDone = false

    /** The content with the edits made so far; null while loading or when it could not be loaded. */
    val detailed: LiveData<T?>
        get() = content
    val data: LiveData<T?>
        get() = content

    val navigationEvents: LiveData<EditorAction?>
        get() = events

    /** The content is created here, it was not stored before. */
    var isNew = false
        private set

    protected abstract fun createLiveData(ooiId: String?, initialArgs: Bundle?): OoiEditViewModel<T>

    protected abstract fun newBuilder(item: T): V

    /** Loads the content with the id (local or backend), or a new one with the arguments; once. */
    fun init(ooiId: String?, initialArgs: Bundle?) {
        if (live != null) return
        isNew = ooiId == null
        val data = createLiveData(ooiId, initialArgs)
        live = data
        content.addSource(data) { item ->
            loadingDone = true
            content.value = item
        }
    }

    fun isLoadingDone(): Boolean = loadingDone

    fun reload() {
        loadingDone = false
        live?.load()
    }

    /** The content differs from what is stored. */
    fun hasChanges(): Boolean {
        val data = live ?: return false
        return data.isRemote && data.value != data.getStoredItem()
    }

    fun canSave(): Boolean = live?.hasPendingChanges() == true

    fun update(change: (V, T) -> Unit) {
        val data = live ?: return
        val current = data.value ?: return
        val builder = newBuilder(current)
        change(builder, current)
        data.publish(builder.build())
    }

    /** Saving goes first and closes when it is done; every other action goes to the editor at once. */
    open fun dispatch(action: EditorAction) {
        if (action != EditorAction.CLOSE_SAVED) {
            events.value = action
            return
        }
        val data = live ?: return
        // A new content left as it was made holds nothing to store, nor to send.
        if (data.hasPendingChanges() && (!isNew || hasChanges())) {
            data.save(onItemSaved = { events.value = EditorAction.CLOSE_SAVED })
        } else {
            events.value = EditorAction.CLOSE_SAVED
        }
    }

    /** Deletes the stored content; a content never stored is only left. */
    fun delete() {
        val data = live ?: return
        if (data.getOoiId() != null && data.isRemote) {
            data.publish(null)
            data.save(onItemSaved = { events.value = EditorAction.CLOSE_DELETED })
        } else {
            events.value = EditorAction.CLOSE_DELETED
        }
    }

    /** The image object for the picture at the uri, for the content. */
    fun applyImage(uri: String, callback: (Image?) -> Unit) {
        callback(live?.newImage(uri))
    }

    /** Adds a new image to the image store and the content; an image it has already is replaced. */
    fun saveImage(image: Image) {
        val data = live ?: return
        if (data.value?.images.orEmpty().any { it.id == image.id }) data.addImage(image) else data.createImage(image)
    }

    fun updateImage(image: Image) {
        live?.addImage(image)
    }

    fun removeImage(image: Image) {
        live?.removeImage(image)
    }

    protected companion object {
        /** The broadcasts of changes to the stored content of the id; none for a new one. */
        fun filtersFor(type: Repository.Type, ooiId: String?): Array<IntentFilter>? = ooiId?.let {
            arrayOf(Repository.Broadcast.createUpdateIntentFilterFor(type, it), Repository.Broadcast.createDeleteIntentFilterFor(type, it))
        }
    }
}
