/*
 * Checks each of the review request dialog's three buttons: rate opens the app's store page,
 * feedback opens the support page, and not now only closes. In every case the dialog must end up
 * closed and the request settings must no longer ask. showAndTap shows a new dialog under the tag
 * review, idles the main looper, clicks the given button and idles again; with a null button it
 * only shows.
 */
package com.zendelix.showcase.framework

import android.content.Intent
import android.os.Looper
import android.view.View
import com.zendelix.alpenverein.R
import com.zendelix.framework.util.AppReviewRequestSettings
import com.zendelix.showcase.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppReviewRequestFragmentTest {

    private lateinit var activity: MainActivity

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Idling before the lookup lets the show transaction commit; with a null button nothing is
     * clicked, so a dialog that did not attach does not fail the call.
     */
    private fun showAndTap(button: Int?) {
        AppReviewRequestFragment.create().show(activity.supportFragmentManager, "review")
        idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("review") as AppReviewRequestFragment?
        button?.let { dialog!!.requireView().findViewById<View>(it).performClick() }
        idle()
    }

    private fun assertClosedAndNotAskedAgain() {
        assertNull(activity.supportFragmentManager.findFragmentByTag("review"))
        assertFalse(AppReviewRequestSettings(activity).shouldRequestReview())
        // Showing the dialog again must leave no fragment behind, so the stored setting is
        // honoured when the dialog is shown.
        showAndTap(null)
        assertNull(activity.supportFragmentManager.findFragmentByTag("review"))
    }

    @Test
    fun rateOpensTheStore() {
        showAndTap(R.id.app_review_request_rate_button)
        assertEquals("market://details?id=com.zendelix.alpenverein", shadowOf(activity).nextStartedActivity.dataString)
        assertClosedAndNotAskedAgain()
    }

    @Test
    fun feedbackOpensTheSupportPage() {
        showAndTap(R.id.app_review_request_feedback_button)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(activity.getString(R.string.support__general_url), intent.dataString)
        assertClosedAndNotAskedAgain()
    }

    @Test
    fun notNowOnlyCloses() {
        showAndTap(R.id.app_review_request_not_now_button)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertClosedAndNotAskedAgain()
    }
}
