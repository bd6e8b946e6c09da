/*
 * Lets an embedded web page drive account merging, login, single sign on and account switching by
 * navigating to app-scheme URLs that the fragment intercepts. handleUrl matches the scheme, host
 * and path of each navigation and sends it to one private handler. Each handler records an
 * analytics event, then reads data back from the web view, opens a login or logout dialog, or
 * changes the navigator. The results of the login and logout dialogs come back through the
 * listener callbacks, which reload the account or load a fresh merge page. The merge token in the
 * arguments is passed on to every login dialog and to each child fragment.
 */
package com.zendelix.showcase.modules

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import com.zendelix.alpenverein.R
import com.zendelix.navigation.R as NavigationR
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.sdk.objects.community.authentication.LogoutResult
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider
import com.zendelix.showcase.AnalyticsTracker
import com.zendelix.showcase.community.login.LoginDialog
import com.zendelix.showcase.community.login.LoginFragment
import com.zendelix.showcase.community.authentication.LogoutFragment
import com.zendelix.showcase.community.login.SingleSignOnHelper
import com.zendelix.showcase.framework.AppLog
import com.zendelix.showcase.framework.icons.FragmentUtils

/**
 * Web module that adds account merge, login and single sign on handling to [WebModuleFragment].
 *
 * Arguments:
 *  - "viewranger_merge_token" (String)
 *  - "url" (String)
 *  - "module_title" (String)
 */
class AccountWebFragment : WebModuleFragment(), LoginDialog.Listener, LogoutFragment.LogoutListener {

    companion object {

        @JvmStatic
        fun newInstance(mergeToken: String?, title: String?, url: String?): AccountWebFragment {
            // Null values are stored as given, so callers read each key back as a nullable String.
            val args = Bundle()
            args.putString("viewranger_merge_token", mergeToken)
            args.putString("url", url)
            args.putString("module_title", title)
            return AccountWebFragment().apply {
                arguments = args
            }
        }
    }

    /**
     * Overrides [WebModuleFragment.handleUrl] to add additional URL schemes.
     *
     * - Opens the login dialog for "/login/zendelix".
     * - Opens the MyPage module when the merge was successful.
     * - Clears the back stack when "merge later" was selected or no login data could be read.
     * - Reads login data from the web view on account activation and single sign on.
     * - Opens the logout dialog when the account should be switched.
     *
     * @return true when the URL was handled, false otherwise.
     */
    override fun handleUrl(url: String): Boolean {
        val uri = Uri.parse(url)

        // The app-specific and generic schemes are both accepted, and both are compared without
        // regard to case.
        val urlScheme = getString(NavigationR.string.app__url_scheme)

        val genericScheme = getString(R.string.app_uri_scheme_generic)

        val viewrangerHost = getString(R.string.app_uri_host_viewranger)
        val singleSignOnHost = getString(R.string.app_uri_host_single_sign_on_platform)
        // The Google host is built by formatting the single sign on host resource with the
        // provider's raw value.
        val googleHost = String.format(singleSignOnHost, SingleSignOnProvider.GOOGLE.mRawValue)

        // Calling equals on the resource string makes a null scheme simply fail to match.
        if (urlScheme.equals(uri.scheme, true) || genericScheme.equals(uri.scheme, true)) {
            // Any other host falls through to false, so WebModuleFragment handles it as a normal
            // navigation.
            if (!viewrangerHost.equals(uri.host, true) && !googleHost.equals(uri.host, true)) {
                return false
            }

            when {
                "/merge/later".equals(uri.path, true) -> {

                    onMergeLater()
                    return true
                }

                "/login/zendelix".equals(uri.path, true) -> {

                    onLogin(uri.getQueryParameter("email"))
                    return true
                }

                "/activate".equals(uri.path, true) -> {

                    onActivateAccount()
                    return true
                }

                "/merge/success".equals(uri.path, true) -> {

                    onMergeSuccess()
                    return true
                }

                "/singleSignOnUser".equals(uri.path, true) -> {

                    onSingleSignOnUser()
                    return true
                }

                // This branch is tested after the path branches. On the Google host, a path that
                // matches one of the branches above still goes to that branch, and any other path
                // starts the single sign on login. As a result, "/switchAccount" is only reached
                // on the other accepted host.
                googleHost.equals(uri.host, true) -> {

                    onSingleSignOnLogin()
                    return true
                }

                "/switchAccount".equals(uri.path, true) -> {

                    onLogout()
                    return true
                }
            }
        }

        // A matched scheme and host with an unknown path also ends here and returns false.
        return false
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Any existing bridge registered under this name is removed before the new one is added,
        // so the page sees a single bridge bound to the current handler.
        webView.removeJavascriptInterface("ViewrangerPage")
        webView.addJavascriptInterface(JsBridge(handler), "ViewrangerPage")

        // With LOAD_NO_CACHE the account pages are fetched again on every load instead of being
        // served from the cache.
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A null result means this activity result carried no usable single sign on data, so no
        // dialog is shown.
        val loginData = SingleSignOnHelper.fromActivityResult(requireContext(), requestCode, resultCode, data)
        if (loginData != null) {
            showSingleSignOnDialog(loginData)
        }
    }

