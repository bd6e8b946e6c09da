package com.zendelix.framework.util

import android.content.res.Resources
import android.util.DisplayMetrics

/**
 * The screen density of the resources, by the name Android gives its buckets.
 */
class DensityUtils private constructor(private val densityDpi: Int) {

    /** The smallest bucket that holds the density: "ldpi" … "xxxhdpi". */
    fun densityName(): String = when {
        densityDpi <= DisplayMetrics.DENSITY_LOW -> "ldpi"
        densityDpi <= DisplayMetrics.DENSITY_MEDIUM -> "mdpi"
        densityDpi <= DisplayMetrics.DENSITY_HIGH -> "hdpi"
        densityDpi <= DisplayMetrics.DENSITY_XHIGH -> "xhdpi"
        densityDpi <= DisplayMetrics.DENSITY_XXHIGH -> "xxhdpi"
        else -> "xxxhdpi"
    }

    companion object {
        @JvmStatic
        fun from(resources: Resources) = DensityUtils(resources.displayMetrics.densityDpi)
    }
}
