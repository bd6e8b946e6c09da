package com.zendelix.showcase.framework

import android.text.Editable
import android.text.TextWatcher

/**
 * A text watcher told only once each change is done, with the whole text.
 */
abstract class SimpleTextWatcher : TextWatcher {

    abstract fun onAfterTextChanged(editable: Editable)

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable) = onAfterTextChanged(s)
}
