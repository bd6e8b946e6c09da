// The units a user reads lengths in.
package com.zendelix.units

import java.util.Locale

enum class UnitSystem {
    METRIC, IMPERIAL;

    companion object {
        /** Imperial in the countries that measure in miles and feet (US, Liberia, Myanmar), else metric. */
        @JvmStatic
        fun of(locale: Locale): UnitSystem = if (locale.country in listOf("US", "LR", "MM")) IMPERIAL else METRIC
    }
}
