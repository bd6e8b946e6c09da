// Formats distances in meters: "750 m" below a kilometer, "1.5 km" from there on.
package com.zendelix.format

import com.zendelix.text.DistanceFormat
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.roundToLong

class DistanceFormatter(private val locale: Locale = Locale.getDefault()) {

    fun format(meters: Double, format: DistanceFormat): CharSequence {
        val numbers = NumberFormat.getNumberInstance(locale)
        val (value, unit) = if (meters.roundToLong() < 1000) {
            numbers.maximumFractionDigits = 0
            numbers.format(meters.roundToLong()) to "m"
        } else {
            numbers.minimumFractionDigits = 1
            numbers.maximumFractionDigits = 1
            numbers.format(meters / 1000.0) to "km"
        }
        return if (format == DistanceFormat.VALUE_ONLY) value else "$value $unit"
    }

    fun format(meters: Int): String = format(meters.toDouble(), DistanceFormat.VALUE_AND_UNIT).toString()

    /** Meters of any number type, with their unit. */
    fun formatDistance(meters: Number): String = format(meters.toDouble(), DistanceFormat.VALUE_AND_UNIT).toString()

    companion object {
        /** Meters in the helper's unit system. */
        @JvmStatic
        fun format(formatting: DateFormatHelper.DistanceFormatting, meters: Double): String = formatting.format(meters)
    }
}
