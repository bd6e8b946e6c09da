package com.zendelix.showcase.framework.icons

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import com.zendelix.alpenverein.R

object TextActions {

    /** Puts the text on the clipboard and tells the user so. */
    @JvmStatic
    fun copyToClipboard(text: String, context: Context) {
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(null, text))
        Toast.makeText(context, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show()
    }
}
