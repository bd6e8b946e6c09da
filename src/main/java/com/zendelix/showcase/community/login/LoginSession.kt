package com.zendelix.showcase.community.login

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.showcase.AnalyticsTracker

/**
 * One login to the community with a user's credentials; with waitForProfileSync the success is
 * told only once the user's profile has been loaded. The listener hears how it went.
 */
class LoginSession(context: Context, private val listener: LoginResultListener) {

    interface LoginResultListener {
        fun onLoginSuccess(session: LoginSession?, result: LoginResult?)

        fun onLoginFailure(session: LoginSession?, result: LoginResult?) {}
    }

    private val oa = OAX(context.applicationContext)
    private val main = Handler(Looper.getMainLooper())
    private val repositories = RepositoryManager.instance(context.applicationContext)

    fun login(username: String, password: String, waitForProfileSync: Boolean) {
        val user = oa.communityX().user()
        user.prepareLogin(username, password)
        user.autoLogin().async { result ->
            if (result?.isSuccess != true) {
                listener.onLoginFailure(this, result)
            } else if (waitForProfileSync) {
                repositories.sync(SyncTrigger.USER, Repository.Type.USER_PROFILE) { main.post { succeed(result) } }
            } else {
                repositories.requestCommunitySync()
                succeed(result)
            }
        }
    }

    private fun succeed(result: LoginResult) {
        AnalyticsTracker.trackLogin()
        listener.onLoginSuccess(this, result)
    }

    /** Stops telling the listener. */
    fun cancel() {
        oa.cancel()
    }
}
