/*
 * Shows the password reset page in a web module and reacts when that page sends the app its own
 * change-password link. The factories put the reset URL, built from the mailed token, and a title
 * into the fragment arguments. handleUrl reads the new credentials back from the page through
 * SignInModule.requestUsername, prepares a login, requests a community sync and moves to the
 * community module. createFragment copies these arguments, with a new url, for each further page
 * the module opens.
 */
package com.zendelix.showcase.modules

import android.net.Uri
import android.os.Bundle
import com.zendelix.alpenverein.R
import com.zendelix.navigation.R as NavigationR
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.showcase.framework.AppLog

/**
 * WebModule for the password reset process.
 */
class PasswordChangeModule : WebModuleFragment() {

    companion object {

        /**
         * Simple factory method (uses [createForToken] internally).
         *
         * @param oa the [OAX] instance
         * @param token the token received in password reset mail
         *
         * @return a [PasswordChangeModule] instance
         *
         * @see [createForToken]
         */
        @JvmStatic
        fun createResetPassword(oa: OAX, token: String): PasswordChangeModule {

            // No title is passed, so createForToken falls back to the localized change-password
            // string.
            return createForToken(oa, token)
        }

        /**
         * Advanced factory method.
         *
         * @param oa          the [OAX] instance
         * @param token       the token received in password reset mail
         * @param moduleTitle an optional title for the module (uses "change password" otherwise)
         *
         * @return a [PasswordChangeModule] instance
         */
        @JvmStatic
        fun createForToken(
            oa: OAX,
            token: String,
            moduleTitle: String? = null
        ): PasswordChangeModule {
            val bundle = Bundle()
            bundle.putString(
                "url",
                oa.communityX().getResetPasswordUrl(false, token)
            )
            bundle.putString(
                "module_title",
                moduleTitle ?: oa.context.getString(NavigationR.string.community_changePassword)
            )

            // The arguments bundle is all the state the new fragment gets; createFragment copies
            // it again later.
            return PasswordChangeModule().apply { arguments = bundle }
        }
    }

    /* overrides */
    override fun handleUrl(url: String): Boolean {
        val uri = Uri.parse(url) ?: return false
        var processed = false
        val appUriScheme = getString(R.string.app_uri_scheme_generic)
        val appUrlScheme = getString(NavigationR.string.app__url_scheme)
        val scheme = uri.scheme

        // Either app scheme is accepted, compared ignoring case; any other scheme returns false.
        if (appUriScheme.equals(scheme, ignoreCase = true) || appUrlScheme.equals(
                scheme,
                ignoreCase = true
            )
        ) {
            val host = getString(R.string.app_uri_host_changed_password)
            if (host.equals(uri.host, ignoreCase = true)) {
                // The credentials are read asynchronously, so this callback runs after handleUrl
                // has already returned true.
                SignInModule.requestUsername(
                    webView
                ) { username: String?, password: String? ->
                    if (username == null || password == null) {
                        AppLog.error(
                            javaClass.name,
                            "Failed to extract LoginData"
                        )
                        // When extraction fails, the back stack is still cleared, but no login is
                        // prepared.
                        navigator?.clearBackStack()
                        return@requestUsername
                    }
                    oa.communityX().user().prepareLogin(username, password)
                    RepositoryManager.instance(context).requestCommunitySync()
                    navigator?.clearBackStack()
                    // A null navigator makes this condition true, but the following call then does
                    // nothing.
                    if (navigator?.hasModule("community") != true) {
                        navigator?.switchToModule("community", null)
                    }
                }
                processed = true
            }
        }
        return processed
    }

    /**
     * Keeps every argument of this module, such as the title, and replaces only the url, so later
     * pages also handle the change-password link.
     */
    override fun createFragment(url: String?): WebModuleFragment {
        val bundle = Bundle()

        arguments?.let {
            bundle.putAll(it)
        }

        bundle.putString("url", url)

        return PasswordChangeModule().apply {
            this.arguments = bundle
        }
    }
}
