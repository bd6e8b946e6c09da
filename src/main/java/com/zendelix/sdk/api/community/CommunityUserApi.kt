package com.zendelix.sdk.api.community

import android.content.Context
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.CommunityUserModule
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.BaseApiX
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.RequestFactoryX
import com.zendelix.sdk.transform
import com.zendelix.sdk.objects.community.authentication.LoginResult

/**
 * The community user: logs in with the credentials prepared for it and keeps the session of the
 * logged-in user across app starts.
 */
class CommunityUserApi(oa: OAX, configuration: Configuration) : BaseApiX(oa, configuration), CommunityUserModule {

    private class LoginAnswer(val token: String, val userId: String)

    private val preferences = oa.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    val activeSession: Session?
        get() = preferences.getString(TOKEN, null)?.let { Session(it) }

    override fun prepareLogin(user: String, password: String) {
        preparedPassword = password
        preferences.edit().putString(USER, user).remove(PASSWORD).apply()
    }

    override fun prepareLogin(user: String) {
        preparedPassword = null
        preferences.edit().putString(USER, user).remove(PASSWORD).apply()
    }

    override val preparedUser: String?
        get() = preferences.getString(USER, null)

    /**
     * Logs in with the prepared credentials; the session is kept when it succeeds. Without a
     * prepared password (it is not stored) it answers with the kept session.
     */
    override fun autoLogin(): BaseRequest<LoginResult> {
        val user = preferences.getString(USER, null)
        val password = preparedPassword
        if (user == null || password == null) return RequestFactory.createResultRequest(LoginResult(activeSession))
        val request = createHttpPost(communityUriBuilder("login"), mapOf("username" to user, "password" to password))
        return createParsedRequest(request, null) { body ->
            val answer = ObjectMappers.getSharedValidatingMapper().readValue(body, LoginAnswer::class.java)
            preferences.edit().putString(TOKEN, answer.token).apply()
            answer
        }.transform { answer: LoginAnswer? -> LoginResult(answer?.let { Session(it.token) }) }
    }

    /**
     * Ends the session here and on the server, and forgets the prepared credentials.
     */
    override fun logout(): BaseRequest<Boolean> {
        val headers = RequestFactoryX.createHeaders(activeSession?.token)
        preparedPassword = null
        preferences.edit().clear().apply()
        return createParsedRequest(createHttpPost(communityUriBuilder("logout"), null, headers), null) { true }
    }

    override fun mergeAccount(mergeToken: String): BaseRequest<Boolean> {
        val headers = RequestFactoryX.createHeaders(activeSession?.token)
        return createParsedRequest(createHttpPost(communityUriBuilder("merge"), mapOf("token" to mergeToken), headers), null) { true }
    }

    private fun communityUriBuilder(path: String) = getBaseUriBuilder().appendPath("community").appendPath(path)

    private companion object {
        const val PREFERENCES = "com.zendelix.sdk.community"
        const val TOKEN = "session_token"
        const val USER = "user"
        const val PASSWORD = "password"

        /** The password prepared for the next login, kept in memory only. */
        @Volatile
        var preparedPassword: String? = null
    }
}

/**
 * A logged-in user's session with the token that authorizes its requests.
 */
data class Session(val token: String)
