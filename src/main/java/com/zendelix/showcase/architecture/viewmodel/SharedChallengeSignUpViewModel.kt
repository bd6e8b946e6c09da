package com.zendelix.showcase.architecture.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.alpenverein.R
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.showcase.AnalyticsTracker
import com.zendelix.showcase.framework.dialog.AlertDialogFragment

/**
 * Signs the user up for challenges; a challenge whose terms must be accepted first asks for them
 * through a sign-up event.
 */
class SharedChallengeSignUpViewModel(application: Application) : AndroidViewModel(application) {

    /** A sign-up waiting for the user's answer to the challenge's terms. */
    class SignUpEvent(val challenge: Challenge) {
        fun shouldShowTerms(): Boolean = challenge.acceptTermsRequired()

        fun createTermsDialog(context: Context): AlertDialogFragment? = AlertDialogFragment.builder()
            .title(context.getString(R.string.challenge_terms_title))
            .message(challenge.texts?.terms ?: context.getString(R.string.challenge_terms_message))
            .positiveButton(context.getString(R.string.challenge_terms_accept))
            .negativeButton(context.getString(R.string.cancel))
            .build()
    }

    private val events = MutableLiveData<SignUpEvent?>()

    fun signUpEvents(): LiveData<SignUpEvent?> = events

    /** Signs up at once, or first asks for the terms when the challenge has them. */
    fun signUp(challenge: Challenge) {
        val event = SignUpEvent(challenge)
        if (event.shouldShowTerms()) events.value = event else signUpNow(challenge)
    }

    /** The user's answer to the terms of the pending sign-up: accepted signs up. */
    fun onTermsResult(accepted: Boolean) {
        val event = events.value ?: return
        events.value = null
        if (accepted) signUpNow(event.challenge)
    }

    /** Signs up here, then on the server through the sync. */
    private fun signUpNow(challenge: Challenge) {
        val repositories = RepositoryManager.instance(getApplication())
        repositories.challenges.signup(challenge).async { signedUp ->
            if (signedUp != true) return@async
            AnalyticsTracker.trackChallengeSignUp(challenge.id, challenge.title.orEmpty())
            repositories.sync(SyncTrigger.USER, Repository.Type.CHALLENGES) {}
        }
    }
}
