package com.zendelix.showcase.framework.icons

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

object LiveDataUtils {

    /**
     * Observes for as long as the LiveData lives.
     */
    @JvmStatic
    fun <T> observe(liveData: LiveData<T>, observer: (T) -> Unit) {
        liveData.observeForever { observer(it) }
    }

    /**
     * Hands every value to the callback for as long as the LiveData lives.
     */
    @JvmStatic
    fun <T> observeForever(liveData: LiveData<T>, callback: (T) -> Unit): Observer<T> =
        Observer<T> { callback(it) }.also { liveData.observeForever(it) }

    /**
     * Hands the observer every value, null ones too, for as long as the LiveData lives.
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> observe(liveData: LiveData<out T?>, observer: Observer<T>) {
        (liveData as LiveData<T?>).observeForever(observer as Observer<T?>)
    }

    /**
     * Hands the next value to the callback, then stops observing.
     */
    @JvmStatic
    fun <T> observeOnce(liveData: LiveData<T>, callback: (T) -> Unit) {
        liveData.observeForever(object : Observer<T> {
            override fun onChanged(value: T) {
                liveData.removeObserver(this)
                callback(value)
            }
        })
    }

    /**
     * Hands the next value to the callback while the owner is active, then stops observing.
     */
    @JvmStatic
    fun <T> observeOnce(liveData: LiveData<T>, owner: LifecycleOwner, callback: (T) -> Unit) {
        liveData.observe(owner, object : Observer<T> {
            override fun onChanged(value: T) {
                liveData.removeObserver(this)
                callback(value)
            }
        })
    }
}
