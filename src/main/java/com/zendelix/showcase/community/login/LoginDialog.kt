/*
 * Starts a login session with the username, password and profile sync flag from its arguments.
 * While it runs, the dialog shows a plain title and message, and on either outcome it passes the
 * result to the listener and closes. Destroying the dialog cancels the session.
 */
package com.zendelix.showcase.community.login

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.zendelix.alpenverein.R
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.dialog.BaseDialogFragment

/**
 * Logs in with credentials the app already has (such as those a web page gave), showing that it
 * does so; the parent fragment or activity hears how it went, and the dialog closes.
 */
class LoginDialog : BaseDialogFragment(), LoginSession.LoginResultListener {

    interface Listener {
        fun onLoginResult(dialog: LoginDialog?, result: LoginResult?)
    }

    @BaseFragment.FragmentArgument
    private var listener: Listener? = null

    private var session: LoginSession? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arguments = requireArguments()
        // The session field keeps this instance from starting a second login.
        if (session == null) {
            session = LoginSession(requireContext(), this).apply {
                // A missing name or password becomes an empty string, and a missing flag becomes
                // false.
                login(arguments.getString(ARG_USERNAME).orEmpty(), arguments.getString(ARG_PASSWORD).orEmpty(), arguments.getBoolean(ARG_WAIT_FOR_PROFILE_SYNC))
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext()).setTitle(R.string.login).setMessage(R.string.logging_in).create()

    override fun onLoginSuccess(session: LoginSession?, result: LoginResult?) = finish(result)

    override fun onLoginFailure(session: LoginSession?, result: LoginResult?) = finish(result)

    private fun finish(result: LoginResult?) {
        listener?.onLoginResult(this, result)
        // Dismissing after the state is saved would throw, so it is skipped then; the listener
        // still hears the result.
        if (!isStateSaved) dismiss()
    }

    override fun onDestroy() {
        super.onDestroy()
        session?.cancel()
    }

    companion object {
        private const val ARG_USERNAME = "username"
        private const val ARG_PASSWORD = "password"
        private const val ARG_WAIT_FOR_PROFILE_SYNC = "wait_for_profile_sync"

        @JvmStatic
        fun create(username: String, password: String, waitForProfileSync: Boolean) = LoginDialog().apply {
            arguments = Bundle().apply {
                putString(ARG_USERNAME, username)
                putString(ARG_PASSWORD, password)
                putBoolean(ARG_WAIT_FOR_PROFILE_SYNC, waitForProfileSync)
            }
        }
    }
}
