/*
 * Shows a toolbar and a sunshine graph for the forecast at the point passed in through
 * newInstance. The forecast is requested asynchronously on every onCreateView. The graph is looked
 * up again when the result arrives, so a result that comes after the view is gone is dropped.
 */
package com.zendelix.showcase.content.verbose

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zendelix.alpenverein.R
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.showcase.content.verbose.views.weather.SunshineWeatherGraph
import com.zendelix.showcase.framework.ModuleFragment

/**
 * The current weather at a content's point: the hours of sun of the forecast's days, one bar each.
 */
class WeatherPage : ModuleFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_weather_page, container, false)
        setupToolbar(view.findViewById(R.id.toolbar))
        val args = requireArguments()
        // A missing coordinate reads as 0.0, the default of getDouble. A null forecast leaves the
        // graph unset.
        oa.weather().loadForecast(ApiLocation(args.getDouble("latitude"), args.getDouble("longitude"))).async { forecast ->
            forecast?.let { this.view?.findViewById<SunshineWeatherGraph>(R.id.sunshine_graph)?.setData(it) }
        }
        return view
    }

    companion object {
        @JvmStatic
        fun newInstance(point: ApiLocation) = WeatherPage().apply {
            arguments = Bundle().apply {
                putInt("module_title_id", R.string.current_weather)
                putDouble("latitude", point.latitude)
                putDouble("longitude", point.longitude)
            }
        }
    }
}
