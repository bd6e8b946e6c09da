package com.zendelix.showcase

import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.zendelix.alpenverein.R
import com.zendelix.sdk.PlatformServerTest
import com.zendelix.showcase.modules.SignInModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class AnalyticsTest : PlatformServerTest() {

    @Test
    fun theScreensOpenedAndTheTrackedActionsReachFirebaseWithTheirNamesAndParameters() {
        // The application started the trackers: collection on, the font scale as a user property.
        val analytics = FirebaseAnalytics.getInstance(context)
        assertTrue(analytics.isCollectionEnabled)
        assertEquals("100", analytics.userProperties[UserProperty.FontScaleFactor.getUserProperty()])
        analytics.events.clear()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val module = { activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) }
        awaitMain { analytics.currentScreen?.second == "List" }
        val bar = activity.findViewById<BottomNavigationView>(R.id.bottom_bar)
        bar.selectedItemId = bar.menu.getItem(3).itemId
        awaitMain { analytics.currentScreen?.second == "My Page" }

        // Registering opens the sign-in module, which counts as a sign-up by the app's own method.
        activity.findViewById<View>(R.id.button_register).performClick()
        awaitMain { module() is SignInModule && module()!!.isResumed }
        val signUp = analytics.events.single { it.name == FirebaseAnalytics.Event.SIGN_UP }
        assertEquals("Zendelix", signUp.params!!.getString(FirebaseAnalytics.Param.METHOD))
        assertEquals("Zendelix", analytics.userProperties["sign_up_method"])
    }
}
