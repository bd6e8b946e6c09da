/*
 * Checks that UserProfileLiveData shows the logged-in user's profile, and that a reload after a
 * server-side change brings in the new membership level.
 */
package com.zendelix.showcase.ooieditor

import com.zendelix.sdk.PlatformServerTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class UserProfileLiveDataTest : PlatformServerTest() {

    @Test
    fun showsTheLoggedInUserAndReloadsOnAForcedSync() {
        logIn("anna", "anna-pw")
        val profile = UserProfileLiveData.get(context)
        // observeForever keeps the live data active without a lifecycle owner.
        profile.observeForever {}

        var reloaded = false
        profile.reload { reloaded = true }
        awaitMain { reloaded && profile.value != null }
        assertEquals("Anna Berger", profile.value!!.title)
        assertEquals(0, profile.value!!.membership!!.level)

        server.updateUser("u1") { it.putObject("membership").put("level", 1) }
        // Reset so the wait below ends only after the second reload's callback.
        reloaded = false
        profile.reload { reloaded = true }
        awaitMain { reloaded && profile.value!!.membership!!.isProUser }
        assertTrue(profile.value!!.membership!!.isProUser)
    }
}
