package com.zendelix.sdk.objects.community.authentication

import com.zendelix.sdk.api.community.Session

/**
 * The outcome of a login: the session when it succeeded.
 */
class LoginResult(val session: Session?) {
    val isSuccess: Boolean
        get() = session != null
}
