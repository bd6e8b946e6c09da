package com.zendelix.sdk.objects.community.authentication

/**
 * The outcome of a logout: whether the server ended the session (the app forgets it either way).
 */
class LogoutResult(val isSuccess: Boolean)
