/*
 * Loads each content's challenges once and caches the LiveData per id, so repeated calls for one
 * id share a single request. The request runs in the background: it fetches the content, picks its
 * challenges, then swaps in the user's joined versions.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * The challenges of a content: a challenge's own, or those whose goal collects the content; the
 * ones the user joined carry their participation.
 */
class ChallengeBadgesViewModel(application: Application) : AndroidViewModel(application) {

    private val oax = OAX(application)

    /**
     * One LiveData per content id, kept for the view model's life.
     */
    private val challenges = mutableMapOf<String, MutableLiveData<List<OoiDetailed>>>()

    fun getChallenges(ooiId: String): LiveData<List<OoiDetailed>> = challenges.getOrPut(ooiId) {
        MutableLiveData<List<OoiDetailed>>().also { data ->
            object : BaseRequest<List<OoiDetailed>>() {
                // A null result, from any failed step, is set on the LiveData as it is.
                override fun load(): List<OoiDetailed>? = loadChallenges(ooiId)
            }.async { data.value = it }
        }
    }

    private fun loadChallenges(ooiId: String): List<OoiDetailed>? {
        // Returns null when the content itself can't be loaded.
        val ooi = oax.contents().loadOois(listOf(ooiId), null).sync()?.firstOrNull() ?: return null
        // A challenge content is its own badge; any other content is searched for across all
        // challenges.
        val found = if (ooi.type == OoiType.CHALLENGE) listOfNotNull(oax.contents().loadChallenge(ooiId).sync()) else {
            val all = oax.communityX().challenges().loadAllChallenges().pager(PAGE_SIZE)
            // Every page is fetched before filtering, and a single failed page makes the whole
            // result null.
            while (all.hasNextPage) all.nextPage().sync() ?: return null
            all.items.filter { challenge -> challenge.goal?.collectingPois?.any { it.id == ooiId } == true }
        }
        // With nothing found, the participation request is skipped.
        if (found.isEmpty()) return found
        // A failed participation request counts as no participations, so the plain challenges are
        // returned.
        val joined = oax.communityX().synchronization().loadChallenges(found.map { it.id }).sync()?.data.orEmpty().associateBy { it.id }
        // Keeps the order of found.
        return found.map { joined[it.id] ?: it }
    }

    override fun onCleared() {
        // Cancels this client's outstanding requests when the view model goes away.
        oax.cancel()
    }

    private companion object {
        const val PAGE_SIZE = 50
    }
}
