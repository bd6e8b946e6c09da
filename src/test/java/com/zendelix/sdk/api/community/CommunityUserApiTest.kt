package com.zendelix.sdk.api.community

import android.content.pm.PackageManager
import androidx.preference.PreferenceManager
import com.zendelix.sdk.OAX
import com.zendelix.sdk.PlatformServerTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * Checks that a community login persists. The session outlives a new OAX built from the same
 * settings, and its token makes a private tour visible. The password itself is not kept in the
 * community preferences.
 */
class CommunityUserApiTest : PlatformServerTest() {

    /**
     * The app as built with the API server and its credentials in the manifest.
     */
    private fun appFromManifest(apiPassword: String): OAX {
        // Clearing the default preferences drops the developer server setting written by the base
        // class. The new OAX then reads the server and API credentials from the manifest metadata
        // set below.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit()
        @Suppress("DEPRECATION")
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo.metaData.apply {
            putString("com.zendelix.sdk.API_SERVER", server.url)
            putString("com.zendelix.sdk.API_USER", "alpenverein-app")
            putString("com.zendelix.sdk.API_PASSWORD", apiPassword)
        }
        return OAX(context)
    }

    private fun OAX.privateTour() = contents().loadOois(listOf("1006"), null).sync()?.map { it.id }

    @Test
    fun aLoginIsKeptAndItsTokenGoesWithTheCredentials() {
        oax = appFromManifest("demo-key")
        // Before any login, private tour 1006 comes back as an empty list, not null.
        assertEquals(emptyList<String>(), oax.privateTour())

        val result = logIn("anna", "anna-pw")
        assertTrue(result.isSuccess)
        assertNull(context.getSharedPreferences("com.zendelix.sdk.community", 0).getString("password", null))

        val restarted = appFromManifest("demo-key")
        // A fresh OAX restores the same session that the login returned.
        assertEquals(result.session, (restarted.communityX().user() as CommunityUserApi).activeSession)
        assertEquals(listOf("1006"), restarted.privateTour())
        // With the right key, the kept session makes tour 1006 visible after a restart. A wrong
        // API password makes the same request fail with null.
        assertNull(appFromManifest("wrong-key").privateTour())
    }

    @Test
    fun aWrongPasswordGivesNoSession() {
        assertFalse(logIn("anna", "wrong").isSuccess)
        assertNull((oax.communityX().user() as CommunityUserApi).activeSession)
    }
}
