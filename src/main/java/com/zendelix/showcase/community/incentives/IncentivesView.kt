/*
 * Builds a vertical banner of a title, a text and a button in code and fills it from a banner
 * object; a click on the button passes the banner's link to the listener.
 */
package com.zendelix.showcase.community.incentives

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.zendelix.format.DateFormatHelper
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.community.incentives.ViewRangerBanner

/**
 * Told when the banner's link is picked.
 */
interface IncentivesListener {
    fun onLinkClicked(url: String)
}

/**
 * A partner's offer for community users: its title, text and a button to its page. Hidden while
 * there is no offer.
 */
class IncentivesView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private var listener: IncentivesListener? = null
    private val title = TextView(context).apply { setTextAppearance(android.R.style.TextAppearance_Medium) }
    private val text = TextView(context)
    private val button = Button(context)

    init {
        orientation = VERTICAL
        addView(title)
        addView(text)
        addView(button)
        // Starts hidden, so nothing shows until update is given a banner.
        isVisible = false
    }

    fun setListener(listener: IncentivesListener?) {
        this.listener = listener
    }

    fun update(oax: OAX, glide: GlideRequests, formatter: DateFormatHelper, banner: ViewRangerBanner?) {
        // A null banner hides the whole view and clears the texts.
        isVisible = banner != null
        title.text = banner?.title
        text.text = banner?.text
        button.text = banner?.buttonText
        val url = banner?.buttonUrl
        // The button shows only for a non-empty link; the click handler captures this call's url,
        // so a later update replaces it.
        button.isVisible = !url.isNullOrEmpty()
        button.setOnClickListener { url?.let { listener?.onLinkClicked(it) } }
    }
}
