/*
 * Walks the private-zone settings end to end against the test server. The zone seeded on u1's
 * profile must be listed. A zone added through the geometry picker and the editor must show its
 * radius on the map image and reach the server. A zone deleted after confirming must leave both
 * the list and the server. Each step waits with awaitMain for the next screen or state, since
 * navigation, drawing and sync finish after the click that starts them.
 */
package com.zendelix.showcase.settings

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.zendelix.alpenverein.R
import com.zendelix.sdk.PlatformServerTest
import com.zendelix.sdk.objects.ooi.PrivateZone
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.modules.GeometryPickerFragment
import com.zendelix.showcase.settings.privatezones.EditPrivateZoneFragment
import com.zendelix.showcase.settings.privatezones.EditPrivateZonesModuleFragment
import com.zendelix.stubs.map.PlainMapView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/**
 * Native graphics make drawing fill real pixels, and the colour checks on the zone's map image
 * read them.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PrivateZonesTest : PlatformServerTest() {

    private lateinit var activity: MainActivity

    /**
     * This is null until a fragment is in the main container; the test compares its type to tell
     * which screen is showing.
     */
    private fun current(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container)

    /**
     * Only rows that have a bound view holder count: positions without one, such as rows off
     * screen, are dropped, so the list compared holds only the visible titles.
     */
    private fun titles(list: RecyclerView) = (0 until (list.adapter?.itemCount ?: 0)).mapNotNull {
        list.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<TextView>(R.id.text_private_zone_title)?.text?.toString()
    }

    /**
     * Loads the profile synchronously; the !! make it throw when the load gives no result or no
     * data, while a profile without settings or zones gives an empty list.
     */
    private fun serverZones(): List<PrivateZone> =
        oax.communityX().synchronization().loadUserProfile().sync()!!.data!!.accountSettings?.privateZones.orEmpty()

    /**
     * A TransitionDrawable is read through its last layer, the image it fades to; any other kind
     * of drawable gives null, which keeps the awaitMain on the image waiting.
     */
    private fun bitmapOf(drawable: Drawable?): Bitmap? = when (drawable) {
        is BitmapDrawable -> drawable.bitmap
        is TransitionDrawable -> bitmapOf(drawable.getDrawable(drawable.numberOfLayers - 1))
        else -> null
    }

    @Test
    fun listsAddsWithARadiusOnTheMapAndDeletesPrivateZones() {
        // The zone is seeded before logging in, so the profile the app loads already holds one
        // zone, Home, with 300 m.
        server.updateUser("u1") { user ->
            user.putObject("accountSettings").putArray("privateZones").addObject().put("title", "Home").put("distance", 300.0)
                .putObject("point").put("latitude", 47.26).put("longitude", 11.39)
        }
        logInWithProfile("anna", "anna-pw", "u1")
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()

        // Drawer → Privacy → Private zones: the profile's zone shows.
        val drawer = activity.findViewById<NavigationView>(R.id.navigation_view).menu
        drawer.performIdentifierAction((0 until drawer.size()).map { drawer.getItem(it) }.first { it.title == "Privacy" }.itemId, 0)
        // The privacy screen is a child of the main fragment, and its preference rows appear only
        // after layout, hence the two waits.
        awaitMain { current()?.childFragmentManager?.findFragmentById(R.id.fragment_container)?.view != null }
        val settings = current()!!.childFragmentManager.findFragmentById(R.id.fragment_container) as PrivacySettingsFragment
        awaitMain { (0 until settings.listView.childCount).any { (settings.listView.getChildAt(it).findViewById<TextView>(android.R.id.title))?.text == "Private zones" } }
        (0 until settings.listView.childCount).map { settings.listView.getChildAt(it) }
            .first { it.findViewById<TextView>(android.R.id.title)?.text == "Private zones" }.performClick()
        awaitMain { current() is EditPrivateZonesModuleFragment && current()?.view != null }
        val zones = current() as EditPrivateZonesModuleFragment
        val list = zones.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        awaitMain { titles(list) == listOf("Home") }

        // Add: the point from the geometry picker, then a title; the map shows the radius circle.
        zones.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.item_create_private_zone, 0)
        // The map must be laid out before its centre can be computed or converted.
        awaitMain { current() is GeometryPickerFragment && current()?.view?.findViewById<PlainMapView>(R.id.map_view)?.width ?: 0 > 0 }
        val map = current()!!.requireView().findViewById<PlainMapView>(R.id.map_view)
        // The coordinates under the centre are read before the tap, so the saved point can be
        // compared with them to nine decimals.
        val tapped = map.fromScreen(map.width * 0.5f, map.height * 0.5f)
        map.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, map.width * 0.5f, map.height * 0.5f, 0))
        current()!!.requireView().findViewById<Button>(R.id.button_done).performClick()
        awaitMain { current() is EditPrivateZoneFragment && current()?.view != null }
        val editor = current() as EditPrivateZoneFragment
        editor.requireView().findViewById<EditText>(R.id.edit_title).setText("Hut")
        // Moves the main looper's clock on by 600 ms so that tasks the editor posts with a delay
        // run before the image is looked at.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        val image = editor.requireView().findViewById<ImageView>(R.id.private_zone_map_image)
        // The placeholder first, then the map in the size of the view.
        awaitMain { bitmapOf(image.drawable)?.width == image.layoutParams.width }
        val picture = bitmapOf(image.drawable)!!
        // The corner pixel lies outside the circle and is taken as the colour of the land.
        val land = picture.getPixel(2, 2)
        assertEquals(Color.rgb(0xE8, 0xED, 0xD8), land)
        // Half the width and three quarters of the height puts this point below the centre and, as
        // the assertion expects, inside the circle.
        val inCircle = picture.getPixel(picture.width / 2, picture.height / 2 + picture.height / 4)
        assertTrue("radius circle over the map", Color.red(inCircle) > Color.green(inCircle) && inCircle != land)

        editor.requireView().findViewById<Button>(R.id.button_right).performClick()
        awaitMain { current() is EditPrivateZonesModuleFragment && current()?.view != null }
        val shown = current()!!.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        awaitMain { titles(shown) == listOf("Home", "Hut") }
        awaitMain { serverZones().size == 2 }
        val added = serverZones()[1]
        assertEquals("Hut", added.title)
        // Nothing in the test sets the radius, so 500 m is what the editor gives a new zone,
        // unlike the seeded 300 m.
        assertEquals(500.0, added.distance!!, 0.0)
        assertEquals(tapped.latitude, added.point.latitude, 1e-9)
        assertEquals(tapped.longitude, added.point.longitude, 1e-9)

        // Delete "Home" after confirming: gone from the list and, after the sync, from the server.
        shown.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.button_delete_private_zone).performClick()
        val list2 = current()!!
        awaitMain { list2.childFragmentManager.findFragmentByTag("delete_private_zone_tag") != null }
        ((list2.childFragmentManager.findFragmentByTag("delete_private_zone_tag") as AlertDialogFragment).dialog as AlertDialog)
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The list changes at once but the server only after sync, so each is awaited on its own.
        awaitMain { titles(shown) == listOf("Hut") }
        awaitMain { serverZones().map { it.title } == listOf("Hut") }
    }
}
