package com.zendelix.showcase.framework

import android.text.Editable
import android.text.TextWatcher

/**
 * A text watcher for editor fields.
 */
abstract class TextChangeListener : TextWatcher {

    /** Told right after each change, with the whole text. */
    open fun onAfterTextChanged(editable: Editable) = Unit

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable) = onAfterTextChanged(s)
}
