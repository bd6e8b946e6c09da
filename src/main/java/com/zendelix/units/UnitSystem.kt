// The units a user reads lengths in, as they chose in the settings; metric unless they chose imperial.
package com.zendelix.units

import android.content.Context
import androidx.preference.PreferenceManager

enum class UnitSystem {
    METRIC, IMPERIAL;

    companion object {
        /** The settings' key; its value is "metric" or "imperial". */
        const val PREFERENCE_KEY = "unit_system"

        @JvmStatic
        fun fromPreferences(context: Context): UnitSystem =
            if (PreferenceManager.getDefaultSharedPreferences(context).getString(PREFERENCE_KEY, null) == "imperial") IMPERIAL else METRIC
    }
}
