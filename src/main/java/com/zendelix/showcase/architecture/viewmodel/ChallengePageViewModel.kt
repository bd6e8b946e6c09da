package com.zendelix.showcase.architecture.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.api.sync.query.OoiRepositoryQuery
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.ooieditor.BroadcastLiveData

/**
 * The challenges the user joined, as stored here; again whenever one is joined, changed or left.
 */
class ChallengePageViewModel(application: Application) : AndroidViewModel(application) {

    private val repositories = RepositoryManager.instance(application)

    private val challenges = object : BroadcastLiveData<List<OoiDetailed>?>(application, arrayOf(
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CHALLENGES, "*"),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CHALLENGES, "*")
    )) {
        override fun load() = repositories.loadOois(OoiRepositoryQuery(Repository.Type.CHALLENGES)).async { value = it }
    }

    private var started = false

    fun challenges(): LiveData<List<OoiDetailed>?> {
        if (!started) {
            started = true
            challenges.start()
        }
        return challenges
    }

    /** Reads the stored challenges anew. */
    fun reload() = challenges.load()

    /** Syncs the user's challenges with the server, then reads them anew (also after a failed sync). */
    fun refresh() = repositories.sync(SyncTrigger.USER, Repository.Type.CHALLENGES) { reload() }

    override fun onCleared() = challenges.release()
}
