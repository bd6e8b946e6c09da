package com.zendelix.sdk.api.community

import android.content.Context
import com.zendelix.sdk.CommunityUserModule
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.BaseApiX

/**
 * The community user: the session of the logged-in user, kept across app starts.
 */
class CommunityUserApi(oa: OAX, configuration: Configuration) : BaseApiX(oa, configuration), CommunityUserModule {

    private val preferences = oa.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    val activeSession: Session?
        get() = preferences.getString(TOKEN, null)?.let { Session(it) }

    private companion object {
        const val PREFERENCES = "com.zendelix.sdk.community"
        const val TOKEN = "session_token"
    }
}

/**
 * A logged-in user's session with the token that authorizes its requests.
 */
data class Session(val token: String)
