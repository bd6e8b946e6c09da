/*
 * Ends the session, then clears the local repository data, then reports to the listener; the steps
 * run one after another, and the report comes only after both.
 */
package com.zendelix.showcase.community.authentication

import android.os.Bundle
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.community.authentication.LogoutResult
import com.zendelix.showcase.framework.BaseFragment

/**
 * Logs the user out without a view: ends the session, forgets the user's content here, then tells
 * the parent fragment.
 */
class LogoutFragment : BaseFragment() {

    interface LogoutListener {
        fun onLogoutFinished(fragment: LogoutFragment, result: LogoutResult?)
    }

    @FragmentArgument(source = FragmentArgument.Source.PARENT_FRAGMENT)
    private var listener: LogoutListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated fragment has saved state and skips this, so the logout runs once and not
        // again after a configuration change.
        if (savedInstanceState != null) return
        val context = requireContext().applicationContext
        OAX(context).communityX().user().logout().async { loggedOut ->
            RepositoryManager.instance(context).clearLocalData().async {
                // True only when the logout answered true; the local data is cleared either way.
                listener?.onLogoutFinished(this, LogoutResult(loggedOut == true))
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(): LogoutFragment = LogoutFragment()
    }
}
