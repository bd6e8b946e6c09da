package com.zendelix.showcase.modules

import android.app.Activity
import com.zendelix.navigation.R
import com.zendelix.showcase.framework.ResultListener
import com.zendelix.showcase.framework.dialog.AlertDialogFragment

/**
 * Called with the login outcome. True runs onLoggedIn, and false shows a login-required alert
 * tagged "tour_planner_login_barrier".
 */
private class LoginBarrierCallback(
    private val onLoggedIn: () -> Unit,
    private val fragment: TourPlannerFragment
) : (Boolean) -> Unit {
    override fun invoke(wasLoggedIn: Boolean) {
        if (wasLoggedIn) {
            onLoggedIn()
        } else {
            fragment.showDialog(
                AlertDialogFragment.builder()
                    .title(fragment.resources.getString(R.string.alert_routeplanner_login_before_third_point_head))
                    .message(fragment.resources.getString(R.string.alert_routeplanner_login_before_third_point_text))
                    .positiveButton(fragment.getString(R.string.ok))
                    .negativeButton(fragment.getString(R.string.cancel))
                    .build(), "tour_planner_login_barrier"
            )
        }
    }
}

/**
 * Every dialog result dismisses the module host. Only a cancel also resets the search and hides
 * its suggestions.
 */
class DialogResultHandler(private val fragment: TourPlannerFragment) : ResultListener(fragment) {

    override fun onResult(tag: String?, message: String?, result: Int, requestCode: Int) {
        // This runs for every tag and result code before the cancel check.
        fragment.moduleHost?.dismiss()

        if (result == Activity.RESULT_CANCELED) {
            // Negative result
            fragment.searchFragment?.reset()
            fragment.searchFragment?.hideSuggestions()
        }
    }
}
