package com.zendelix.showcase.framework

import android.content.Context

object ResourceLookup {

    /**
     * The id of the app's resource with the name and type ("bool", "string", "array"…); 0 when
     * there is none.
     */
    @JvmStatic
    fun getResourceId(context: Context, name: String, type: String): Int =
        context.resources.getIdentifier(name, type, context.packageName)
}
