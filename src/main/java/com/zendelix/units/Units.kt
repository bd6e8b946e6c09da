/*
 * Converts recorded times and speeds between units through two stateless converters. Units.time()
 * and Units.speed() return the same shared instance on every call, and the internal constructors
 * keep other modules from making more.
 */
package com.zendelix.units

import java.util.concurrent.TimeUnit

/**
 * Conversions between the units of the recorded figures.
 */
object Units {

    private val time = Time()
    private val speed = Speed()

    @JvmStatic
    fun time() = time

    @JvmStatic
    fun speed() = speed

    class Time internal constructor() {
        fun millisToMinutes(millis: Long): Double = millis / MILLIS_PER_MINUTE
        /**
         * Rounds to the nearest millisecond: 1.5 minutes gives 90000, and 0.00001 minutes (0.6 ms)
         * gives 1.
         */
        fun minutesToMillis(minutes: Double): Long = Math.round(minutes * MILLIS_PER_MINUTE)
        fun millisToSeconds(millis: Long): Double = millis / 1000.0

        private companion object {
            val MILLIS_PER_MINUTE = TimeUnit.MINUTES.toMillis(1).toDouble()
        }
    }

    class Speed internal constructor() {
        /** Meters per second as kilometers per hour. */
        fun toKmh(metersPerSecond: Double): Double = metersPerSecond * 3.6
    }
}
