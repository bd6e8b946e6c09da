/*
 * Builds the forecast URI on the base URI with the point as "lat,lon". It sends it as a GET and
 * parses the response body into a WeatherForecast with the shared validating mapper.
 */
package com.zendelix.sdk.api.weather

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.WeatherModule
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.weather.WeatherForecast

/**
 * The weather forecast of a place, day by day: `weather/forecast?point=lat,lon`.
 */
class WeatherApi(oa: OABase, configuration: Configuration) : BaseApi(oa, configuration), WeatherModule {

    override fun loadForecast(point: ApiLocation): BaseRequest<WeatherForecast> {
        val uriBuilder = getBaseUriBuilder().appendPath("weather").appendPath("forecast")
            .appendQueryParameter("point", "${point.latitude},${point.longitude}")
        return createParsedRequest(createHttpGet(uriBuilder), null) {
            ObjectMappers.getSharedValidatingMapper().readValue(it, WeatherForecast::class.java)
        }
    }
}
