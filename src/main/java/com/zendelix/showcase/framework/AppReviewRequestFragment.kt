/*
 * Shows a full-screen transparent dialog that asks the user to rate the app, send feedback or
 * postpone, and reports the outcome to AppReviewRequestSettings. onCreate closes the fragment at
 * once when the resource flag is off or the settings say no review should be requested. Otherwise
 * onCreateView inflates the layout, wires each button, and sizes the header image to half its
 * width before loading it just ahead of the next draw. The rate and feedback buttons call
 * onActionTaken, and any dismissal that reaches onDismiss calls onDismissed.
 */
package com.zendelix.showcase.framework

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.OneShotPreDrawListener
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import com.zendelix.alpenverein.R
import com.zendelix.framework.util.AppReviewRequestSettings
import com.zendelix.sdk.OAGlide
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import com.zendelix.showcase.framework.views.StandardButton

class AppReviewRequestFragment : BaseDialogFragment() {

    /**
     * Assigned in onCreate. The click handlers and onDismiss use it, so onCreate must run before
     * any of them.
     */
    private lateinit var appReviewRequestSettings: AppReviewRequestSettings

    private var rootView: View? = null

    private var rateButton: StandardButton? = null
    private var feedbackButton: StandardButton? = null
    private var notNowButton: StandardButton? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.AppTheme_Dialog_FullscreenTransparent)

        appReviewRequestSettings = AppReviewRequestSettings(context)

        // Check the resource boolean as well as the user specific setting
        if (!resources.getBoolean(com.zendelix.navigation.R.bool.app_store_review_requests__enabled) ||
            !appReviewRequestSettings.shouldRequestReview()
        ) {
            // With showsDialog turned off before dismiss, no dialog window is shown for a request
            // that was rejected.
            showsDialog = false
            dismiss()
            return
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Taps on the root that no child consumes close the dialog.
        rootView = inflater.inflate(R.layout.fragment_app_review_request, container, false)?.apply {
            setOnClickListener { onCloseClicked(it) }
        }

        // Set padding for tablets
        if (DeviceUtils.isTablet(requireContext()) && !DeviceUtils.isLandscape(requireActivity())) {
            // On tablets in portrait the top padding is cleared, while the left, right and bottom
            // padding are kept.
            rootView?.setPadding(rootView?.paddingLeft ?: 0, 0, rootView?.paddingRight ?: 0, rootView?.paddingBottom ?: 0)
        }

        rootView?.findViewById<View>(R.id.app_review_request_close)?.setOnClickListener { onCloseImageClicked(it) }
        rootView?.findViewById<ImageView>(R.id.app_review_request_image)?.let { imageView ->
            if (DeviceUtils.isTablet(requireContext()) && !DeviceUtils.isLandscape(requireActivity())) {
                // Hide on tablets in portrait mode
                imageView.visibility = View.GONE
            } else {
                // Set the fixed height when the width has been established. This happens either in the
                // next layout, or directly if the layout has already been done
                if (!ViewCompat.isLaidOut(imageView) || imageView.isLayoutRequested) {
                    // The width is only known after layout, so the height is applied from the
                    // first layout callback.
                    imageView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            view: View,
                            left: Int,
                            top: Int,
                            right: Int,
                            bottom: Int,
                            oldLeft: Int,
                            oldTop: Int,
                            oldRight: Int,
                            oldBottom: Int
                        ) {
                            // The listener is removed first because changing layoutParams starts
                            // another layout, which would otherwise call it again.
                            view.removeOnLayoutChangeListener(this)

                            view.layoutParams = view.layoutParams.apply {
                                // This keeps a 2:1 aspect: a width of 600 px gives a height of 300
                                // px.
                                height = view.width / 2
                            }

                            // Load the header image right before the next draw
                            OneShotPreDrawListener.add(view, ImageLoadRunnable(view, this@AppReviewRequestFragment, imageView))
                        }
                    })
                } else {
                    // The view is already laid out and has no pending layout, so its width is
                    // final and can be used directly.
                    imageView.layoutParams = imageView.layoutParams.apply {
                        height = imageView.width / 2
                    }

                    // Load the header image right before the next draw
                    OneShotPreDrawListener.add(imageView, ImageLoadRunnable(imageView, this, imageView))
                }
            }
        }

        rateButton = rootView?.findViewById<StandardButton>(R.id.app_review_request_rate_button)?.apply {
            setOnClickListener { onRateClicked(it) }
        }

        feedbackButton = rootView?.findViewById<StandardButton>(R.id.app_review_request_feedback_button)?.apply {
            // The URL is read once when the view is built and then passed to the click handler. A
            // blank URL hides the button.
            val supportUrl = getString(com.zendelix.navigation.R.string.support__general_url)
            isVisible = supportUrl.isNotBlank()
            setOnClickListener { onFeedbackClicked(supportUrl, it) }
        }

        notNowButton = rootView?.findViewById<StandardButton>(R.id.app_review_request_not_now_button)?.apply {
            setOnClickListener { onNotNowClicked(it) }
        }

        return rootView
    }

    private fun onCloseClicked(view: View) {
        dismiss()
    }

    private fun onCloseImageClicked(view: View) {
        dismiss()
    }

    private fun onRateClicked(view: View) {
        // The action is recorded before the rating screen opens. The later dismiss also reaches
        // onDismiss, so onDismissed is recorded as well.
        appReviewRequestSettings.onActionTaken()

        val intent = IntentFactory.ratingIntent(requireContext())
        startActivity(intent)

        dismiss()
    }

    private fun onFeedbackClicked(supportUrl: String, view: View) {
        // Here the web page is opened before the action is recorded, which is the reverse of the
        // rate path.
        val intent = IntentFactory.webIntent(requireContext(), supportUrl)
        startActivity(intent)

        appReviewRequestSettings.onActionTaken()

        dismiss()
    }

    private fun onNotNowClicked(view: View) {
        // This path, like the two close handlers, only dismisses, so only onDismissed is recorded.
        dismiss()
    }

    override fun onDismiss(dialog: DialogInterface) {
        // This is called on each dismissal and tells the settings the prompt was closed, whether
        // or not an action was taken.
        appReviewRequestSettings.onDismissed()

        super.onDismiss(dialog)
    }

    private class ImageLoadRunnable(
        private val view: View,
        private val fragment: AppReviewRequestFragment,
        private val image: ImageView
    ) : Runnable {
        /**
         * This runs once before the next draw. It loads the header drawable into the image through
         * OAGlide, tied to the fragment.
         */
        override fun run() {
            OAGlide.with(fragment)
                .load(R.drawable.review_request_header)
                .into(image)
        }
    }

    companion object {

        @JvmStatic
        fun create(): AppReviewRequestFragment = AppReviewRequestFragment()
    }
}
