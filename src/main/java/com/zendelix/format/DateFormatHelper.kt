// Formats values for display in the context's locale: percentages, distances, heights, durations,
// and reads dates.
package com.zendelix.format

import android.content.Context
import com.zendelix.alpenverein.R
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.text.DistanceFormat
import com.zendelix.text.FormatOptions
import com.zendelix.text.FormatStyle
import com.zendelix.units.UnitSystem
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.roundToLong

class DateFormatHelper private constructor(private val context: Context) {

    private val locale: Locale = context.resources.configuration.locales[0] ?: Locale.getDefault()
    private val unitSystem: UnitSystem = UnitSystem.fromPreferences(context)

    /** Formats a whole percentage (42 → "42%" or "42 %", as the locale writes it). */
    inner class PercentFormat {
        private var text: CharSequence = ""

        fun format(percentage: Int): PercentFormat {
            text = NumberFormat.getPercentInstance(locale).format(percentage / 100.0)
            return this
        }

        fun build(): CharSequence = text
    }

    fun percentFormat(): PercentFormat = PercentFormat()

    /** A formatted value, as text with or without its unit. */
    class Formatted(private val text: String, private val withoutUnit: String = text) {
        fun asText(options: FormatOptions): String = text

        fun asTextWithoutUnit(): String = withoutUnit

        fun text(): String = text
    }

    inner class PercentageFormat {
        /** 42.0 → "42%" (or "42 %", as the locale writes it). */
        fun format(percentage: Double): Formatted = Formatted(NumberFormat.getPercentInstance(locale).format(percentage / 100.0))
    }

    fun percentage(): PercentageFormat = PercentageFormat()

    inner class DistanceFormatting {
        /** "750 m" below a kilometer, "1.5 km" from there on. */
        fun meters(meters: Double): Formatted {
            val formatter = DistanceFormatter(locale)
            return Formatted(formatter.format(meters, DistanceFormat.VALUE_AND_UNIT).toString(), formatter.format(meters, DistanceFormat.VALUE_ONLY).toString())
        }

        /** "3 mi", with at most one decimal. */
        fun miles(miles: Double): Formatted {
            val value = NumberFormat.getNumberInstance(locale).apply { maximumFractionDigits = 1 }.format(miles)
            return Formatted("$value mi", value)
        }

        /** Meters as [meters] writes them, or in miles for imperial units. */
        fun format(meters: Double): String =
            if (unitSystem() == UnitSystem.IMPERIAL) miles(meters / 1609.344).text() else meters(meters).text()
    }

    fun distance(): DistanceFormatting = DistanceFormatting()

    inner class SpeedFormat {
        /** km/h as "12.5 km/h", or in miles ("7.8 mph") for imperial units. */
        fun format(kmh: Double): Formatted {
            val numbers = NumberFormat.getNumberInstance(locale).apply { maximumFractionDigits = 1 }
            return if (unitSystem() == UnitSystem.IMPERIAL) Formatted("${numbers.format(kmh / 1.609344)} mph")
            else Formatted("${numbers.format(kmh)} km/h")
        }
    }

    fun speed(): SpeedFormat = SpeedFormat()

    inner class ElevationFormat {
        /** Meters as "1,150 m", or in feet ("3,773 ft") for imperial units. */
        fun format(meters: Double): String {
            val numbers = NumberFormat.getIntegerInstance(locale)
            return if (unitSystem() == UnitSystem.IMPERIAL) "${numbers.format(meters * 3.28084)} ft" else "${numbers.format(meters)} m"
        }

        fun format(meters: Int): String = format(meters.toDouble())

        /** A snow height in centimeters as "120 cm", or in inches ("47 in") for imperial units. */
        fun formatSnow(centimeters: Int): String {
            val numbers = NumberFormat.getIntegerInstance(locale)
            return if (unitSystem() == UnitSystem.IMPERIAL) "${numbers.format(centimeters / 2.54)} in" else "${numbers.format(centimeters)} cm"
        }
    }

