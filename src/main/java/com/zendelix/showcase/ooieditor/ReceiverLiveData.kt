package com.zendelix.showcase.ooieditor

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * An item that loads when first observed and again on each broadcast that the filters match while
 * it is observed. It tells the item as stored (what it loaded or set) from local edits published
 * on top of it.
 */
abstract class ReceiverLiveData<T>(application: Application, private val intentFilters: Array<IntentFilter>?) : MutableLiveData<T>() {

    val app: Application = application

    private var storedItem: T? = null
    private var loaded = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = load()
    }

    /**
     * The item is stored in its repository.
     */
    val isRemote: Boolean
        get() = storedItem != null

    fun getStoredItem(): T = storedItem!!

    fun hasLocalCopy(): Boolean = value != null

    /** Counts the values set, so that a value posted before a newer one was set is dropped. */
    private var version = 0
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Local edits are shown on top of the stored item. */
    private var edited = false

    /** A save just ended: the next value set is what it stored. */
    private var saveEnded = false

    /**
     * Shows a local edit; the stored item stays as it is.
     */
    fun publish(item: T?) {
        version++
        edited = true
        super.setValue(item)
    }

    /**
     * Sets the stored item. A reload (after a broadcast) while local edits are shown keeps the
     * edits: they are newer and are saved later; what a save stored replaces them.
     */
    override fun setValue(value: T?) {
        if (edited && !saveEnded && loaded) return
        saveEnded = false
        edited = false
        version++
        storedItem = value
        super.setValue(value)
    }

    /**
     * Sets the value on the main thread, unless a newer value was set or published meanwhile.
     */
    override fun postValue(value: T?) {
        val posted = version
        mainHandler.post { if (version == posted) setValue(value) }
    }

    /**
     * Shows a local edit, as [publish].
     */
    fun update(item: T?) = publish(item)

    private val keepActive = androidx.lifecycle.Observer<T> { }

    /**
     * Keeps the item loaded and listening without a lifecycle owner, until [stop].
     */
    fun start() = observeForever(keepActive)

    fun stop() = removeObserver(keepActive)

    /**
     * Called when what was waiting for a save is done.
     */
    open fun clearPending() {
        saveEnded = true
    }

    abstract fun load()

    /**
     * Stops listening for changes once nobody observes any more; shared instances go on for
     * those who still do.
     */
    fun dispose() {
        if (!hasActiveObservers()) LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver)
    }

    override fun onActive() {
        intentFilters?.forEach { LocalBroadcastManager.getInstance(app).registerReceiver(receiver, it) }
        if (!loaded) {
            loaded = true
            load()
        }
    }

    override fun onInactive() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver)
    }
}
