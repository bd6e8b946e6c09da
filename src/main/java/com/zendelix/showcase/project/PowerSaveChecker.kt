package com.zendelix.showcase.project

import android.content.Context
import com.zendelix.alpenverein.R
import com.zendelix.sdk.objects.ApiLocation

/**
 * The checks before recording: whether the position lies in the area the app's project covers.
 */
object PowerSaveChecker {

    /**
     * True when the location lies outside the project's bounds (resource `project_bounds`: north,
     * east, south, west); false without a context.
     */
    @JvmStatic
    fun isOutsideProjectBounds(context: Context?, location: ApiLocation): Boolean {
        context ?: return false
        val (north, east, south, west) = context.resources.getStringArray(R.array.project_bounds).map { it.toDouble() }
        return location.latitude !in south..north || location.longitude !in west..east
    }
}
