/*
 * Hands out a LiveData with the comment assessment of one OOI id, and keeps at most one loader
 * alive at a time. loadAssessment returns the cached loader when the id matches. Otherwise it
 * releases the old loader, builds a new one, starts it and caches it together with its id. The new
 * loader gets intent filters for sync-manager resets and for comment create, update and delete
 * broadcasts. onCleared releases whichever loader is cached at that point.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.content.IntentFilter
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.showcase.ooieditor.BroadcastLiveData

class CommentAssessmentViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Wrapper class that holds the assessment data
     */
    class Assessment(val id: String?, val assessment: Double?)

    /**
     * Pairs the id with the loader that was built for it, so a later call can tell whether the
     * loader can be reused; it is null until the first load.
     */
    private var cachedLoader: Pair<String, BroadcastLiveData<Assessment>>? = null

    fun loadAssessment(ooiId: String): LiveData<Assessment> {
        val existingLoader = cachedLoader
        // For the same id, the same LiveData comes back, so calling twice with one id builds one
        // loader.
        if (existingLoader != null && existingLoader.first == ooiId) {
            return existingLoader.second
        }

        // The old loader is released before it is replaced, because once the cache is overwritten,
        // onCleared can no longer reach it.
        existingLoader?.second?.release()

        val newLoader = AssessmentLoader(
            ooiId,
            getApplication(),
            arrayOf(
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.COMMENTS, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.COMMENTS, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.COMMENTS, "*")
            )
        )

        newLoader.start()
        cachedLoader = Pair(ooiId, newLoader)

        return newLoader
    }

    override fun onCleared() {
        super.onCleared()
        cachedLoader?.second?.release()
    }

    /**
     * Reads the assessment pair for its id from the comments repository and publishes it wrapped
     * in an Assessment.
     */
    private inner class AssessmentLoader(
        private val ooiId: String,
        application: Application,
        intentFilter: Array<IntentFilter>
    ) : BroadcastLiveData<Assessment>(application, intentFilter) {

        override fun load() {
            sdk().util().block {
                RepositoryManager.instance(getApplication<Application>())
                    .comments
                    .getAssessmentFor(ooiId)
            }.async {
                // A null result still publishes an Assessment whose id and value are both null.
                value = Assessment(it?.first, it?.second)
            }
        }
    }

}
