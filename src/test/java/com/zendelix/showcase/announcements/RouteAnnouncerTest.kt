/*
 * Robolectric test feeds RouteAnnouncer a walk of matched positions along a fixed route, then two
 * GPS signal changes, and checks the exact list of phrases it passes to text-to-speech. Setup must
 * come in this order: a started recording is stored before the announcer is created, the engine's
 * init callback reports SUCCESS before anything is spoken, and onRouteChanged supplies the route
 * before any course update arrives.
 */
package com.zendelix.showcase.announcements

import android.speech.tts.TextToSpeech
import com.zendelix.datacollector.DataCollector.DataCollectorStatus
import com.zendelix.navigation.matching.RouteMatcher
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.showcase.navigation.NavigationRoute
import com.zendelix.showcase.navigation.NavigationRoute.LAT
import com.zendelix.showcase.navigation.NavigationRoute.LON
import com.zendelix.showcase.navigation.NavigationRoute.fix
import com.zendelix.showcase.trackrecorder.ActiveRecording
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class RouteAnnouncerTest {

    @Test
    fun speaksLeavingAndRejoiningTheRouteTheComingCrossingAndTheGpsSignal() {
        val context = RuntimeEnvironment.getApplication()
        // The recorder service stores the started recording; voice guidance is on by default.
        ActiveRecording(context).state = DataCollectorStatus.STARTED

        val announcer = RouteAnnouncer(context)
        announcer.initializeTts()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The shadow engine does not call its listener by itself; without this SUCCESS callback
        // nothing would be recorded as spoken.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)

        val route = NavigationRoute.featureCollection()
        val matcher = RouteMatcher(route)
        announcer.onRouteChanged(null, GeoJson(route.json), false)
        // Each fix is matched against the same route by RouteMatcher, so the announcer receives
        // match results rather than raw positions.
        fun at(latitude: Double, longitude: Double, seconds: Int, bearing: Float? = null) =
            announcer.onRouteCourseUpdated(matcher.match(fix(latitude, longitude, seconds, bearing)))

        at(LAT, LON, 0)
        at(LAT + 0.0010, LON, 60)
        // 60 m east of the route, heading north.
        at(LAT + 0.0015, LON + 0.0008, 100, bearing = 0f)
        at(LAT + 0.0020, LON, 140)
        at(LAT + 0.0025, LON, 180)
        at(LAT + 0.0043, LON, 300)
        announcer.onGPSSignalStateChanged(gpsSignalMissing = true, gpsEnabled = true)
        announcer.onGPSSignalStateChanged(gpsSignalMissing = false, gpsEnabled = true)

        // Each GPS state change adds exactly one phrase, and the turn instruction arrives as three
        // separate utterances.
        assertEquals(
            listOf(
                "Let's go!", "Follow the path north.",
                "You have left the route.", "The route is 60 m to your left.",
                "You are back on the route.",
                "In 220 m turn left.",
                "Turn left now", "then", "follow the path for 500 m.",
                "GPS signal lost.", "GPS signal found."
            ),
            tts.spokenTextList
        )
        // Releases the engine so it does not outlive the test.
        announcer.shutdownTts()
    }
}
