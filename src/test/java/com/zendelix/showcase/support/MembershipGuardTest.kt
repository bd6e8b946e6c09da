/*
 * Checks MembershipGuard.whenMemberPresent for two profiles. Each run logs in, opens an empty
 * BaseFragment in a fresh MainActivity, waits for it to resume, then waits for the guard's answer.
 */
package com.zendelix.showcase.support

import com.zendelix.sdk.PlatformServerTest
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.framework.BaseFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class MembershipGuardTest : PlatformServerTest() {

    private fun memberPresent(user: String, password: String, userId: String): Boolean? {
        logInWithProfile(user, password, userId)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragment = BaseFragment()
        activity.open(fragment, null)
        awaitMain { fragment.isResumed }
        var allowed: Boolean? = null
        // The answer comes through the callback, so allowed stays null until it fires; u1 is
        // expected to pass and u3 to be stopped.
        MembershipGuard.whenMemberPresent(fragment) { allowed = it }
        awaitMain { allowed != null }
        return allowed
    }

    @Test
    fun letsAMemberThroughAndStopsANonMember() {
        assertEquals(true, memberPresent("anna", "anna-pw", "u1"))
        assertEquals(false, memberPresent("lena", "lena-pw", "u3"))
    }
}
