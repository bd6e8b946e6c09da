/*
 * Opens the discover screen from the drawer and checks its four widgets: their kinds in order,
 * their texts and images, and where each tap leads. widgets waits until the widget container has
 * four children, then maps each child view back to the child fragment that owns it, so the list
 * follows on-screen order. The test then follows the button into the browser, the teaser's link to
 * a detail page, and, after going back, the static map into a map and list module.
 */
package com.zendelix.showcase.content.widget

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.fragment.app.Fragment
import com.google.android.material.navigation.NavigationView
import com.zendelix.alpenverein.R
import com.zendelix.sdk.PlatformServerTest
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.snippet.datasource.IdListDataSource
import com.zendelix.showcase.modules.DetailPageFragment
import com.zendelix.showcase.modules.DiscoverFragment
import com.zendelix.showcase.modules.MapListModule
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PageWidgetsTest : PlatformServerTest() {

    private fun MainActivity.page() = supportFragmentManager.findFragmentById(R.id.main_fragment_container)

    /** The discover screen's widgets, top to bottom, once each shows. */
    private fun MainActivity.widgets(): List<Fragment> {
        // Safe calls keep the poll going while the discover fragment or its view is still missing;
        // four matches the widget kinds checked in the test.
        awaitMain { (page() as? DiscoverFragment)?.view?.findViewById<ViewGroup>(R.id.discover_widgets)?.childCount == 4 }
        val discover = page() as DiscoverFragment
        // Each child view is matched by identity to its fragment; a view with no owning fragment
        // would make first throw.
        return discover.requireView().findViewById<ViewGroup>(R.id.discover_widgets).children
            .map { view -> discover.childFragmentManager.fragments.first { it.view === view } }.toList()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun theDrawersDiscoverScreenShowsTheProjectsWidgetsInTheServersOrderAndATapOpensTheirTarget() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val drawer = activity.findViewById<NavigationView>(R.id.navigation_view).menu
        // The menu item is found by its title rather than by a fixed index.
        drawer.performIdentifierAction((0 until drawer.size()).map(drawer::getItem).first { it.title == "Discover" }.itemId, 0)
        val widgets = activity.widgets()
        assertEquals("Discover", activity.page()!!.requireView().findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(listOf(DividerWidgetFragment::class, StaticMapWidgetFragment::class, TeaserWidgetFragment::class, ButtonWidgetFragment::class), widgets.map { it::class })
        // Destructuring relies on exactly the four widgets checked above, in that order.
        val (divider, map, teaser, button) = widgets.map { it.requireView() }

        assertEquals("UNTERWEGS", divider.text(R.id.divider_widget_title))
        // Each image is awaited rather than checked at once, since its drawable may be set after
        // the texts.
        awaitMain { divider.findViewById<ImageView>(R.id.divider_widget_icon).drawable != null }
        assertEquals(listOf("Rund um Innsbruck", "Touren und Ausblicke über der Stadt."), listOf(map.text(R.id.static_map_fragment_title), map.text(R.id.static_map_fragment_text)))
        awaitMain { map.findViewById<ImageView>(R.id.static_map_fragment_image).drawable != null }
        assertEquals(listOf("Arzler Alm", "Die Hütte über der Stadt."), listOf(teaser.text(R.id.teaser_widget_title), teaser.text(R.id.teaser_widget_text)))
        // 0xFFFFFFFF as an Int is -1, which is opaque white.
        assertEquals(0xFFFFFFFF.toInt(), teaser.findViewById<TextView>(R.id.teaser_widget_title).currentTextColor)
        awaitMain { teaser.findViewById<ImageView>(R.id.teaser_widget_image).drawable != null }
        assertEquals(listOf("Hilfe", "Fragen zur App?", "Zur Hilfe"), listOf(button.text(R.id.button_fragment_title), button.text(R.id.button_fragment_text), button.text(R.id.button_fragment_button)))

        // The button's web page opens in the browser.
        button.findViewById<View>(R.id.button_fragment_button).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        // Action and data are compared as one pair, so a failure shows both values.
        assertEquals(Intent.ACTION_VIEW to "https://www.example.org/hilfe", intent.action to intent.dataString)

        // The teaser's link to a tour opens the tour's page.
        val content = teaser.findViewById<LinearLayout>(R.id.teaser_widget_content)
        // The teaser's link is the last child of its content layout.
        val teaserButton = content.getChildAt(content.childCount - 1) as TextView
        assertEquals("Zur Tour", teaserButton.text.toString())
        teaserButton.performClick()
        awaitMain { (activity.page() as? DetailPageFragment)?.ooiDetailed != null }
        assertEquals("Arzler Alm", activity.page()!!.requireView().findViewById<Toolbar>(R.id.toolbar).title)

        // Back on the screen, the map opens the map and list module of the widget's contents, on its map tab.
        activity.handleBack()
        activity.widgets()[1].requireView().findViewById<View>(R.id.static_map_fragment_image).performClick()
        awaitMain { (activity.page() as? MapListModule)?.view != null }
        val module = activity.page() as MapListModule
        assertEquals("Rund um Innsbruck", module.requireView().findViewById<Toolbar>(R.id.toolbar).title)
        // The switch reads List while the map is showing, which is how the map tab is recognised.
        assertEquals("List", module.requireView().text(R.id.map_list_switch))
        // The module's arguments carry the widget's contents as an id list, in this order.
        assertEquals(listOf("1002", "1003", "6001"), (SnippetListFragment.fromArguments(module.arguments).dataSource as IdListDataSource).ids)
    }
}
