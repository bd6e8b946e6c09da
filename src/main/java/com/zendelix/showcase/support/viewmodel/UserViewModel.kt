package com.zendelix.showcase.support.viewmodel

import android.app.Application
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.ooieditor.UserProfileLiveData

/**
 * The logged-in user, shared by the screens of an activity.
 */
class UserViewModel(application: Application) : AndroidViewModel(application) {

    val user: LiveData<User> = UserProfileLiveData.get(application)

    companion object {
        @JvmStatic
        fun userOf(fragment: Fragment): LiveData<User> {
            val activity = fragment.requireActivity()
            return ViewModelProvider(activity, ViewModelProvider.AndroidViewModelFactory(activity.application))
                .get(UserViewModel::class.java).user
        }
    }
}
