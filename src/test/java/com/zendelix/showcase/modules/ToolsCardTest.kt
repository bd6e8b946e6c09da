/*
 * Checks, on a landscape screen, that clicks on the tour planner's elevation profile toggle its
 * tools card. The first click leaves the card gone once its fade-out ends, and the second brings
 * it back fully opaque.
 */
package com.zendelix.showcase.modules

import android.os.Looper
import android.view.View
import com.zendelix.alpenverein.R
import com.zendelix.sdk.PlatformServerTest
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * The landscape qualifier gives the planner the layout this test needs, with the tools card and
 * the elevation profile.
 */
@Config(qualifiers = "land")
class ToolsCardTest : PlatformServerTest() {

    @Test
    fun theToolsCardHidesAtTheEndOfItsFadeOutAndStaysAfterFadingIn() {
        val activity = Robolectric.buildActivity(MainActivity::class.java, IntentFactory.showMenuItem(context, "tour_planner")).setup().get()
        val planner = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as TourPlannerFragment
        val card = planner.requireView().findViewById<View>(R.id.tools_card_view)
        val profile = planner.requireView().findViewById<View>(R.id.elevation_profile_view)
        // Runs the posted start-up work so the card's starting state can be read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, card.visibility)

        profile.performClick()
        // One second of looper time is enough for the fade to end, which is when the card turns
        // GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, card.visibility)

        profile.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.VISIBLE, card.visibility)
        // After fading in, the card must end at full alpha, not partway through the animation.
        assertEquals(1f, card.alpha)
    }
}