    fun elevation(): ElevationFormat = ElevationFormat()

    /** A duration in seconds. */
    inner class FormattedDuration(private val seconds: Double, private val target: Boolean) {
        /** "2:05 h" ("2:05:30 h" with seconds); a target of whole hours is "10 h". */
        fun asText(withSeconds: Boolean): String {
            val total = seconds.roundToLong()
            val hours = total / 3600
            val minutes = total % 3600 / 60
            val rest = total % 60
            return when {
                target && minutes == 0L && rest == 0L -> "$hours h"
                withSeconds -> String.format(locale, "%d:%02d:%02d h", hours, minutes, rest)
                else -> String.format(locale, "%d:%02d h", hours, minutes)
            }
        }

        fun formatted(): String = asText(false)
    }

    inner class DurationFormat {
        fun format(seconds: Double): FormattedDuration = FormattedDuration(seconds, false)

        /** A duration to reach, such as a challenge's goal. */
        fun formatTarget(seconds: Double): FormattedDuration = FormattedDuration(seconds, true)
    }

    fun duration(): DurationFormat = DurationFormat()

    /** A duration in minutes, as the figures of contents give it. */
    inner class FormattedMinutes(private val minutes: Double) {
        /** "4:05 h". */
        fun format(): String = FormattedDuration(minutes * 60, false).asText(false)

        /** In words for screen readers: "4 h 5 min" (with seconds "4 h 5 min 0 s"). */
        fun formatWith(withSeconds: Boolean): String {
            val total = (minutes * 60).roundToLong()
            val text = "${total / 3600} h ${total % 3600 / 60} min"
            return if (withSeconds) "$text ${total % 60} s" else text
        }
    }

    inner class MinutesFormat {
        fun format(minutes: Double): FormattedMinutes = FormattedMinutes(minutes)

        fun format(minutes: Int): FormattedMinutes = FormattedMinutes(minutes.toDouble())
    }

    /** Formats durations given in minutes. */
    fun durationFormatter(): MinutesFormat = MinutesFormat()

    fun distanceFormatter(): DistanceFormatter = DistanceFormatter(locale)

    /** A bearing in degrees clockwise from north, as the nearest of the eight compass points. */
    inner class FormattedBearing(private val degrees: Float) {
        /** "north-east". */
        fun format(style: FormatStyle): String = when (style) {
            FormatStyle.ACCESSIBILITY_LABEL -> context.getString(COMPASS_POINTS[(((degrees % 360f + 360f) % 360f + 22.5f) / 45f).toInt() % 8])
        }
    }

    inner class CompassFormat {
        fun bearing(degrees: Float): FormattedBearing = FormattedBearing(degrees)
    }

    fun compass(): CompassFormat = CompassFormat()

    /** A date read from its ISO-8601 text; an unreadable text reads as 0. */
    class ParsedDate(private val millis: Long) {
        fun toMillis(): Long = millis
    }

    inner class DateParser {
        fun parse(text: String): ParsedDate = ParsedDate(TimestampUtils.parse(text) ?: 0L)
    }

    fun date(): DateParser = DateParser()

    fun unitSystem(): UnitSystem = unitSystem

    fun dateFormatter(): DateFormatter = DateFormatter(context)

    /** The formatter of dates. */
    fun build(): DateFormatter = dateFormatter()

    companion object {
        private val COMPASS_POINTS = intArrayOf(
            R.string.compass_north, R.string.compass_north_east, R.string.compass_east, R.string.compass_south_east,
            R.string.compass_south, R.string.compass_south_west, R.string.compass_west, R.string.compass_north_west
        )

        @JvmStatic
        fun getFormatter(context: Context): DateFormatHelper = DateFormatHelper(context)

        @JvmStatic
        fun create(context: Context): DateFormatHelper = DateFormatHelper(context)
    }
}
