package com.zendelix.showcase.framework

import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher

/**
 * A text watcher that reports the text once typing has paused for [delayMillis]; [commit]
 * reports a waiting change at once, [cancelPending] drops it. [onAfterTextChanged] is told right
 * after each change.
 */
abstract class TextChangeListener(private val delayMillis: Long = 500L) : TextWatcher {

    private val handler = Handler(Looper.getMainLooper())
    private var pending: Editable? = null
    private val fire = Runnable { commit() }

    /** The text after typing paused. */
    open fun onDelayedTextChanged(text: Editable) = onTextChanged(text)

    open fun onTextChanged(editable: Editable) {}

    /** Told right after each change, with the whole text. */
    open fun onAfterTextChanged(editable: Editable) {}

    fun commit() {
        val text = pending ?: return
        cancelPending()
        onDelayedTextChanged(text)
    }

    fun cancelPending() {
        handler.removeCallbacks(fire)
        pending = null
    }

    override fun afterTextChanged(s: Editable) {
        onAfterTextChanged(s)
        handler.removeCallbacks(fire)
        pending = s
        handler.postDelayed(fire, delayMillis)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
