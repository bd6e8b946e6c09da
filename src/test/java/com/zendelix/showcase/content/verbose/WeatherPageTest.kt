/*
 * Follows a conditions entry from the map and list module to its detail page, presses its current
 * weather button, and checks the weather page and the forecast held by its sunshine graph. row
 * forces a layout of the RecyclerView at 1080 by 20000 pixels on every call, because a list that
 * has not been laid out has no row children to search. The forecast is read from the graph's
 * private field by reflection. Its day names are then compared with those that the point's UTC+1
 * clock gives.
 */
package com.zendelix.showcase.content.verbose

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.alpenverein.R
import com.zendelix.sdk.PlatformServerTest
import com.zendelix.sdk.objects.weather.WeatherForecast
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.content.verbose.views.weather.SunshineWeatherGraph
import com.zendelix.showcase.modules.DetailPageFragment
import com.zendelix.showcase.modules.MapListModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.TextStyle
import java.util.Locale

class WeatherPageTest : PlatformServerTest() {

    @Test
    fun aConditionsCurrentWeatherButtonOpensTheSunshineHoursOfTheForecastsDaysAtItsPoint() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // These are lambdas rather than values because the fragment in the container changes as
        // the test navigates.
        val page = { activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) }
        val list = { (page() as MapListModule).requireView().findViewById<RecyclerView>(R.id.snippet_list) }
        fun row(): View? = list().let { list ->
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 20000)
            list.children.firstOrNull { it.findViewById<TextView>(R.id.snippet_title).text == "Altschnee unter der Hafelekarspitze" }
        }
        awaitMain { row() != null }
        row()!!.performClick()
        awaitMain { (page() as? DetailPageFragment)?.ooiDetailed != null }

        val buttons = page()!!.requireView().findViewById<ViewGroup>(R.id.ooi_additional_buttons_view)
        buttons.children.first { (it as TextView).text == "Current weather" }.performClick()
        awaitMain { page() is WeatherPage }
        val weather = page()!!.requireView()
        assertEquals("Current weather", weather.findViewById<Toolbar>(R.id.toolbar).title)

        // The point (47.3126, 11.3845) keeps its clock at UTC+1: five days from its today, named in the
        // app's content language (German), hours of sun within each day's daylight.
        val graph = weather.findViewById<SunshineWeatherGraph>(R.id.sunshine_graph)
        // The forecast field is private, so reflection opens it; the wait below polls it until the
        // graph has received a forecast.
        val field = SunshineWeatherGraph::class.java.getDeclaredField("forecast").apply { isAccessible = true }
        awaitMain { field.get(graph) != null }
        val days = (field.get(graph) as WeatherForecast).days
        val today = LocalDate.now(ZoneOffset.ofHours(1))
        // The expected list is five names: today at UTC+1 and the four days after it, each in
        // German short form, in the same order as the forecast's days.
        assertEquals((0L until 5L).map { today.plusDays(it).dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.GERMAN) }, days.map { it.weekdayShort })
        days.forEach { day ->
            assertEquals(4, day.periods.size)
            // A day's hours of sun must match the sum over its four periods to within 0.051 hours.
            assertEquals(day.periods.sumOf { it.forecast.main.hoursOfSun }, day.forecast.main.hoursOfSun, 0.051)
            // No day may report more than 16 hours of sun or a negative value.
            assertTrue(day.forecast.main.hoursOfSun in 0.0..16.0)
        }
    }
}
