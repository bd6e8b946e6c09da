package com.zendelix.showcase.modules

import android.net.Uri
import android.view.View
import com.zendelix.alpenverein.R
import com.zendelix.sdk.PlatformServerTest
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.ooieditor.UserProfileLiveData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SignInModuleTest : PlatformServerTest() {

    private fun MainActivity.module() = supportFragmentManager.findFragmentById(R.id.main_fragment_container)

    private fun MainActivity.shown(id: Int) = module()?.view?.findViewById<View>(id)?.isShown == true

    /** The web view's part: the script's answer, JSON-encoded as evaluateJavascript gives it. */
    private fun SignInModule.answer(script: String, json: String) {
        val web = shadowOf(webView)
        awaitMain { web.lastEvaluatedJavascript == script }
        web.lastEvaluatedJavascriptCallback.onReceiveValue(json)
    }

    @Test
    fun theRegistrationPageLeadsToTheLoginPageWhoseCredentialsLogTheUserInOnMyPage() {
        // A password that the page's JSON answer escapes: a quote, a backslash and an accented letter.
        server.updateUser("u3") { it.put("password", "Lé\"na\\pw") }
        val activity = Robolectric.buildActivity(MainActivity::class.java, IntentFactory.showMenuItem(context, "community")).setup().get()
        awaitMain { activity.module() is MyPageModule && activity.shown(R.id.button_register) }

        activity.module()!!.requireView().findViewById<View>(R.id.button_register).performClick()
        awaitMain { activity.module() is SignInModule }
        val registerUrl = Uri.parse(shadowOf((activity.module() as SignInModule).webView).lastLoadedUrl)
        assertTrue(registerUrl.toString().startsWith(server.url + "web/"))
        assertEquals("register", registerUrl.lastPathSegment)

        // Signing in opens the same page, whose link leads to the login form.
        activity.onBackPressed()
        awaitMain { activity.shown(R.id.button_sign_in) }
        activity.module()!!.requireView().findViewById<View>(R.id.button_sign_in).performClick()
        awaitMain { activity.module() is SignInModule }
        val register = activity.module() as SignInModule
        assertEquals(registerUrl.toString(), shadowOf(register.webView).lastLoadedUrl)

        // The page's link "login" opens the login page as a page of its own.
        val loginUrl = registerUrl.buildUpon().clearQuery().path(registerUrl.path!!.replace(Regex("register$"), "login")).build().toString()
        assertTrue(shadowOf(register.webView).webViewClient.shouldOverrideUrlLoading(register.webView, loginUrl))
        awaitMain { activity.module().let { it is SignInModule && it !== register } }
        val login = activity.module() as SignInModule
        assertEquals(loginUrl, shadowOf(login.webView).lastLoadedUrl)

        // The login succeeded on the page: its script gives the credentials and opens the app's link.
        assertTrue(shadowOf(login.webView).webViewClient.shouldOverrideUrlLoading(login.webView, "zendelix://registered_user"))
        login.answer("oa.i.IRegistrationProcess.getUsername()", "\"lena\"")
        login.answer("oa.i.IRegistrationProcess.getPassword()", "\"L\\u00e9\\\"na\\\\pw\"")

        val profile = UserProfileLiveData.get(context)
        awaitMain { activity.module() is MyPageModule && activity.shown(R.id.layout_logged_in) && profile.value?.id == "u3" }
        // The sign-in pages are gone (the login may end before or after they are cleared).
        assertTrue(activity.supportFragmentManager.fragments.none { it is SignInModule })
    }
}
