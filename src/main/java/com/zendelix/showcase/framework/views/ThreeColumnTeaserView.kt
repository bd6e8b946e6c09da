/*
 * Binds a fixed inflated teaser layout with a title, three columns of title, icon and text, an
 * optional extra line, an action button and a loading state view. Callers set each column's texts
 * and click callback separately, and setProgressState forwards the state to the loading view while
 * showing the content container only in idle states. All views are looked up once during
 * construction, so every setter can be called right after creating the view.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.alpenverein.R

class ThreeColumnTeaserView(context: Context) : LinearLayout(context) {

    private lateinit var contentContainer: ConstraintLayout
    private lateinit var loadingStateView: LoadingStateView
    private lateinit var teaserTitle: TextView
    private lateinit var firstTitle: TextView
    private lateinit var secondTitle: TextView
    private lateinit var thirdTitle: TextView
    /**
     * Readable from outside, for example to set an image, but only assigned here during inflation.
     */
    lateinit var firstIcon: ImageView
        private set
    lateinit var secondIcon: ImageView
        private set
    lateinit var thirdIcon: ImageView
        private set
    private lateinit var firstText: TextView
    private lateinit var secondText: TextView
    private lateinit var thirdText: TextView
    private lateinit var additionalString: TextView
    private lateinit var btnAction: StandardButton

    init {
        inflateViews(context, null)
    }

    /**
     * attrs is always null because init passes none, and it is not read.
     */
    private fun inflateViews(context: Context, attrs: AttributeSet?) {
        inflate(context, R.layout.view_three_column_teaser, this)

        contentContainer = findViewById(R.id.content_container)
        teaserTitle = findViewById(R.id.three_column_teaser_title)
        firstTitle = findViewById(R.id.three_column_teaser_first_title)
        secondTitle = findViewById(R.id.three_column_teaser_second_title)
        thirdTitle = findViewById(R.id.three_column_teaser_third_title)
        firstIcon = findViewById(R.id.three_column_teaser_first_icon)
        secondIcon = findViewById(R.id.three_column_teaser_second_icon)
        thirdIcon = findViewById(R.id.three_column_teaser_third_icon)
        firstText = findViewById(R.id.three_column_teaser_first_text)
        secondText = findViewById(R.id.three_column_teaser_second_text)
        thirdText = findViewById(R.id.three_column_teaser_third_text)
        btnAction = findViewById(R.id.three_column_teaser_action_button)
        additionalString = findViewById(R.id.three_column_teaser_additional_string)
        loadingStateView = findViewById(R.id.loading_state)
    }

    fun setTitle(title: String) {
        teaserTitle.text = title
    }

    fun setFirstTeaser(title: String, text: String, clickCallback: () -> Unit) {
        firstTitle.text = title
        // Only the icon is clickable; a later call replaces both texts and the previous listener.
        // The second and third teaser setters follow the same pattern.
        firstIcon.setOnClickListener {
            clickCallback.invoke()
        }
        firstText.text = text
    }

    fun setSecondTeaser(title: String, text: String, clickCallback: () -> Unit) {
        secondTitle.text = title
        secondIcon.setOnClickListener {
            clickCallback.invoke()
        }
        secondText.text = text
    }

    fun setThirdTeaser(title: String, text: String, clickCallback: () -> Unit) {
        thirdTitle.text = title
        thirdIcon.setOnClickListener {
            clickCallback.invoke()
        }
        thirdText.text = text
    }

    fun setAdditionalTextOrHide(text: String?) {
        // Null hides the view. Non-null text sets the text and makes the view visible.
        if (text == null) {
            additionalString.visibility = View.GONE
        } else {
            additionalString.text = text
            additionalString.visibility = View.VISIBLE
        }
    }

    fun setActionButton(btnText: String, clickCallback: () -> Unit) {
        btnAction.text = btnText
        // Each call replaces the button's previous click listener with a wrapper around the new
        // callback.
        btnAction.setOnClickListener {
            clickCallback.invoke()
        }
    }

    fun setLoadingStateOnReloadClickListener(reloadCallback: () -> Unit) {
        // The reload callback is wrapped and handed to the loading view; when it fires depends on
        // that view.
        loadingStateView.setOnReloadClickListener {
            reloadCallback.invoke()
        }
    }

    /**
     * The loading view always receives the state first. Busy and erroneous states hide the content
     * so only the loading view shows; idle states reveal it. Any other state leaves the
     * container's visibility as it was.
     */
    fun setProgressState(state: LoadingStateView.State) {
        loadingStateView.setState(state)

        when (state) {
            LoadingStateView.State.BUSY_MESSAGE,
            LoadingStateView.State.BUSY -> {
                contentContainer.visibility = View.GONE
            }

            LoadingStateView.State.ERRONEOUS_MESSAGE,
            LoadingStateView.State.ERRONEOUS -> {
                contentContainer.visibility = View.GONE
            }

            LoadingStateView.State.IDLE,
            LoadingStateView.State.IDLE_MESSAGE -> {
                contentContainer.visibility = View.VISIBLE
            }

            else -> {
                // No-op, should not happen.
            }
        }
    }

}
