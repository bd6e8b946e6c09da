package com.zendelix.showcase.ooieditor

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.zendelix.sdk.OAX

/**
 * A LiveData made from other sources that keeps them running without a lifecycle owner, from
 * [start] until [release], as view models need it.
 */
class TourLiveData<T>(application: Application) : OaxMediatorLiveData<T>(application) {

    private val keepActive = Observer<T> { }

    fun start() {
        observeForever(keepActive)
    }

    /**
     * Stops the sources and cancels the open requests.
     */
    fun release() {
        removeObserver(keepActive)
        oax().cancel()
    }

    fun oa(): OAX = oax()

    fun stop() = release()

    /** Computes from the sources now, before any observer comes (as [start]). */
    fun refresh() = start()

    /**
     * Takes each value of the source to the block, from [start] on.
     */
    fun <S> attach(source: LiveData<S>, block: (S?) -> Unit) = addSource(source) { block(it) }

    fun <S> detach(source: LiveData<S>) = removeSource(source)
}
