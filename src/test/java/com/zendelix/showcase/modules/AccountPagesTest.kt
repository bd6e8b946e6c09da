package com.zendelix.showcase.modules

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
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

/** The community's account pages; the test does the WebView's part: what it loads, the page's links and script answers. */
class AccountPagesTest : PlatformServerTest() {

    private fun MainActivity.top() = supportFragmentManager.findFragmentById(R.id.main_fragment_container)!!

    private fun myPage() = Robolectric.buildActivity(MainActivity::class.java, IntentFactory.showMenuItem(context, "community")).setup().get()
        .also { activity -> awaitMain { activity.top() is MyPageModule } }

    private fun WebModuleFragment.link(url: String) = shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url)

    private fun WebModuleFragment.loaded() = shadowOf(webView).lastLoadedUrl

    private fun fetch(url: String, form: String? = null): String = (URL(url).openConnection() as HttpURLConnection).run {
        form?.let { requestMethod = "POST"; doOutput = true; outputStream.use { it.write(form.toByteArray()) } }
        inputStream.use { String(it.readBytes()) }
    }

    @Test
    fun thePasswordPageOfMyPageSetsANewPasswordThatTheAppLogsInWith() {
        logInWithProfile("anna", "anna-pw", "u1")
        val activity = myPage()
        activity.top().requireView().findViewById<View>(R.id.my_page_change_password).performClick()
        awaitMain { activity.top() is PasswordChangeModule }
        val page = activity.top() as PasswordChangeModule
        assertTrue(page.loaded().startsWith("${server.url}web/alpenverein/community/password?"))
        // The page's form, sent as the WebView would; the answer gives the credentials and opens the app's link.
        assertTrue(fetch(page.loaded(), "token=${page.loaded().substringAfter("token=")}&password=new-pw").contains("zendelix://changed_password"))
        assertTrue(page.link("zendelix://changed_password"))
        shadowOf(page.webView).lastEvaluatedJavascriptCallback.onReceiveValue("\"anna\"")
        shadowOf(page.webView).lastEvaluatedJavascriptCallback.onReceiveValue("\"new-pw\"")
        awaitMain { activity.top() is MyPageModule }
        assertTrue(logIn("anna", "new-pw").isSuccess)
    }

    @Test
    fun theAccountPageOfMyPagesBannerActsOnItsAppLinks() {
        logInWithProfile("anna", "anna-pw", "u1")
        val activity = myPage()
        fun button() = (activity.top().view?.let(::incentives)?.getChildAt(2))
        awaitMain { button()?.isShown == true }
        button()!!.performClick()
        awaitMain { activity.top() is AccountWebFragment }
        val page = activity.top() as AccountWebFragment
        assertTrue(page.loaded().startsWith("${server.url}web/community/portal/community"))

        // "Log in with the app": the login form, starting with the name the page gave.
        assertTrue(page.link("zendelix://partner_account/login/zendelix?email=anna@example.org"))
        awaitMain { page.childFragmentManager.fragments.any { it is LoginFragment } }
        val login = page.childFragmentManager.fragments.filterIsInstance<LoginFragment>().single()
        assertEquals("anna@example.org", editTexts(login.dialog!!.window!!.decorView).first().text.toString())
        login.dismiss()

        // "Switch account": logged out, then the merge page from the server.
        assertTrue(page.link("zendelix://partner_account/switchAccount"))
        awaitMain { "/merge" in page.loaded() }
        assertTrue(page.loaded().startsWith("${server.url}web/alpenverein/community/merge?"))
        assertTrue(fetch(page.loaded()).contains("zendelix://partner_account/merge/later"))

        // "Later": back to My page.
        assertTrue(page.link("zendelix://partner_account/merge/later"))
        awaitMain { activity.top() is MyPageModule }
    }

    private fun incentives(view: View): IncentivesView? =
        view as? IncentivesView ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { incentives(g.getChildAt(it)) } }

    private fun editTexts(view: View): List<EditText> =
        (view as? EditText)?.let(::listOf) ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { editTexts(g.getChildAt(it)) } }.orEmpty()
}
