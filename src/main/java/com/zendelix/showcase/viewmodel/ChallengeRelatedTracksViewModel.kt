package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.Challenge

/**
 * A challenge with the user's participation, which lists the user's tracks that count for it and
 * those that do not; without a participation (not joined, not logged in) the plain challenge.
 */
class ChallengeRelatedTracksViewModel(application: Application) : AndroidViewModel(application) {

    private val oax = OAX(application)

    private val challenges = mutableMapOf<String, MutableLiveData<Challenge?>>()

    fun getChallenge(id: String): LiveData<Challenge?> = challenges.getOrPut(id) {
        MutableLiveData<Challenge?>().also { data ->
            object : BaseRequest<Challenge>() {
                override fun load(): Challenge? =
                    oax.communityX().synchronization().loadChallenges(listOf(id)).sync()?.data?.firstOrNull()
                        ?: oax.contents().loadChallenges(listOf(id), null).sync()?.firstOrNull()
            }.async { data.value = it }
        }
    }

    override fun onCleared() {
        oax.cancel()
    }
}
