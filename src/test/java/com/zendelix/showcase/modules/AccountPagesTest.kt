/*
 * Runs the account web pages under Robolectric against the server from PlatformServerTest. The
 * first test enters through a password-reset deep link. The second goes from my page's password
 * button, through the change, back to my page, and then to the banner's account page and its app
 * links. Each step first waits until top() holds the expected fragment, then reads the URL that
 * fragment's WebView loaded or hands it a link.
 */
package com.zendelix.showcase.modules

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import com.zendelix.alpenverein.R
import com.zendelix.sdk.PlatformServerTest
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.community.incentives.IncentivesView
import com.zendelix.showcase.community.login.LoginFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/** The test does the WebView's part: the URL it loads, the page's form and links, its script's answers. */
class AccountPagesTest : PlatformServerTest() {

    /**
     * Throws if the main container holds no fragment; the activity has been set up before any
     * call.
     */
    private fun MainActivity.top() = supportFragmentManager.findFragmentById(R.id.main_fragment_container)!!

    /**
     * Passes the URL to the WebView client as a tapped link would be; true means the app handled
     * the link instead of loading it, which every app link here must return.
     */
    private fun WebModuleFragment.link(url: String) = shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url)

    /**
     * The URL last loaded into the WebView as recorded by the Robolectric shadow, null before any
     * load.
     */
    private fun WebModuleFragment.loaded() = shadowOf(webView).lastLoadedUrl

    /**
     * Sends the form body as the page's form would and returns the response body as text, in which
     * the caller looks for the next app link.
     */
    private fun post(url: String, form: String): String = (URL(url).openConnection() as HttpURLConnection).run {
        // doOutput has to be set before the output stream is opened, and the body is written and
        // closed before inputStream is read, which completes the request.
        requestMethod = "POST"; doOutput = true; outputStream.use { it.write(form.toByteArray()) }
        inputStream.use { String(it.readBytes()) }
    }

    /**
     * Depth-first search for the first IncentivesView at or below v; null for a null v or when
     * none is found, and a matching child stops the scan of later siblings.
     */
    private fun banner(v: View?): IncentivesView? = v as? IncentivesView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { banner(g.getChildAt(it)) } }

    @Test
    fun theResetMailsLinkOpensThePasswordPageWithItsToken() {
        // The token comes from the server for user u1, so the page will accept it in the post
        // below.
        val token = server.passwordResetToken("u1")
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("zendelix://reset_password?token=$token"))
        // The manifest declares the link as the app's.
        assertEquals(MainActivity::class.java.name, context.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        val activity = Robolectric.buildActivity(MainActivity::class.java, link).setup().get()
        awaitMain { activity.top() is PasswordChangeModule }
        val page = activity.top() as PasswordChangeModule
        // The token from the link must be passed on in the page's query.
        assertTrue(page.loaded().startsWith("${server.url}web/alpenverein/community/password?") && "token=$token" in page.loaded())
        // The response of a valid post must lead to the changed_password app link.
        assertTrue(post(page.loaded(), "token=$token&password=new-pw").contains("zendelix://changed_password"))
        // Logging in with the new password shows that the server stored it.
        assertTrue(logIn("anna", "new-pw").isSuccess)
    }

    @Test
    fun myPagesPasswordPageSetsANewPasswordAndItsBannersAccountPageActsOnItsAppLinks() {
        logInWithProfile("anna", "anna-pw", "u1")
        val activity = Robolectric.buildActivity(MainActivity::class.java, IntentFactory.showMenuItem(context, "community")).setup().get()
        awaitMain { activity.top() is MyPageModule }
        activity.top().requireView().findViewById<View>(R.id.my_page_change_password).performClick()
        awaitMain { activity.top() is PasswordChangeModule }
        val page = activity.top() as PasswordChangeModule
        assertTrue(page.loaded().startsWith("${server.url}web/alpenverein/community/password?"))
        // substringAfter keeps everything after the first token=, so the token has to be the last
        // query parameter of the loaded URL.
        assertTrue(post(page.loaded(), "token=${page.loaded().substringAfter("token=")}&password=new-pw").contains("zendelix://changed_password"))
        assertTrue(page.link("zendelix://changed_password"))
        // Script results arrive JSON-quoted: the first callback gets the user name, the next one,
        // read again from the shadow, the new password.
        shadowOf(page.webView).lastEvaluatedJavascriptCallback.onReceiveValue("\"anna\"")
        shadowOf(page.webView).lastEvaluatedJavascriptCallback.onReceiveValue("\"new-pw\"")
        awaitMain { activity.top() is MyPageModule }
        assertTrue(logIn("anna", "new-pw").isSuccess)

        // The account page of the community banner.
        awaitMain { banner(activity.top().view)?.getChildAt(2)?.isShown == true }
        banner(activity.top().view)!!.getChildAt(2).performClick()
        awaitMain { activity.top() is AccountWebFragment }
        val account = activity.top() as AccountWebFragment
        // The account page comes from the portal path, while the password and merge pages sit
        // under web/alpenverein/community.
        assertTrue(account.loaded().startsWith("${server.url}web/community/portal/community"))

        // A login link with an e-mail opens a LoginFragment as a child of the account page; it is
        // dismissed so the next link acts on the page.
        assertTrue(account.link("zendelix://partner_account/login/zendelix?email=anna@example.org"))
        awaitMain { account.childFragmentManager.fragments.any { it is LoginFragment } }
        account.childFragmentManager.fragments.filterIsInstance<LoginFragment>().single().dismiss()

        // switchAccount loads the merge page in the same WebView, so only the loaded URL changes,
        // not the top fragment.
        assertTrue(account.link("zendelix://partner_account/switchAccount"))
        awaitMain { "/merge" in account.loaded() }
        assertTrue(account.loaded().startsWith("${server.url}web/alpenverein/community/merge?"))

        assertTrue(account.link("zendelix://partner_account/merge/later"))
        awaitMain { activity.top() is MyPageModule }
    }
}
