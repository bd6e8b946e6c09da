package com.zendelix.sdk.objects.ooi

/**
 * A user who takes part in a challenge, with their place on its leaderboard.
 */
class ChallengeParticipant(
    val id: String,
    val leaderboardPosition: Int = 0,
    val progress: ChallengeProgress? = null
)

class ChallengeProgress(
    val distanceCompleted: Double? = null,
    val elevationGainCompleted: Double? = null,
    val timeCompleted: Double? = null
)
