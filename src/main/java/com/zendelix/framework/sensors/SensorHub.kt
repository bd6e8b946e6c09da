package com.zendelix.framework.sensors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper

/**
 * The device's orientation for any number of listeners, from the rotation vector sensor (or the
 * geomagnetic one where there is none): the sensor is listened to only while a listener is
 * registered, and readings are handed out on the main thread.
 */
class SensorHub private constructor(context: Context) : SensorEventListener {

    interface Listener {
        /**
         * A reading of the sensor of [type]: azimuth [x] and pitch [y] in degrees, accuracy [m].
         */
        fun onSensorChanged(type: Int, x: Float, y: Float, m: Int)
    }

    private val sensorManager = context.applicationContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val listeners = mutableListOf<Listener>()
    private val rotation = FloatArray(9)
    private val orientation = FloatArray(3)

    fun register(listener: Listener) {
        if (listener in listeners) return
        listeners.add(listener)
        if (listeners.size == 1) {
            val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
                ?: sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR)
                ?: return
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI, Handler(Looper.getMainLooper()))
        }
    }

    fun unregister(listener: Listener) {
        if (listeners.remove(listener) && listeners.isEmpty()) {
            sensorManager.unregisterListener(this)
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        SensorManager.getRotationMatrixFromVector(rotation, event.values)
        SensorManager.getOrientation(rotation, orientation)
        val azimuth = Math.toDegrees(orientation[0].toDouble()).toFloat()
        val pitch = Math.toDegrees(orientation[1].toDouble()).toFloat()
        listeners.toList().forEach { it.onSensorChanged(event.sensor.type, azimuth, pitch, event.accuracy) }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit

    companion object {
        @JvmStatic
        fun create(context: Context): SensorHub = SensorHub(context)
    }
}
