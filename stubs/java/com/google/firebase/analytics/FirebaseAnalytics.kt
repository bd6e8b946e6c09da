// Stand-in for Firebase Analytics, which no registry here serves: it sends nothing anywhere and
// records each event with its parameters, the user properties and the current screen, while
// collection is enabled.
package com.google.firebase.analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor() {

    /** An event as logged: its name and a copy of its parameters (null: none). */
    class LoggedEvent(val name: String, val params: Bundle?)

    /** The events logged while collection was enabled, oldest first. */
    val events: MutableList<LoggedEvent> = mutableListOf()

    /** The user properties set, by name. */
    val userProperties: MutableMap<String, String?> = mutableMapOf()

    /** The screen name and screen class last set, null before any. */
    var currentScreen: Pair<String?, String?>? = null
        private set

    var isCollectionEnabled = true
        private set

    fun logEvent(name: String, params: Bundle?) {
        if (isCollectionEnabled) events.add(LoggedEvent(name, params?.let { Bundle(it) }))
    }

    fun setUserProperty(name: String, value: String?) {
        userProperties[name] = value
    }

    fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        isCollectionEnabled = enabled
    }

    fun setCurrentScreen(activity: Activity, screenName: String?, screenClassOverride: String?) {
        if (isCollectionEnabled) currentScreen = screenName to screenClassOverride
    }

    object Event {
        const val APP_OPEN = "app_open"
        const val BEGIN_CHECKOUT = "begin_checkout"
        const val LOGIN = "login"
        const val SEARCH = "search"
        const val SELECT_CONTENT = "select_content"
        const val SIGN_UP = "sign_up"
        const val VIEW_ITEM = "view_item"
        const val VIEW_SEARCH_RESULTS = "view_search_results"
    }

    object Param {
        const val CONTENT = "content"
        const val CONTENT_TYPE = "content_type"
        const val CURRENCY = "currency"
        const val ITEM_CATEGORY = "item_category"
        const val ITEM_ID = "item_id"
        const val ITEM_NAME = "item_name"
        const val METHOD = "method"
        const val PRICE = "price"
        const val SEARCH_TERM = "search_term"
        const val VALUE = "value"
    }

    companion object {
        private var instance: FirebaseAnalytics? = null

        /** The app's one instance. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): FirebaseAnalytics = instance ?: FirebaseAnalytics().also { instance = it }
    }
}
