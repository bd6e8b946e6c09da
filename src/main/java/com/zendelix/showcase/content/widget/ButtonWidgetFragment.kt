/*
 * Renders a page widget made of an optional title, body text and a button that opens a URL when
 * clicked. The companion's newInstance copies the PageWidgetButtonItem fields into the fragment's
 * arguments under fixed string keys, and onCreateView reads the same keys back, so the two must
 * stay in step. A click hands the stored URL to onButtonClick, which prefers an Intent from
 * IntentFactory and otherwise asks the navigator to open a module built from that URL.
 */
package com.zendelix.showcase.content.widget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zendelix.alpenverein.R
import com.zendelix.framework.views.ViewFinder
import com.zendelix.sdk.objects.project.PageWidgetButtonItem
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.TextViewHelper
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.modules.ModuleFactory
import com.zendelix.showcase.IntentFactory
import kotlin.jvm.JvmStatic

/**
 * A fragment that shows text and a button
 *
 * @see PageWidgetButtonItem
 */
class ButtonWidgetFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val viewFinder = ViewFinder.inflate(R.layout.fragment_button_widget, inflater, container)

        val args = arguments

        // The title view is made visible only when a header_title string is stored; with no title
        // it keeps the visibility defined in the layout.
        args?.getString("header_title")?.let { headerTitle ->
            viewFinder.find<TextView>(R.id.button_fragment_title).apply {
                text = headerTitle
                visibility = View.VISIBLE
            }
        }

        viewFinder.find<TextView>(R.id.button_fragment_text).also {
            TextViewHelper.setText(it, args?.getString("text"))
        }

        viewFinder.find<StandardButton>(R.id.button_fragment_button).apply {
            val buttonText = args?.getString("button_text")
            val buttonUrl = args?.getString("button_url")

            text = buttonText
            // The URL is captured when the view is created, so the click handler does not read the
            // arguments again.
            setOnClickListener { onButtonClick(buttonUrl, it) }
        }

        return viewFinder.rootView
    }

    // region Factory

    companion object Factory {

        @JvmStatic
        fun newInstance(pageWidgetButtonItem: PageWidgetButtonItem): ButtonWidgetFragment {
            val args = Bundle().apply {
                putString("header_title", pageWidgetButtonItem.title)
                putString("text", pageWidgetButtonItem.htmlText)
                putString("button_text", pageWidgetButtonItem.buttonText)
                putString("button_url", pageWidgetButtonItem.buttonUrl)
            }

            return ButtonWidgetFragment().apply {
                arguments = args
            }
        }
    }

    // endregion

    // region Clicks

    private fun onButtonClick(buttonUrl: String?, @Suppress("UNUSED_PARAMETER") view: View) {
        val buttonIntent = IntentFactory.intentForUrl(context, buttonUrl)
        // An Intent for the URL takes priority; only when IntentFactory returns null is a module
        // created from the same URL.
        if (buttonIntent != null) {
            startActivity(buttonIntent)
        } else {
            // Because navigator is accessed with a safe call, a click does nothing when no
            // navigator is available.
            navigator?.open(ModuleFactory.create(buttonUrl), null)
        }
    }

    // endregion
}
