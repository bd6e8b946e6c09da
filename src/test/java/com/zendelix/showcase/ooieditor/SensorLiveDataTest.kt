package com.zendelix.showcase.ooieditor

import android.hardware.Sensor
import android.hardware.SensorManager
import com.zendelix.sdk.PlatformServerTest
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.data.overlays.SensorData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import kotlin.math.cos
import kotlin.math.sin

class SensorLiveDataTest : PlatformServerTest() {

    @Test
    fun theOrientationIsDeliveredOnlyWhileObserved() {
        val sensors = shadowOf(context.getSystemService(SensorManager::class.java))
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val feed = SensorLiveData[context]

        // Not observed: the sensor is not listened to.
        sensors.sendSensorEventToListeners(turnedBy(90.0))
        assertTrue(sensors.listeners.isEmpty())
        assertNull(feed.value)

        // Observed by the screen: a device turned 90° about its vertical axis.
        feed.observe(screen.get()) {}
        sensors.sendSensorEventToListeners(turnedBy(90.0))
        val data: SensorData = feed.value!!
        assertEquals(Sensor.TYPE_ROTATION_VECTOR, data.type)
        assertEquals(-90f, data.x, 0.01f)
        assertEquals(0f, data.y, 0.01f)
        assertEquals(SensorManager.SENSOR_STATUS_ACCURACY_HIGH, data.m)

        // The screen goes to the background: no more readings.
        screen.pause().stop()
        assertTrue(sensors.listeners.isEmpty())
        sensors.sendSensorEventToListeners(turnedBy(45.0))
        assertEquals(data, feed.value)
    }

    /** A rotation vector reading of a device lying flat, turned by the angle about the vertical axis. */
    private fun turnedBy(degrees: Double) = SensorEventBuilder.newBuilder()
        .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
        .setValues(floatArrayOf(0f, 0f, sin(Math.toRadians(degrees) / 2).toFloat(), cos(Math.toRadians(degrees) / 2).toFloat()))
        .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
        .setTimestamp(System.nanoTime())
        .build()
}
