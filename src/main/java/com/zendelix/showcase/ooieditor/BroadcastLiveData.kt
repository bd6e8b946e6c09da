package com.zendelix.showcase.ooieditor

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zendelix.sdk.OAX

/**
 * Data that loads once started and again on each broadcast that the filters match, until it is
 * released; its requests run on an SDK client of its own.
 */
abstract class BroadcastLiveData<T>(
    val application: Application,
    private val intentFilters: Array<IntentFilter>? = null
) : MutableLiveData<T>() {

    private val sdk by lazy { OAX(application) }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = onBroadcast(intent)
    }

    fun sdk(): OAX = sdk

    protected val oax: OAX get() = sdk

    protected val oa: OAX get() = sdk

    /** Loads the data; data that comes otherwise (as it becomes active) loads nothing here. */
    open fun load() {}

    /**
     * A broadcast that the filters match; loads again unless overridden.
     */
    open fun onBroadcast(intent: Intent) = load()

    /**
     * Loads past any cache; loads as usual unless overridden.
     */
    open fun forceRefresh() = load()

    fun start() {
        intentFilters?.forEach { LocalBroadcastManager.getInstance(application).registerReceiver(receiver, it) }
        load()
    }

    /**
     * Stops listening and cancels the requests still running.
     */
    fun release() {
        LocalBroadcastManager.getInstance(application).unregisterReceiver(receiver)
        sdk.cancel()
    }

    fun stop() = release()
}
