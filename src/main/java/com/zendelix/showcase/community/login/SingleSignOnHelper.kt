package com.zendelix.showcase.community.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider

/**
 * The account of a single-sign-on provider on the device, as the provider and the ID token that
 * proves it to the community.
 */
object SingleSignOnHelper {

    /** The request code under which a provider's sign-in answers in onActivityResult. */
    const val REQUEST_SIGN_IN = 9001

    /** The Google account signed in on the device before; null when there is none. */
    @JvmStatic
    fun fromFragment(fragment: Fragment): Pair<SingleSignOnProvider, String>? =
        GoogleSignIn.getLastSignedInAccount(fragment.requireContext())?.idToken?.let { SingleSignOnProvider.GOOGLE to it }

    /** The account a provider's sign-in gave back; null for another request, a cancelled sign-in or no account. */
    @JvmStatic
    fun fromActivityResult(context: Context, requestCode: Int, resultCode: Int, data: Intent?): Pair<SingleSignOnProvider, String>? {
        if (requestCode != REQUEST_SIGN_IN || resultCode != Activity.RESULT_OK) return null
        return GoogleSignIn.getSignedInAccountFromIntent(data).takeIf { it.isSuccessful }?.result?.idToken?.let { SingleSignOnProvider.GOOGLE to it }
    }
}
