package com.zendelix.showcase.ooieditor

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.zendelix.showcase.framework.AppLog
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A lifecycle-aware observable that sends only new updates after subscription.
 *
 *
 * This avoids a common problem with events: on configuration change (like rotation) an update
 * can be emitted if the observer is active. This LiveData only calls the observable if there's an
 * explicit call to setValue().
 *
 *
 * Note that only one observer is going to be notified of changes.
 */
class SingleLiveEvent<T> : MutableLiveData<T>() {

    /**
     * Set by every setValue and consumed by the first delivery.
     */
    private val pending = AtomicBoolean(false)

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        // Only a warning; the observer is still registered.
        if (hasActiveObservers()) {
            AppLog.warn(
                "SingleLiveEvent",
                "Multiple observers registered but only one will be notified of changes."
            )
        }

        // Observe the internal MutableLiveData
        super.observe(owner, Observer<T> { t ->
            if (pending.compareAndSet(true, false)) {
                // compareAndSet lets one delivery through per setValue, so a re-subscription after
                // rotation gets nothing.
                observer.onChanged(t)
            }
        })
    }

    /**
     * postValue also ends here on the main thread, so both paths arm the flag.
     */
    override fun setValue(value: T?) {
        pending.set(true)
        super.setValue(value)
    }
}
