package com.zendelix.showcase.modules

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebView
import com.fasterxml.jackson.databind.ObjectMapper
import com.zendelix.alpenverein.R
import com.zendelix.navigation.R as NavigationR
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider
import com.zendelix.showcase.AnalyticsTracker
import com.zendelix.showcase.community.CommunityWebFragment
import com.zendelix.showcase.community.login.LoginFragment
import com.zendelix.showcase.community.login.LoginSession
import com.zendelix.showcase.community.login.SingleSignOnHelper
import com.zendelix.showcase.framework.AppLog
import com.zendelix.showcase.framework.ModuleFragment

/**
 * WebModule for user registration process.
 */
class SignInModule : CommunityWebFragment(), LoginSession.LoginResultListener {

    /**
     * Each factory puts the start URL under "url" and the title under "module_title" in the
     * arguments. createFragment copies these arguments to every follow-up page.
     */
    companion object {

        /**
         * Simple factory method (uses [createLogin] internally).
         *
         * @param oa the [OAX] instance
         *
         * @return a [SignInModule] instance
         *
         * @see [createLogin]
         */
        @JvmStatic
        fun create(oa: OAX): SignInModule {
            return createLogin(oa)
        }


        /**
         * Advanced factory method to create a module for regular login flow.
         *
         * @param oa          the [OAX] instance
         * @param moduleTitle an optional title for the module (uses "register" otherwise)
         *
         * @return a [SignInModule] instance
         */
        @JvmStatic
        fun createLogin(
            oa: OAX,
            moduleTitle: String? = null
        ): SignInModule {
            val bundle = Bundle()
            // This URL offers single sign-on only when the community__single_sign_on__enabled
            // resource is true, and Google is the only provider passed.
            bundle.putString(
                "url",
                oa.communityX().getRegistrationUrl(
                    false,
                    oa.context.resources.getBoolean(NavigationR.bool.community__single_sign_on__enabled),
                    setOf(SingleSignOnProvider.GOOGLE)
                )
            )
            // A null moduleTitle falls back to the localized "register" string.
            bundle.putString("module_title", moduleTitle ?: oa.context.getString(NavigationR.string.register))

            return SignInModule().apply { arguments = bundle }
        }

        /**
         * Advanced factory method to create a module for single sign on flow.
         *
         * @param oa                    the [OAX] instance
         * @param moduleTitle           an optional title for the module (uses "register" otherwise)
         * @param directSignOnProvider  the [SingleSignOnProvider] to sign in with
         *
         * @return a [SignInModule] instance
         */
        @JvmStatic
        fun createSso(
            oa: OAX,
            moduleTitle: String?,
            directSignOnProvider: SingleSignOnProvider
        ): SignInModule {
            val bundle = Bundle()
            bundle.putString(
                "url",
                oa.communityX().getDirectSingleSignOnUrl(false, directSignOnProvider)
            )
            // Unlike createLogin, moduleTitle has no default here, so callers must pass null
            // explicitly to get the "register" title.
            bundle.putString("module_title", moduleTitle ?: oa.context.getString(NavigationR.string.register))

            return SignInModule().apply { arguments = bundle }
        }

        /**
         * Advanced factory method to create a module for native single sign on flow.
         *
         * @param oa                    the [OAX] instance
         * @param moduleTitle           an optional title for the module (uses "register" otherwise)
         * @param nativeSignOnProvider  the [SingleSignOnProvider] to sign in with
         * @param idToken               the idToken extracted from [SingleSignOnHelper]
         * @param waitForProfileSync    whether the login should wait for the profile sync
         *
         * @return a [SignInModule] instance
         */
        @JvmStatic
        fun createNativeSso(
            oa: OAX,
            moduleTitle: String? = null,
            nativeSignOnProvider: SingleSignOnProvider,
            idToken: String,
            waitForProfileSync: Boolean = false
        ): SignInModule {
            val bundle = Bundle()
            bundle.putString(
                "url",
                oa.communityX().getNativeSingleSignOnUrl(
                    false,
                    nativeSignOnProvider,
                    idToken
                )
            )
            bundle.putString("module_title", moduleTitle ?: oa.context.getString(NavigationR.string.register))
            // handleUrl and showLoginDialog read this flag back and treat a missing key as false.
            bundle.putBoolean("wait_for_profile_sync", waitForProfileSync)

            return SignInModule().apply { arguments = bundle }
        }

        /**
         * Extracts login data (username and password) by executing
         * JS code from the same origin inside a WebView.
         *
         * @param webView The WebView instance.
         * @param callback Callback invoked with username and password, or with nulls if they could not be read.
         */
        fun requestUsername(webView: WebView, callback: (String?, String?) -> Unit) {
            // The password is only requested once a username has arrived. Either value being null
            // yields (null, null), so the callback never gets just one of the two.
            evaluateJs(webView, "oa.i.IRegistrationProcess.getUsername()") { username ->
                if (username == null) {
                    callback(null, null)
                    return@evaluateJs
                }
                evaluateJs(webView, "oa.i.IRegistrationProcess.getPassword()") { password ->
                    if (password == null) {
                        callback(null, null)
                        return@evaluateJs
                    }
                    callback(username, password)
                }
            }
        }

        /**
         * Extracts login data (SingleSignOnProvider and ssoToken) by executing
         * JS code from the same origin inside a WebView.
         *
         * @param webView The WebView instance.
         * @param callback Callback invoked with provider and token, or with nulls if they could not be read.
         */
        fun requestSsoProvider(webView: WebView, callback: (SingleSignOnProvider?, String?) -> Unit) {
            evaluateJs(webView, "oa.i.IRegistrationProcess.getSsoProvider()") { provider ->
                val signOnProvider = SingleSignOnProvider.from(provider) ?: run {
                    callback(null, null)
                    return@evaluateJs
                }
                evaluateJs(webView, "oa.i.IRegistrationProcess.getSsoToken()") { token ->
                    if (token == null) {
                        callback(null, null)
                        return@evaluateJs
                    }
                    callback(signOnProvider, token)
                }
            }
        }

        private fun evaluateJs(webView: WebView, js: String, callback: (String?) -> Unit) {
            // evaluateJavascript hands its result back asynchronously as a JSON-encoded value, so
            // JS strings arrive wrapped in double quotes.
            webView.evaluateJavascript(
                js
            ) { valueJson -> invokeWithResult(callback, valueJson) }
        }

        private fun invokeWithResult(callback: (String?) -> Unit, result: String?) {
            // A JS null or undefined arrives as the text "null". It is matched case-insensitively
            // and, like an empty result, reported as null.
            if (result.isNullOrEmpty() || result.equals("null", true)) {
                callback(null)
                return
            }

            // The result is a JSON value: a string is decoded (its quotes and escapes), any other
            // value is passed as its JSON text.
            val value = ObjectMapper().readTree(result)
            callback(if (value.isTextual) value.asText() else value.toString())
        }
    }

