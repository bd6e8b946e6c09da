package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.zendelix.alpenverein.R

/**
 * Shows that content is loading, or that loading failed with a button to reload, optionally with a message; nothing when idle without a message.
 */
class LoadingStateView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    enum class State { BUSY, BUSY_MESSAGE, ERRONEOUS, ERRONEOUS_MESSAGE, IDLE, IDLE_MESSAGE }

    private val progress = ProgressBar(context)
    private val message = TextView(context).apply { setText(R.string.loading_failed) }
    private val reload = Button(context).apply { setText(R.string.reload) }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        addView(progress)
        addView(message)
        addView(reload)
        setState(State.IDLE)
    }

    fun setState(state: State) {
        val busy = state == State.BUSY || state == State.BUSY_MESSAGE
        val erroneous = state == State.ERRONEOUS || state == State.ERRONEOUS_MESSAGE
        val withMessage = state == State.BUSY_MESSAGE || state == State.ERRONEOUS_MESSAGE || state == State.IDLE_MESSAGE
        progress.visibility = if (busy) View.VISIBLE else View.GONE
        message.visibility = if (erroneous || withMessage) View.VISIBLE else View.GONE
        reload.visibility = if (erroneous) View.VISIBLE else View.GONE
        visibility = if (busy || erroneous || withMessage) View.VISIBLE else View.GONE
    }

    fun setMessage(text: String?) {
        message.text = text
    }

    fun setOnReloadClickListener(listener: () -> Unit) {
        reload.setOnClickListener { listener() }
    }
}
