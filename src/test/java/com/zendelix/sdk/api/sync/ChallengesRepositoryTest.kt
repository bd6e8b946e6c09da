package com.zendelix.sdk.api.sync

import com.zendelix.sdk.PlatformServerTest
import com.zendelix.sdk.api.community.ChallengeLeaderboardQuery
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.api.sync.query.ChallengesRepositoryQuery
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Checks the challenges repository's offline path: a sign-up or leave is stored locally at once. A
 * sync, run through RepositoryManager and awaited on the main looper, carries the change to the
 * server, whose leaderboard then shows or drops the participant. Without a login, the sync reports
 * NOT_LOGGED_IN and keeps the local change.
 */
class ChallengesRepositoryTest : PlatformServerTest() {

    private val repositories get() = RepositoryManager.instance(context)

    /**
     * Returns the error handed to the sync callback, or null on success. awaitMain runs the main
     * looper until the callback has fired.
     */
    private fun sync(): SyncError? {
        var done = false
        var error: SyncError? = null
        repositories.sync(SyncTrigger.USER, Repository.Type.CHALLENGES) { error = it; done = true }
        awaitMain { done }
        return error
    }

    private fun joined() = repositories.challenges.loadIds(ChallengesRepositoryQuery(), null).sync()!!.ids

    private fun leaderboard(): List<String> {
        val query = ChallengeLeaderboardQuery.builder().challengeId("2003").build()
        return oax.communityX().challenges().leaderboard(query).pager(10).nextPage().sync()!!.map { it.id }
    }

    private fun loadChallenge(): Challenge = oax.contents().loadChallenge("2003").sync()!!

    @Test
    fun aChallengeJoinedOfflineReachesTheLeaderboardAfterASyncAndLeavesIt() {
        logIn("anna", "anna-pw")
        val challenge = loadChallenge()
        // The challenge is loaded while online, then the server stops, so the sign-up can only be
        // stored locally.
        server.stop()

        assertTrue(repositories.challenges.signup(challenge).sync()!!)
        assertEquals(listOf("2003"), joined().filter { it == "2003" })

        // Restarts the same server object. The sync then sends the sign-up, after which the stored
        // challenge carries the participant that the leaderboard lists.
        server.start()
        assertEquals(null, sync())
        val participant = repositories.challenges.load("2003")!!.sync()!!.challengeParticipant!!.id
        assertTrue(participant in leaderboard())

        val stored = repositories.challenges.load("2003")!!.sync()!!
        // Leaving reads the stored challenge again, since the sync has given it the participant.
        assertTrue(repositories.challenges.leave(stored).sync()!!)
        assertEquals(null, sync())
        assertFalse(participant in leaderboard())
        assertFalse("2003" in joined())
    }

    @Test
    fun aSyncWhileLoggedOutKeepsTheLocalChange() {
        assertTrue(repositories.challenges.signup(loadChallenge()).sync()!!)

        assertEquals(SyncError.NOT_LOGGED_IN, sync())
        assertNotNull(repositories.challenges.load("2003"))
        assertTrue("2003" in joined())
    }
}
