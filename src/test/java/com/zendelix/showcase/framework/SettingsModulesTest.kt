/*
 * Checks that a changed switch in each of the drawer's first two settings modules is written to
 * storage and shown again when the module reopens. openFromDrawer picks a drawer item by index and
 * idles the looper. settings takes the PreferenceFragmentCompat out of the page's child container,
 * and tapRow clicks a list row by adapter position to toggle the switch there.
 */
package com.zendelix.showcase.framework

import android.content.Context
import android.os.Looper
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.google.android.material.navigation.NavigationView
import com.zendelix.alpenverein.R
import com.zendelix.showcase.AppSettings
import com.zendelix.showcase.MainActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsModulesTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The preference screen is a child fragment of the page in the main container; the non-null
     * assertion and the cast throw if either lookup fails.
     */
    private fun MainActivity.settings(): PreferenceFragmentCompat =
        supportFragmentManager.findFragmentById(R.id.main_fragment_container)!!
            .childFragmentManager.findFragmentById(R.id.fragment_container) as PreferenceFragmentCompat

    private fun MainActivity.openFromDrawer(index: Int) {
        val drawer = findViewById<NavigationView>(R.id.navigation_view).menu
        drawer.performIdentifierAction(drawer.getItem(index).itemId, 0)
        idle()
    }

    private fun PreferenceFragmentCompat.tapRow(position: Int) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, which the
        // non-null assertion turns into a failure.
        listView.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    private fun PreferenceFragmentCompat.switch(key: String) = findPreference<SwitchPreferenceCompat>(key)!!

    @Test
    fun aChangedSettingIsStoredAndShownWhenTheModuleReopens() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.openFromDrawer(0)
        assertTrue(AppSettings(activity).isNotificationsEnabled)
        activity.settings().tapRow(0)
        assertFalse(AppSettings(activity).isNotificationsEnabled)

        activity.openFromDrawer(1)
        activity.settings().tapRow(0)
        // The analytics switch is read straight from its SharedPreferences file, with true as the
        // default, so a missing key would fail the check.
        assertFalse(activity.getSharedPreferences("preferences_analytics", Context.MODE_PRIVATE).getBoolean("preferences_analytics_state", true))

        activity.openFromDrawer(0)
        assertFalse(activity.settings().switch("notifications_enabled").isChecked)
        // The untouched announcements switch stays on, so the tap changed only its own row.
        assertTrue(activity.settings().switch("announcements_enabled").isChecked)
        activity.openFromDrawer(1)
        assertFalse(activity.settings().switch("preferences_analytics_state").isChecked)
    }
}
