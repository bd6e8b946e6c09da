/*
 * Describes one block of a challenge leaderboard request and writes its paging values as query
 * parameters; the builder always starts with count -1 at index 0, and newBlockQuery derives
 * further blocks from that.
 */
package com.zendelix.sdk.api.community

import com.zendelix.sdk.utils.UriBuilder

/**
 * A block of a challenge's leaderboard: count participants from startIndex (count -1: all).
 */
class ChallengeLeaderboardQuery private constructor(
    val challengeId: String,
    val showUsersPosition: Boolean,
    val count: Int,
    val startIndex: Int
) {
    /**
     * Keeps the challenge and the position flag and swaps only the block, e.g. count 20 and
     * startIndex 40.
     */
    fun newBlockQuery(count: Int, startIndex: Int) = ChallengeLeaderboardQuery(challengeId, showUsersPosition, count, startIndex)

    /**
     * challengeId is not written here.
     */
    fun appendAsParams(builder: UriBuilder): UriBuilder = builder
        .appendQueryParameter("showUsersPosition", showUsersPosition.toString())
        .appendQueryParameter("count", count.toString())
        .appendQueryParameter("startIndex", startIndex.toString())

    class Builder {
        private var challengeId = ""
        private var showUsersPosition = false

        fun challengeId(challengeId: String) = apply { this.challengeId = challengeId }
        fun showUsersPosition(showUsersPosition: Boolean) = apply { this.showUsersPosition = showUsersPosition }
        fun build() = ChallengeLeaderboardQuery(challengeId, showUsersPosition, -1, 0)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
