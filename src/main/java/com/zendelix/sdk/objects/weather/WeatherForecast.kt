package com.zendelix.sdk.objects.weather

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.JsonObject

/**
 * The weather forecast of a place, day by day.
 */
class WeatherForecast @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    val days: List<Day> get() = list("days", Day::class.java).orEmpty()
}

/**
 * One day of a forecast: the whole day's forecast and its periods (morning, afternoon ...).
 */
class Day @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    /** The weekday in short, such as "Mon". */
    val weekdayShort: String get() = text("weekdayShort") ?: ""
    val forecast: Forecast get() = value("forecast", Forecast::class.java) ?: Forecast(emptyJson())
    val periods: List<Period> get() = list("periods", Period::class.java).orEmpty()
}

/**
 * A part of a day, from begin to end (ISO-8601 times), with its forecast.
 */
class Period @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    val begin: String get() = text("begin") ?: ""
    val end: String get() = text("end") ?: ""
    val forecast: Forecast get() = value("forecast", Forecast::class.java) ?: Forecast(emptyJson())
}

class Forecast @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    val main: ForecastMain get() = value("main", ForecastMain::class.java) ?: ForecastMain(emptyJson())
}

class ForecastMain @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    /** Hours of sunshine; none given is 0. */
    val hoursOfSun: Double get() = json.path("hoursOfSun").asDouble()
}
