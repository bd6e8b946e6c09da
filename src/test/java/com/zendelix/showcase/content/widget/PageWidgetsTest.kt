package com.zendelix.showcase.content.widget

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.zendelix.alpenverein.R
import com.zendelix.sdk.PlatformServerTest
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.project.PageWidgetButtonItem
import com.zendelix.sdk.objects.project.PageWidgetDividerItem
import com.zendelix.sdk.objects.project.PageWidgetMapItem
import com.zendelix.sdk.objects.project.PageWidgetTeaserItem
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.snippet.datasource.IdListDataSource
import com.zendelix.showcase.modules.DetailPageFragment
import com.zendelix.showcase.modules.MapListModule
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * No page of the app places the widgets yet, so each is opened as its page would host it, with
 * the activity's open(fragment, tag).
 */
class PageWidgetsTest : PlatformServerTest() {

    private inline fun <reified T> item(json: String): T = ObjectMappers.getSharedValidatingMapper().readValue(json, T::class.java)

    private fun MainActivity.show(fragment: Fragment): View {
        open(fragment, null)
        awaitMain { fragment.view != null }
        return fragment.requireView()
    }

    private fun MainActivity.page() = supportFragmentManager.findFragmentById(R.id.main_fragment_container)

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun theWidgetsShowTheirConfigurationAndATapOpensTheirTarget() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val button = activity.show(ButtonWidgetFragment.newInstance(item<PageWidgetButtonItem>(
            """{"id": "8610", "title": "Hilfe", "text": "Fragen zur App?", "buttonText": "Zur Hilfe", "buttonUrl": "https://www.example.org/hilfe"}""")))
        assertEquals(listOf("Hilfe", "Fragen zur App?", "Zur Hilfe"), listOf(button.text(R.id.button_fragment_title), button.text(R.id.button_fragment_text), button.text(R.id.button_fragment_button)))
        button.findViewById<View>(R.id.button_fragment_button).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://www.example.org/hilfe", intent.action to intent.dataString)

        val divider = activity.show(DividerWidgetFragment.newInstance(item<PageWidgetDividerItem>("""{"id": "8611", "title": "Unterwegs", "icon": {"name": "hiking"}}""")))
        assertEquals("UNTERWEGS", divider.text(R.id.divider_widget_title))
        awaitMain { divider.findViewById<ImageView>(R.id.divider_widget_icon).drawable != null }

        val map = activity.show(StaticMapWidgetFragment.newInstance(item<PageWidgetMapItem>(
            """{"id": "8601", "title": "Rund um Innsbruck", "text": "Touren und Ausblicke über der Stadt.", "dataIds": ["1002", "1003", "6001"]}""")))
        assertEquals(listOf("Rund um Innsbruck", "Touren und Ausblicke über der Stadt."), listOf(map.text(R.id.static_map_fragment_title), map.text(R.id.static_map_fragment_text)))
        val image = map.findViewById<ImageView>(R.id.static_map_fragment_image)
        awaitMain { image.drawable != null }
        image.performClick()
        awaitMain { (activity.page() as? MapListModule)?.view != null }
        // The module opens on its map tab; its list holds the widget's contents by id.
        val module = activity.page() as MapListModule
        assertEquals("Rund um Innsbruck", module.requireView().findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals("List", module.requireView().text(R.id.map_list_switch))
        assertEquals(listOf("1002", "1003", "6001"), (SnippetListFragment.fromArguments(module.arguments).dataSource as IdListDataSource).ids)

        val teaser = activity.show(TeaserWidgetFragment.newInstance(item<PageWidgetTeaserItem>(
            """{"id": "8612", "title": "Arzler Alm", "text": "Die Hütte über der Stadt.", "buttonText": "Zur Tour", "buttonUrl": "https://www.example.org/de/tour/arzler-alm/1003",
               "backgroundColor": "#1A73C8", "textColorLight": true, "image": {"id": "6001"}}""")))
        assertEquals(listOf("Arzler Alm", "Die Hütte über der Stadt."), listOf(teaser.text(R.id.teaser_widget_title), teaser.text(R.id.teaser_widget_text)))
        assertEquals(0xFFFFFFFF.toInt(), teaser.findViewById<TextView>(R.id.teaser_widget_title).currentTextColor)
        awaitMain { teaser.findViewById<ImageView>(R.id.teaser_widget_image).drawable != null }
        val content = teaser.findViewById<LinearLayout>(R.id.teaser_widget_content)
        val teaserButton = content.getChildAt(content.childCount - 1) as TextView
        assertEquals("Zur Tour", teaserButton.text.toString())
        teaserButton.performClick()
        awaitMain { (activity.page() as? DetailPageFragment)?.ooiDetailed != null }
        assertEquals("Arzler Alm", activity.page()!!.requireView().findViewById<Toolbar>(R.id.toolbar).title)
    }
}
