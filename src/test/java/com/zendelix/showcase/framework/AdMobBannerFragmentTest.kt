/*
 * Checks that the external banner requests no ad for a member with a pro profile and hides itself,
 * while for another member it stays visible and sends its targeting. banner logs a user in with a
 * profile and opens the banner fragment in a new activity. It then waits for the fragment to
 * resume and drains the main looper before taking the AdMobView from the fragment's root.
 */
package com.zendelix.showcase.framework

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.zendelix.sdk.PlatformServerTest
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.framework.views.AdMobView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AdMobBannerFragmentTest : PlatformServerTest() {

    private fun banner(user: String, password: String, userId: String): AdMobView {
        logInWithProfile(user, password, userId)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragment = AdMobBannerFragment.newInstance(AdMobUtils.BannerType.EXTERNAL, 0)
        activity.open(fragment, null)
        awaitMain { fragment.isResumed }
        shadowOf(Looper.getMainLooper()).idle()
        return (fragment.requireView() as ViewGroup).getChildAt(0) as AdMobView
    }

    /**
     * Gives the request that the banner's first child, the ad view, last received; the pro case
     * expects null here.
     */
    private val AdMobView.adRequest get() = (getChildAt(0) as AdManagerAdView).lastRequest

    @Test
    fun asksNoAdForAProMemberAndShowsTheAnswerForOthers() {
        val pro = banner("max", "max-pw", "u2")
        assertEquals(View.GONE, pro.visibility)
        assertNull(pro.adRequest)

        val other = banner("lena", "lena-pw", "u3")
        assertEquals(View.VISIBLE, other.visibility)
        assertEquals(mapOf("userLevel" to "none", "language" to "de"), other.adRequest!!.customTargeting)
        assertEquals(1, other.childCount)
    }
}
