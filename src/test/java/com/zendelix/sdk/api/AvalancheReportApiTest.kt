/*
 * Checks the avalanche-report API against the test server. It loads the ids, then snippets and
 * full reports through pagers, where both the page size and the query's count limit what comes
 * back.
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.PlatformServerTest
import com.zendelix.sdk.api.avalanchereport.AvalancheReportQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AvalancheReportApiTest : PlatformServerTest() {

    @Test
    fun loadsIdsThenSnippetsAndReportsPageByPageUpToTheCount() {
        val avalanche = oax.avalancheReport()
        assertEquals(listOf("3001", "3002", "3003", "3004"), avalanche.loadAvalancheReportIds(AvalancheReportQuery()).sync()!!.ids)

        // With a count of 3 and pages of 2, the first page holds two snippets and the second only
        // the third, though four ids exist. A further request gives an empty list, not null.
        val snippets = avalanche.loadAvalancheReportSnippets(AvalancheReportQuery(count = 3)).pager(2)
        assertEquals(listOf("Nordkette", "Tuxer Alpen"), snippets.nextPage().sync()!!.map { it.title })
        assertTrue(snippets.hasNextPage)
        assertEquals(listOf("3003"), snippets.nextPage().sync()!!.map { it.id })
        assertFalse(snippets.hasNextPage)
        assertEquals(emptyList<Any>(), snippets.nextPage().sync())

        // Without a count, all four reports come back: three on the first page and the remaining
        // one on the second.
        val reports = avalanche.loadAvalancheReports(AvalancheReportQuery()).pager(3)
        assertEquals(3, reports.nextPage().sync()!!.size)
        assertEquals(listOf("3004"), reports.nextPage().sync()!!.map { it.id })
        assertEquals(setOf(OoiType.AVALANCHE_REPORT), reports.items.map { it.type }.toSet())
    }
}
