/*
 * Robolectric tests drive MainActivity through launch, the navigation drawer, back presses, launch
 * and new intents, and open(), and check which fragment sits in the main container afterwards.
 * Fragment changes are queued on the main looper, so each check that follows a transaction runs
 * after idle().
 */
package com.zendelix.showcase

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.google.android.material.navigation.NavigationView
import com.zendelix.alpenverein.R
import com.zendelix.showcase.modules.MapListModule
import com.zendelix.showcase.modules.PrivacySettingsModuleFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Without draining the main looper, module() would still return the fragment from before the
     * last transaction.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun MainActivity.module(): Fragment? = supportFragmentManager.findFragmentById(R.id.main_fragment_container)

    /**
     * Throws if the container is empty or its fragment's view is not created yet.
     */
    private fun MainActivity.title() = module()!!.requireView().findViewById<Toolbar>(R.id.toolbar).title

    @Test
    fun opensOnTheFirstModuleAndTheDrawerOpensTheOthersUntilBack() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.findViewById<View>(R.id.main_fragment_container_overlay).isShown)
        assertTrue(activity.module() is MapListModule)

        val drawer = activity.findViewById<NavigationView>(R.id.navigation_view).menu
        // The drawer lists the other modules in this order, so index 1 below is Privacy.
        assertEquals(listOf("Notifications", "Privacy", "Discover"), (0 until drawer.size()).map { drawer.getItem(it).title.toString() })
        drawer.performIdentifierAction(drawer.getItem(1).itemId, 0)
        idle()
        assertEquals("Privacy", activity.title())

        // The first back press returns to the start module without finishing; the second, with
        // nothing left to pop, finishes the activity.
        activity.onBackPressed()
        idle()
        assertTrue(activity.module() is MapListModule)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun anIntentNamingAModuleOpensIt() {
        val context = RuntimeEnvironment.getApplication()
        val launched = Robolectric.buildActivity(MainActivity::class.java, IntentFactory.showMenuItem(context, "privacy")).setup().get()
        assertTrue(launched.module() is PrivacySettingsModuleFragment)

        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // A new intent switches a running activity too, and its extras reach the module as the
        // "intent_data" bundle in its arguments.
        controller.newIntent(IntentFactory.showMenuItem(context, "privacy").putExtra("ooi_id", "1001"))
        idle()
        val module = controller.get().module()!!
        assertTrue(module is PrivacySettingsModuleFragment)
        assertEquals("1001", module.requireArguments().getBundle("intent_data")!!.getString("ooi_id"))
    }

    @Test
    fun containerFragmentOpensItsIntentAndGoesBack() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val target = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/tour"))
        // Opening a ContainerFragment starts the intent in its "intent" argument and leaves the
        // start module shown.
        activity.open(ContainerFragment().apply { arguments = bundleOf("intent" to target) }, null)
        idle()

        assertEquals(target.data, shadowOf(activity).nextStartedActivity.data)
        assertTrue(activity.module() is MapListModule)
    }
}
