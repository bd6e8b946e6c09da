package com.zendelix.sdk.api

import com.zendelix.sdk.PlatformServerTest
import com.zendelix.sdk.api.map.MapQuery
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Checks that each map layer loader returns the items of the area a MapQuery bounds: alerts by
 * title, and audio guides, images and webcams by id. The webcam query uses a second area, which
 * yields one webcam.
 */
class MapApiTest : PlatformServerTest() {

    @Test
    fun loadsTheLayersInsideTheArea() {
        val aroundInnsbruck = MapQuery(47.0, 11.0, 47.5, 11.8)
        val map = oax.map()

        assertEquals(listOf("Innsbrucker Klettersteig gesperrt", "Steinschlag am Zirbenweg"), map.loadAlerts(aroundInnsbruck).sync()!!.map { it.title })
        assertEquals(listOf("5001", "9301", "9302"), map.loadAudioGuides(aroundInnsbruck).sync()!!.map { it.id })
        assertEquals(listOf("6001", "6002"), map.loadImageSnippets(aroundInnsbruck).sync()!!.map { it.id })
        assertEquals(listOf("7003"), map.loadWebcamSnippets(MapQuery(48.0, 11.4, 48.3, 11.7)).sync()!!.map { it.id })
    }
}
