package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.ooieditor.UserProfileLiveData

/**
 * The knowledge-page slider's state: the logged-in user (null while nobody is) and whether the
 * slider asked for a login, so that it closes once the login brings a user.
 */
class KnowledgePageSliderDialogViewModel(application: Application) : AndroidViewModel(application) {

    enum class LoginRequest { NONE, REQUESTED, REQUESTED_WITH_REDIRECT }

    @Suppress("UNCHECKED_CAST")
    val user: LiveData<User?> = UserProfileLiveData.get(application) as LiveData<User?>

    var loginRequest = LoginRequest.NONE
}
