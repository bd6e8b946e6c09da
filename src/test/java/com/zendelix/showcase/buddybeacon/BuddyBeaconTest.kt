/*
 * Robolectric tests run against PlatformServerTest's local server and follow the buddy beacon end
 * to end. A started BuddyBeaconService sends GPS fixes with a minimum interval between them, and a
 * stop command closes the beacon. A second logged-in user then reads the latest position through
 * BuddyBeaconLiveData or sees it as a map snippet. The second test also switches the beacon
 * through the privacy settings row. fix() builds the simulated locations, and request() makes raw
 * authenticated REST calls to set or inspect server state without going through the app.
 */
package com.zendelix.showcase.buddybeacon

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.widget.TextView
import androidx.core.view.children
import com.google.android.material.navigation.NavigationView
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.zendelix.alpenverein.R
import com.zendelix.sdk.PlatformServerTest
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.settings.PrivacySettingsFragment
import com.zendelix.showcase.ooieditor.BuddyBeaconLiveData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.time.Instant

class BuddyBeaconTest : PlatformServerTest() {

    @Test
    fun fixesAreSentAtOnceThenAfterTheIntervalAndStopClosesTheBeaconThatABuddyReads() {
        logIn("anna", "anna-pw")
        // Without the fine-location grant and an enabled GPS provider, simulateLocation would
        // deliver no fixes to the service.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val gps = shadowOf(context.getSystemService(LocationManager::class.java))
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val service = Robolectric.buildService(BuddyBeaconService::class.java, Intent("action_beacon_start")).create().startCommand(0, 1)
        assertTrue(BuddyBeaconManager[context].isActive())
        // Reads what the server stored for "u1" through the SDK, so each count reflects what
        // actually arrived.
        val sent = { oax.buddyBeacon().fetchLocationHistory(listOf("u1")).sync()!!.data!! }

        // The first fix goes out at once.
        gps.simulateLocation(fix(47.2692, 11.4041))
        awaitMain { sent().size == 1 }
        // Wall-clock time of the first send, used below to wait out the remaining real time of the
        // interval.
        val firstSent = System.currentTimeMillis()

        // One within the interval (2 s with the developer server set) does not.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000))
        gps.simulateLocation(fix(47.2700, 11.4050))
        shadowOf(Looper.getMainLooper()).idle()
        // Sending happens off the main thread, so a short real sleep gives a wrongly sent fix time
        // to land before the count is checked.
        Thread.sleep(500)
        assertEquals(1, sent().size)

        // One after it does.
        Thread.sleep(2100 - (System.currentTimeMillis() - firstSent))
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100))
        gps.simulateLocation(fix(47.2710, 11.4060))
        awaitMain { sent().size == 2 }
        assertEquals(47.2710, sent().first().point!!.latitude, 1e-9)

        // Stop sends the last message, which closes the beacon.
        service.withIntent(Intent("action_beacon_stop")).startCommand(0, 2)
        assertFalse(BuddyBeaconManager[context].isActive())
        // The second user's token is fetched directly so the server's beacon record can be polled
        // without changing the app's login.
        val maxToken = post("community/login", """{"username": "max", "password": "max-pw"}""", null).path("token").asText()
        // The closing message is sent asynchronously; polling until the first content entry has
        // "ended" confirms it reached the server.
        awaitMain { get("community/sync/buddybeacons/bb1", maxToken).path("contents")[0].has("ended") }

        // Max, a buddy, reads Anna's latest position.
        logIn("max", "max-pw")
        // observeForever keeps the LiveData active so start() has an observer to deliver to;
        // release() ends it.
        val latest = BuddyBeaconLiveData(context, "bb1", "u1").apply { observeForever {} }
        latest.start()
        awaitMain { latest.value != null }
        assertEquals(47.2710, latest.value!!.point!!.latitude, 1e-9)
        assertEquals(11.4060, latest.value!!.point!!.longitude, 1e-9)
        assertEquals("Anna Berger", latest.value!!.buddy!!.title)
        latest.release()
    }

    @Test
    fun theBeaconIsSwitchedOnInThePrivacySettingsAndABuddysBeaconFollowsItsPositionOnTheMap() {
        val anna = post("community/login", """{"username": "anna", "password": "anna-pw"}""", null).path("token").asText()
        // Posts a beacon message straight to the server as the first user, stamped with the
        // current time, so the test sets positions without running the service.
        val send = { latitude: Double, longitude: Double ->
            post("community/buddybeacon/messages", """[{"point": {"lat": $latitude, "lon": $longitude}, "messageDateTime": "${Instant.now()}"}]""", anna)
        }
        send(47.2692, 11.4041)
        logIn("max", "max-pw")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val map = activity.supportFragmentManager.findFragmentByTag("map") as MapBoxFragment
        val beacon = { map.snippets.singleOrNull { it.id == "bb1" } }
        awaitMain { beacon()?.point?.latitude == 47.2692 }
        assertEquals("Anna Berger", beacon()!!.title)

        // Drawer → Privacy: the switch turns the beacon on and off.
        val drawer = activity.findViewById<NavigationView>(R.id.navigation_view).menu
        drawer.performIdentifierAction((0 until drawer.size()).map { drawer.getItem(it) }.first { it.title == "Privacy" }.itemId, 0)
        // Looked up again on each call, because the settings fragment and its rows are created
        // asynchronously after the drawer action.
        val row = {
            val module = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container)
            (module?.childFragmentManager?.findFragmentById(R.id.fragment_container) as? PrivacySettingsFragment)?.listView?.children
                ?.firstOrNull { it.findViewById<TextView>(android.R.id.title)?.text == "Buddy beacon" }
        }
        awaitMain { row() != null }
        // The beacon starts off, and each click on the row flips BuddyBeaconSettings.isAvailable.
        assertFalse(BuddyBeaconSettings(context).isAvailable)
        row()!!.performClick()
        assertTrue(BuddyBeaconSettings(context).isAvailable)
        row()!!.performClick()
        assertFalse(BuddyBeaconSettings(context).isAvailable)

        // Back on the map, the beacon is where Anna is now.
        send(47.2710, 11.4060)
        // Returning to the map must refresh the "bb1" snippet to the position sent while the
        // settings were open.
        activity.onBackPressed()
        awaitMain { beacon()?.point?.latitude == 47.2710 }
        assertEquals(11.4060, beacon()!!.point!!.longitude, 1e-9)
    }

    private fun fix(latitude: Double, longitude: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        accuracy = 5f
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    private fun get(path: String, token: String?): JsonNode = request("GET", path, null, token)

    private fun post(path: String, body: String, token: String?): JsonNode = request("POST", path, body, token)

    /**
     * Prefixes the path with the server's api/v2 base, adds a bearer header only when a token is
     * given, and writes a body only when one is present. The response is parsed as JSON; an error
     * status makes HttpURLConnection throw when the input stream is opened.
     */
    private fun request(method: String, path: String, body: String?, token: String?): JsonNode {
        val connection = URL("${server.url}api/v2/$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        body?.let { connection.doOutput = true; connection.outputStream.use { out -> out.write(it.toByteArray()) } }
        return connection.inputStream.use { ObjectMapper().readTree(it) }
    }
}
