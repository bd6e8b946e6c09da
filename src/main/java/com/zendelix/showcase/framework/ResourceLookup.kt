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

    /** Hands the customer's own wording for the key to the block, where the app has one. */
    @JvmStatic
    fun withWording(context: Context, key: String, block: (String) -> Unit) {
        val id = getResourceId(context, key, "string")
        if (id != 0) block(context.getString(id))
    }
}