    private fun showSingleSignOnDialog(data: Pair<SingleSignOnProvider, String>) {
        showDialog(LoginFragment.create(singleSignOnData = data, mergeToken = arguments?.getString("viewranger_merge_token")), null)
    }

    private fun showLoginDialog(email: String? = null) {
        if (email != null) {
            // The email from the link's query is handed to the login preparation before the dialog
            // opens; without an email this step is skipped.
            oa.communityX().user().prepareLogin(email)
        }

        val mergeToken = arguments?.getString("viewranger_merge_token")
        showDialog(LoginFragment.create(mergeToken = mergeToken), null)
    }

    override fun createFragment(url: String?): WebModuleFragment {
        val args = Bundle()
        // All existing arguments are copied, including the merge token and title, so a page opened
        // from this one keeps the same merge context; only "url" is replaced.
        arguments?.let { args.putAll(it) }

        args.putString("url", url)
        return AccountWebFragment().apply { arguments = args }
    }

    private fun onMergeLater() {
        AnalyticsTracker.trackViewRangerEvent("merge_later")
        navigator?.clearBackStack()
    }

    private fun onLogin(email: String?) {
        AnalyticsTracker.trackViewRangerEvent("login_clicked")
        showLoginDialog(email)
    }

    private fun onActivateAccount() {
        AnalyticsTracker.trackViewRangerEvent("activate_success")

        SignInModule.requestUsername(webView) { username, password ->
            if (!FragmentUtils.isAttached(this)) return@requestUsername

            // Missing credentials abort the flow and clear the back stack rather than leaving the
            // user on the activation page.
            if (username == null || password == null) {
                AppLog.error(AccountWebFragment::class.java.name, "Failed to extract LoginData")
                navigator?.clearBackStack()
                return@requestUsername
            }

            val dialog = LoginDialog.create(username, password, false)
            childFragmentManager.beginTransaction().add(dialog, null).commit()
        }
    }

    private fun onMergeSuccess() {
        AnalyticsTracker.trackViewRangerEvent("merge_success")
        // A community sync is requested before the account reload, so the merged data is also
        // refreshed in the repository.
        RepositoryManager.instance(context).requestCommunitySync()

        reloadAccount()
        // MyPage is opened only when the navigator does not already have the community module. A
        // null navigator makes the check pass, but the open call then does nothing.
        if (navigator?.hasModule("community") != true) {
            navigator?.open(MyPageModule.newInstance(), null)
        }
    }

    private fun onSingleSignOnUser() {
        AnalyticsTracker.trackViewRangerEvent("sso_login_clicked")
        // All cookies are removed with no completion callback before the provider and token are
        // requested from the page.
        CookieManager.getInstance()?.removeAllCookies(null)

        SignInModule.requestSsoProvider(webView) { provider, token ->
            if (provider == null || token == null) {
                AppLog.error(AccountWebFragment::class.java.name, "Failed to extract LoginData")
                navigator?.clearBackStack()
                return@requestSsoProvider
            }

            showSingleSignOnDialog(Pair(provider, token))
        }
    }

    private fun onSingleSignOnLogin() {
        AnalyticsTracker.trackViewRangerEvent("sso_login_clicked")
        // When the helper returns null, no dialog is shown here.
        SingleSignOnHelper.fromFragment(this)?.also {
            showSingleSignOnDialog(it)
        }
    }

    private fun onLogout() {
        AnalyticsTracker.trackViewRangerEvent("switchAccount")
        val logoutDialog = LogoutFragment.newInstance()
        childFragmentManager.beginTransaction().add(logoutDialog, null).commit()
    }

    /**
     * The same follow-up runs whatever the result is and even when the dialog is null.
     */
    override fun onLoginResult(dialog: LoginDialog?, result: LoginResult?) {
        reloadAccount()
        if (navigator?.hasModule("community") != true) {
            navigator?.open(MyPageModule.newInstance(), null)
        }
    }

    override fun onLogoutFinished(fragment: LogoutFragment, result: LogoutResult?) {
        // commitNow removes the logout dialog at once, before the new merge URL is requested.
        childFragmentManager.beginTransaction().remove(fragment).commitNow()

        // The new merge URL uses the stored merge token and the single sign on flag from
        // resources, and offers Google as the only provider. Once it arrives, cookies are cleared,
        // the URL is loaded and the login dialog is shown.
        oa.communityX()
            .getViewrangerMergeUrl(false, arguments?.getString("viewranger_merge_token"), resources.getBoolean(NavigationR.bool.community__single_sign_on__enabled), setOf(SingleSignOnProvider.GOOGLE))
            .async {
                CookieManager.getInstance()?.removeAllCookies(null)
                loadUrl(it)
                showLoginDialog()
            }
    }

    /**
     * Methods marked with JavascriptInterface run on a WebView background thread, so every call is
     * posted to the given handler.
     */
    private class JsBridge(private val handler: Handler) {

        companion object

        // Called from the page's JavaScript as "ViewrangerPage"
        @JavascriptInterface
        fun notifyAccountClick(merge: Boolean) {
            // A merge click is tracked as "merge_clicked"; any other account click is tracked as
            // "activate_clicked".
            handler.post { AnalyticsTracker.trackViewRangerEvent(if (merge) "merge_clicked" else "activate_clicked") }
        }
    }
}
