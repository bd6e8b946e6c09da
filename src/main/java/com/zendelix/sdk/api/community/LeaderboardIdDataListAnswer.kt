/*
 * Holds a ranked leaderboard block and converts it to the shared id-plus-data response.
 */
package com.zendelix.sdk.api.community

import com.zendelix.sdk.api.IdDataListResponse
import com.zendelix.sdk.objects.ooi.ChallengeParticipant

/**
 * A block of a leaderboard: `{"participants": [...]}`, ranked.
 */
class LeaderboardIdDataListAnswer(val participants: List<ChallengeParticipant> = emptyList()) {
    /**
     * The ids keep the participants' order.
     */
    fun toIdDataListResponse() = IdDataListResponse(participants.map { it.id }, participants)
}
