package com.zendelix.showcase

import android.app.Application
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Keeps what is known of the user as Firebase user properties: the sign-up method, the user
 * attributes and the custom dimensions. Before [initialize], each setter does nothing.
 */
object FirebaseAnalyticsHelper {

    private var analytics: FirebaseAnalytics? = null

    @JvmStatic
    fun initialize(application: Application) {
        analytics = FirebaseAnalytics.getInstance(application)
    }

    @JvmStatic
    fun setAnalyticsEnabled(enabled: Boolean) {
        analytics?.setAnalyticsCollectionEnabled(enabled)
    }

    @JvmStatic
    fun setSignUpMethod(signUpMethod: String) {
        analytics?.setUserProperty("sign_up_method", signUpMethod)
    }

    /** A null or blank key is no property and is skipped. */
    @JvmStatic
    fun setUserAttribute(key: String?, value: String?) {
        if (!key.isNullOrBlank()) analytics?.setUserProperty(key, value)
    }

    @JvmStatic
    fun setCustomDimension(key: String?, value: String?) {
        if (!key.isNullOrBlank()) analytics?.setUserProperty(key, value)
    }
}
