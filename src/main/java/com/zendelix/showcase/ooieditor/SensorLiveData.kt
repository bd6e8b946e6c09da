/*
 * Publishes SensorHub readings as live data, listening only while it has active observers. Because
 * the constructor is private, an instance can only be obtained through the companion
 * SingletonHolder.
 */
package com.zendelix.showcase.ooieditor

import android.content.Context
import androidx.lifecycle.LiveData
import com.zendelix.framework.SingletonHolder
import com.zendelix.framework.sensors.SensorHub
import com.zendelix.showcase.data.overlays.SensorData

class SensorLiveData private constructor(context: Context) : LiveData<SensorData>(),
    SensorHub.Listener {

    private val sensors = SensorHub.create(context)

    override fun onActive() {
        super.onActive()
        // Registering here and unregistering in onInactive ties the hub listener to the lifetime
        // of the observers.
        sensors.register(this)
    }

    override fun onInactive() {
        super.onInactive()
        sensors.unregister(this)
    }

    override fun onSensorChanged(type: Int, x: Float, y: Float, m: Int) {
        // Each event replaces the value with a new SensorData; setting value directly needs the
        // main thread.
        value = SensorData(type, x, y, m)
    }

    companion object : SingletonHolder<SensorLiveData, Context>(::SensorLiveData)
}
