package com.zendelix.showcase.framework.extensions

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import java.lang.ref.WeakReference

/** The fragment is added, shown and not on its way out. */
fun Fragment.isFragmentVisible(): Boolean = isAdded && isVisible && !isRemoving && !isDetached

/**
 * Observes with the observer only once: a later call replaces the earlier observation. Values
 * reach it at most every [minIntervalMillis]; one that comes sooner is held back, and only the
 * latest held back is handed on at the end of the interval.
 */
fun <T> LiveData<T>.observeOnce(owner: LifecycleOwner, minIntervalMillis: Long, observer: Observer<in T>) {
    removeObserver(observer)
    observers.remove(observer)?.get()?.let { removeObserver(it) }
    val throttled = object : Observer<T> {
        private val handler = Handler(Looper.getMainLooper())
        private var last = 0L
        private var pending = false

        override fun onChanged(value: T) {
            val wait = last + minIntervalMillis - SystemClock.uptimeMillis()
            if (wait <= 0) {
                last = SystemClock.uptimeMillis()
                observer.onChanged(value)
            } else if (!pending) {
                pending = true
                handler.postDelayed({
                    pending = false
                    if (observers[observer]?.get() !== this) return@postDelayed
                    last = SystemClock.uptimeMillis()
                    // A value held back past the owner's active life is dropped, as LiveData drops it.
                    this@observeOnce.value?.takeIf { owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) }?.let { observer.onChanged(it) }
                }, wait)
            }
        }
    }
    observers[observer] = WeakReference(throttled)
    observe(owner, throttled)
}

private val observers = java.util.WeakHashMap<Observer<*>, WeakReference<Observer<*>>>()

@Suppress("UNCHECKED_CAST")
private fun <T> LiveData<T>.removeObserver(observer: Observer<*>) = removeObserver(observer as Observer<in T>)
