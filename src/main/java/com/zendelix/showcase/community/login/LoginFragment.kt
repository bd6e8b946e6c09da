package com.zendelix.showcase.community.login

import android.app.Dialog
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zendelix.alpenverein.R
import com.zendelix.framework.util.DimensionUtils
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider
import com.zendelix.showcase.AnalyticsTracker
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.dialog.BaseDialogFragment

/**
 * The login dialog: the user's name and password, logged in with through a [LoginSession]. The
 * fragment or activity that shows it hears of the success as a [LoginSession.LoginResultListener].
 * Given the account of a single-sign-on provider, it names the provider; the community here logs
 * in with names and passwords only, so the user logs in with those.
 */
class LoginFragment : BaseDialogFragment(), LoginSession.LoginResultListener {

    @BaseFragment.FragmentArgument
    private var listener: LoginSession.LoginResultListener? = null

    private var session: LoginSession? = null
    private var message: TextView? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        AnalyticsTracker.trackFragment(null, this)
        val padding = DimensionUtils.dpToPx(context, 24f)
        val provider = arguments?.getString(ARG_SSO_PROVIDER)?.let { SingleSignOnProvider.from(it) }
        val username = EditText(context).apply {
            setHint(R.string.login_username); inputType = InputType.TYPE_CLASS_TEXT
            setText(OAX(context).communityX().user().preparedUser)
        }
        val password = EditText(context).apply {
            setHint(R.string.login_password)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val message = TextView(context).apply {
            provider?.let { text = getString(R.string.login_with_provider, it.mRawValue) }
        }
        this.message = message
        val form = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding / 2, padding, 0)
            addView(message)
            addView(username)
            addView(password)
        }
        val dialog = AlertDialog.Builder(context)
            .setTitle(R.string.login)
            .setView(form)
            .setPositiveButton(R.string.login, null)
            .setNegativeButton(R.string.cancel_login, null)
            .create()
        // The positive button logs in and leaves the dialog open until the login has an answer.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                message.text = null
                session?.cancel()
                session = LoginSession(context, this).apply {
                    login(username.text.toString().trim(), password.text.toString(), arguments?.getBoolean(ARG_WAIT_FOR_PROFILE_SYNC) == true)
                }
            }
        }
        return dialog
    }

    override fun onLoginSuccess(session: LoginSession?, result: LoginResult?) {
        // Logged in to bring a partner account into the user's: the account is merged now.
        arguments?.getString(ARG_MERGE_TOKEN)?.let { OAX(requireContext()).communityX().user().mergeAccount(it).async { } }
        listener?.onLoginSuccess(session, result)
        if (!isStateSaved) dismiss()
    }

    override fun onLoginFailure(session: LoginSession?, result: LoginResult?) {
        message?.setText(R.string.login_failed)
        listener?.onLoginFailure(session, result)
    }

    override fun onDestroy() {
        super.onDestroy()
        session?.cancel()
    }

    companion object {
        private const val ARG_SSO_PROVIDER = "sso_provider"
        private const val ARG_WAIT_FOR_PROFILE_SYNC = "wait_for_profile_sync"
        private const val ARG_MERGE_TOKEN = "merge_token"

        @JvmStatic
        @JvmOverloads
        fun create(
            singleSignOnData: Pair<SingleSignOnProvider, String>? = null,
            waitForProfileSync: Boolean = false,
            mergeToken: String? = null
        ) = LoginFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_MERGE_TOKEN, mergeToken)
                putString(ARG_SSO_PROVIDER, singleSignOnData?.first?.mRawValue)
                putBoolean(ARG_WAIT_FOR_PROFILE_SYNC, waitForProfileSync)
            }
        }
    }
}
