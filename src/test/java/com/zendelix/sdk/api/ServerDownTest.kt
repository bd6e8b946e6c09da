package com.zendelix.sdk.api

import com.zendelix.sdk.PlatformServerTest
import com.zendelix.sdk.api.avalanchereport.AvalancheReportQuery
import com.zendelix.sdk.api.community.ChallengeLeaderboardQuery
import com.zendelix.sdk.api.map.MapQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/**
 * Stops the test server before any request and checks how each API reports the failure. Category
 * trees, paged avalanche snippets, paged challenges, leaderboards and image snippets all give
 * null. Map alerts give an empty list instead, so a caller has to handle both forms.
 */
class ServerDownTest : PlatformServerTest() {

    @Test
    fun everyRequestGivesNothingWhenTheServerIsDown() {
        server.stop()
        val area = MapQuery(47.0, 11.0, 47.5, 11.8)

        assertNull(oax.category().loadTree(OoiType.TOUR).sync())
        assertNull(oax.avalancheReport().loadAvalancheReportSnippets(AvalancheReportQuery()).pager(2).nextPage().sync())
        assertNull(oax.communityX().challenges().loadAllChallenges().pager(2).nextPage().sync())
        val query = ChallengeLeaderboardQuery.builder().challengeId("2001").build()
        assertNull(oax.communityX().challenges().leaderboard(query).pager(2).nextPage().sync())
        assertEquals(emptyList<Any>(), oax.map().loadAlerts(area).sync())
        assertNull(oax.map().loadImageSnippets(area).sync())
    }
}
