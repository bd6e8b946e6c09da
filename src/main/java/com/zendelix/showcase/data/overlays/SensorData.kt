package com.zendelix.showcase.data.overlays

/**
 * The device's orientation from one sensor reading: the sensor's type, the azimuth [x] and the
 * pitch [y] in degrees, and [m] the reading's accuracy (SensorManager.SENSOR_STATUS_*).
 */
data class SensorData(val type: Int, val x: Float, val y: Float, val m: Int)