    /* overrides */
    override fun handleUrl(url: String): Boolean {
        // A false return means this module did not handle the URL.
        val uri = Uri.parse(url) ?: return false
        var processed = false
        val appUriScheme = getString(R.string.app_uri_scheme_generic)
        val appUrlScheme = getString(NavigationR.string.app__url_scheme)
        val scheme = uri.scheme

        // The scheme may be null, in which case neither comparison matches and nothing is
        // processed.
        if (appUriScheme.equals(scheme, ignoreCase = true)
            || appUrlScheme.equals(scheme, ignoreCase = true)
        ) {
            val host = getString(R.string.app_uri_host_registered_user)

            if (host.equals(uri.host, ignoreCase = true)) {
                // Credentials are read from the page asynchronously, so processed is already true
                // before the login starts.
                requestUsername(
                    webView
                ) { username: String?, password: String? ->
                    if (username == null || password == null) {
                        AppLog.error(
                            javaClass.name,
                            "Failed to extract LoginData"
                        )
                        // The back stack is cleared even when extraction fails.
                        navigator?.clearBackStack()
                        return@requestUsername
                    }
                    LoginSession(requireContext(), this).login(username, password, false)
                    navigator?.clearBackStack()
                    // The back stack is cleared before the username-based module is pushed, so
                    // that module ends up alone on it.
                    navigator?.open(ModuleFactory.create(username) as ModuleFragment, null)
                }
                processed = true
            } else {
                val singleSignOnUserHost = getString(R.string.app_uri_host_single_sign_on_user)

                if (singleSignOnUserHost.equals(uri.host, ignoreCase = true)) {
                    val cookieManager = CookieManager.getInstance()
                    // Cookie removal is started with no completion callback and is not awaited
                    // before the provider and token are read.
                    cookieManager?.removeAllCookies(null)

                    requestSsoProvider(
                        webView
                    ) { provider, token ->
                        if (provider == null || token == null) {
                            AppLog.error(
                                javaClass.name,
                                "Failed to extract LoginData"
                            )
                            navigator?.clearBackStack()
                            return@requestSsoProvider
                        }

                        // A missing argument bundle or key both mean no wait.
                        val waitForProfileSync: Boolean =
                            arguments?.getBoolean("wait_for_profile_sync", false) ?: false

                        showDialog(
                            LoginFragment.create(
                                singleSignOnData = Pair(
                                    provider,
                                    token
                                ),
                                waitForProfileSync = waitForProfileSync
                            ), null
                        )
                    }
                    processed = true
                } else {
                    // The expected host is the resource format filled with Google's raw value, so
                    // only the Google platform host is recognized.
                    val singleSingOnPlatformHost = String.format(
                        getString(R.string.app_uri_host_single_sign_on_platform),
                        SingleSignOnProvider.GOOGLE.mRawValue
                    )

                    if (singleSingOnPlatformHost.equals(uri.host, ignoreCase = true)) {
                        val result = SingleSignOnHelper.fromFragment(this)
                        // A null result shows nothing, but the URL still counts as processed.
                        if (result != null) {
                            showLoginDialog(result.first, result.second)
                        }
                        processed = true
                    }
                }
            }
        }

        return processed
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // When no activity is attached, the sign-up method is not tracked.
        activity?.application?.let {
            AnalyticsTracker.trackSignUpAndSetSignUpMethod(it)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A native sign-on result arriving through the activity result opens the same dialog as
        // the platform-host path in handleUrl.
        SingleSignOnHelper.fromActivityResult(requireContext(), requestCode, resultCode, data)?.let {
            showLoginDialog(it.first, it.second)
        }
    }

    /**
     * Hides the loading indicator and opens a [SignInModule] for the native single sign on
     * flow using the passed [SingleSignOnProvider] and token.
     *
     * @param provider [SingleSignOnProvider]
     * @param idToken ID token
     */
    private fun showLoginDialog(provider: SingleSignOnProvider, idToken: String) {
        hideLoading()

        val waitForProfileSync: Boolean =
            arguments?.getBoolean("wait_for_profile_sync", false) ?: false

        // The wait_for_profile_sync flag of this module is passed on to the new native SSO module,
        // which is built with a fresh OAX from the current context.
        navigator?.open(
            createNativeSso(
                OAX(requireContext()),
                nativeSignOnProvider = provider,
                idToken = idToken,
                waitForProfileSync = waitForProfileSync
            ), null
        )
    }

    override fun createFragment(url: String?): WebModuleFragment {
        val bundle = Bundle()

        // All current arguments are copied, so module_title and wait_for_profile_sync carry over
        // to the next page.
        arguments?.let {
            bundle.putAll(it)
        }

        // This is written after putAll so that the new URL replaces the copied one.
        bundle.putString("url", url)

        return SignInModule().apply {
            this.arguments = bundle
        }
    }

    /* interface LoginSession.LoginResultListener */
    override fun onLoginSuccess(session: LoginSession?, result: LoginResult?) {
        hideLoading()
        // MyPageModule is pushed only when selecting "community" fails.
        if (navigator?.switchToModule("community", null) != true) {
            navigator?.open(MyPageModule.newInstance(), null)
        }
    }
}
