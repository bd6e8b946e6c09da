/*
 * Pages through the leaderboard of one challenge. The base PagerLiveData receives the page size,
 * plus the update and delete filters for this challenge as ignoreActions. When loadPager is
 * called, it builds a leaderboard query for the challenge and hands the resulting pager straight
 * to the listener.
 */
package com.zendelix.showcase.ooieditor

import android.app.Application
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.community.ChallengeLeaderboardQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.sdk.paging.Pager

class ChallengeParticipantsPager(
    application: Application,
    pageSize: Int,
    private val challengeId: String,
    private val showPreview: Boolean
) : PagerLiveData<ChallengeParticipant>(
    application,
    pageSize,
    ignoreActions = arrayOf(
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CHALLENGES, challengeId),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CHALLENGES, challengeId)
    )
) {

    override fun handleAction(action: Action) {
    }

    override fun loadPager(
        oax: OAX,
        pageSize: Int,
        reset: Boolean,
        listener: (Pager<ChallengeParticipant>) -> Unit
    ) {
        // Every load uses the UPDATE caching policy, whatever the value of reset.
        val caching = CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build()

        listener(
            oax.communityX().challenges()
                .leaderboard(
                    ChallengeLeaderboardQuery.builder().challengeId(challengeId)
                        .showUsersPosition(showPreview).build(),
                    options = caching
                ).pager(
                    pageSize
                )
        )

    }

}
