package com.zendelix.showcase.architecture.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.ooieditor.OoiEditViewModel
import com.zendelix.showcase.ooieditor.TrackLiveData
import com.zendelix.showcase.ooieditor.UserProfileLiveData
import com.zendelix.showcase.viewmodel.EditGastronomyViewModelBase

/**
 * Edits one of the user's recorded tracks, and the user's consent to publish tracks.
 */
class EditTrackViewModel(application: Application) : EditGastronomyViewModelBase<Track, Track.Builder>(application) {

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

    /** Puts the whole recorded way back in the place of the cropped one. */
    fun undoCrop() {
        update { builder, track ->
            track.path.original?.let { builder.path(it) }
        }
    }
}
