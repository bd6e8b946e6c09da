package com.zendelix.showcase.settings

import android.content.Context
import com.zendelix.alpenverein.R

/**
 * Features this build gives every user, not only pro members.
 */
object FeatureToggles {

    /** Own lists can be created by every user. */
    @JvmStatic
    fun isEnabled(context: Context): Boolean = context.resources.getBoolean(R.bool.lists_for_all__enabled)
}
