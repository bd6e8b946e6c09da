package com.zendelix.navigation

import android.location.Location

/**
 * The fix's direction of travel in degrees clockwise from true north, from 0 up to 360. GPS
 * bearings are measured from true north already.
 */
fun Location.getTrueNorthBearing(): Float = (bearing % 360f + 360f) % 360f
