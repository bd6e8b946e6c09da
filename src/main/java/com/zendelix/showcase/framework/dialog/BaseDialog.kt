package com.zendelix.showcase.framework.dialog

import android.content.res.Configuration
import android.view.ViewGroup

/**
 * A dialog no taller than its arguments allow: "max_height_portrait" and "max_height_landscape"
 * in pixels, by the screen's orientation; without them it takes the height it needs.
 */
open class BaseDialog : BaseDialogFragment() {

    override fun onStart() {
        super.onStart()
        val key = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "max_height_landscape" else "max_height_portrait"
        val maxHeight = arguments?.getInt(key, 0) ?: 0
        val window = dialog?.window ?: return
        // A dialog capped before keeps its height, as its content's height is then the cap.
        if (maxHeight <= 0 || window.attributes.height != maxHeight) window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val content = view ?: return
        content.post {
            val height = content.height
            if (maxHeight > 0 && height > maxHeight) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, maxHeight)
            }
        }
    }
}
