/*
 * Maps each user property to the key string sent to analytics.
 */
package com.zendelix.showcase

enum class UserProperty(private val userProperty: String) {

    FontScaleFactor("font_scale_factor"),

    ;

    fun getUserProperty() = userProperty

}
