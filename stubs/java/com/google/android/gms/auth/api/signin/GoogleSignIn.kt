// Stand-in for the single sign-on providers' SDK (Google Sign-In), which no registry here serves:
// it answers that no account is on the device, neither signed in before nor from a sign-in result.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GoogleSignIn {

    /** The account signed in on the device before: none. */
    @JvmStatic
    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? = null

    /** The account a sign-in activity gave back: none, so the task fails. */
    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> = Tasks.forException(IllegalStateException("no account"))
}

/** An account of the provider with the ID token that proves it to the community. */
class GoogleSignInAccount(val idToken: String?)
