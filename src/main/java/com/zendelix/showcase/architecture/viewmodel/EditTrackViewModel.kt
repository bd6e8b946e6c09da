package com.zendelix.showcase.architecture.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.LiveData
import com.zendelix.sdk.api.sync.SyncUtils
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.icons.getSummaryMetrics
import com.zendelix.showcase.framework.icons.setTrackSyncAllowed
import com.zendelix.showcase.ooieditor.OoiEditViewModel
import com.zendelix.showcase.ooieditor.TrackLiveData
import com.zendelix.showcase.ooieditor.UserProfileLiveData
import com.zendelix.showcase.viewmodel.EditViewModelBase
import com.zendelix.showcase.viewmodel.EditViewModelBase.EditorAction

/**
 * Edits one of the user's recorded tracks, and the user's consent to publish tracks.
 */
class EditTrackViewModel(application: Application) : EditViewModelBase<Track, Track.Builder>(application) {

    private val profile = UserProfileLiveData[application]

    val user: LiveData<User?>
        get() = profile

    override fun createLiveData(ooiId: String?, initialArgs: Bundle?): OoiEditViewModel<Track> =
        TrackLiveData(getApplication(), ooiId, initialArgs)

    override fun newBuilder(item: Track): Track.Builder = item.newBuilder()

    /** Stores the changed profile; it syncs to the server. */
    fun updateUser(user: User) {
        profile.publish(user)
        profile.save()
    }

    /** New recordings start with syncing disallowed; saving the track in the editor turns it on. */
    override fun dispatch(action: EditorAction) {
        if (action == EditorAction.CLOSE_SAVED && detailed.value?.let { SyncUtils.isAllowedToSync(it) } == false) {
            update { builder, _ -> builder.setTrackSyncAllowed(true) }
        }
        super.dispatch(action)
    }

    /** Puts the whole recorded way back in the place of the cropped one, with its figures. */
    fun undoCrop() {
        update { builder, track ->
            track.path.original?.let { builder.path(it).metrics(it.getSummaryMetrics()) }
        }
    }
}
