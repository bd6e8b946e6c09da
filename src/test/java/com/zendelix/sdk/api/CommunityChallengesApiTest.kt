package com.zendelix.sdk.api

import com.zendelix.sdk.PlatformServerTest
import com.zendelix.sdk.api.community.ChallengeLeaderboardQuery
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/**
 * Checks the community challenge listings against the test server. It covers the ids and snippets
 * of all challenges, a leaderboard read page by page with ranks counted across pages, and a
 * leaderboard preview.
 */
class CommunityChallengesApiTest : PlatformServerTest() {

    @Test
    fun listsTheChallenges() {
        val challenges = oax.communityX().challenges()
        assertEquals(listOf("2001", "2002", "2003", "9204", "8201"), challenges.loadAllChallengeIds().sync()!!.ids)
        assertEquals(
            listOf("Sommer-Laufchallenge 50 km", "Radeln rund um München", "10.000 Höhenmeter", "Zirben-Sammler", "Gipfelsammler Karwendel"),
            challenges.loadAllChallengeSnippets().pager(10).nextPage().sync()!!.map { it.title }
        )
    }

    @Test
    fun ranksTheLeaderboardPageByPage() {
        val query = ChallengeLeaderboardQuery.builder().challengeId("2001").build()
        // Pages of four over six participants: the second page holds the last two with positions 5
        // and 6. Positions continue from the first page instead of restarting at 1.
        val leaderboard = oax.communityX().challenges().leaderboard(query, options = null).pager(4)

        val first = leaderboard.nextPage().sync()!!
        assertEquals(listOf("p6", "p3", "p2", "p5"), first.map { it.id })
        assertEquals(listOf(1, 2, 3, 4), first.map { it.leaderboardPosition })
        val second = leaderboard.nextPage().sync()!!
        assertEquals(listOf("p1" to 5, "p4" to 6), second.map { it.id to it.leaderboardPosition })
        assertFalse(leaderboard.hasNextPage)

        // The preview is a separate call by challenge id and needs no query or pager.
        assertEquals(listOf("p10", "p9"), oax.communityX().challenges().leaderboardPreview("2003").sync()!!.map { it.id })
    }

    @Test
    fun asksNoLeaderboardOfANonNumericChallenge() {
        // A challenge id that is not numeric gives no leaderboard: the pager's page comes back
        // null, while the preview gives an empty list.
        val query = ChallengeLeaderboardQuery.builder().challengeId("local-1").build()
        assertNull(oax.communityX().challenges().leaderboard(query).pager(4).nextPage().sync())
        assertEquals(emptyList<Any>(), oax.communityX().challenges().leaderboardPreview("local-1").sync())
    }
}
