package com.zendelix.sdk

import android.app.Application
import android.os.Looper
import android.view.View
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import com.bumptech.glide.Glide
import com.zendelix.resources.Resources2
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.showcase.ooieditor.UserProfileLiveData
import com.zendelix.stubs.server.PlatformServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the stand-in server on a free port and points the app at it through the developer
 * server setting, as a developer would.
 */
@RunWith(RobolectricTestRunner::class)
abstract class PlatformServerTest {
    protected lateinit var context: Application
    protected lateinit var server: PlatformServer
    protected lateinit var oax: OAX

    @Before
    fun pointAppAtServer() {
        // Glide outlives a test otherwise, with the server its loaders read in an earlier one.
        Glide.tearDown()
        // So does the view models' factory, with the Application (and settings) of the first test.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // And the file provider's roots, with the folders of the first test that shared a file.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        context = RuntimeEnvironment.getApplication()
        // The app's HTTP client keeps its connections alive across tests: a server on a port that an
        // earlier test's server had would be sent that server's dead connections.
        server = generateSequence { PlatformServer().start() }.first { usedUrls.add(it.url) || run { it.stop(); false } }
        pointAt(server.url)
        oax = OAX(context)
    }

    protected fun pointAt(url: String) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean(context.getString(Resources2.StringResources.developerApiServerEnabled), true)
            .putString(
                context.getString(Resources2.StringResources.developerApiServer),
                context.getString(Resources2.StringResources.developerApiServerOther)
            )
            .putString(context.getString(Resources2.StringResources.developerApiServerOtherUrl), url)
            .commit()
    }

    /**
     * Logs the user in as the app does: credentials prepared, then the login.
     */
    protected fun logIn(user: String, password: String) =
        oax.communityX().user().run {
            prepareLogin(user, password)
            autoLogin().sync()!!
        }

    @After
    fun stopServer() {
        // A sync still queued would report to this test's screens during the next test: it ends here.
        var drained = false
        RepositoryManager.instance(context).sync(SyncTrigger.USER, Repository.Type.PURCHASES) { drained = true }
        awaitMain { drained }
        server.stop()
    }

    /**
     * Logs the user in and syncs their profile, as the app does after a login; waits until the
     * profile shows them.
     */
    protected fun logInWithProfile(user: String, password: String, userId: String) {
        val profile = UserProfileLiveData.get(context).apply { observeForever {} }
        logIn(user, password)
        RepositoryManager.instance(context).sync(SyncTrigger.FORCED, Repository.Type.USER_PROFILE) {}
        awaitMain { profile.value?.id == userId }
    }

    /**
     * Runs the main looper until the condition holds, as the app's main thread would.
     */
    protected fun awaitMain(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue("timed out", condition())
    }

    /** The view's top in its window. */
    protected fun View.windowTop() = IntArray(2).also { getLocationInWindow(it) }[1]

    private companion object {
        val usedUrls = mutableSetOf<String>()
    }
}
