package com.zendelix.showcase.modules

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.zendelix.alpenverein.R
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.ModuleFragment

/**
 * A module that shows a web page (arguments: "url", "module_title"). A link to another web page
 * opens that page as a module of its own on top ([createFragment]), unless the page was opened to
 * follow its links in place; a link the subclass handles ([handleUrl]), such as an app-scheme link,
 * stays here; any other link (mail, phone …) goes to the app for it.
 */
open class WebModuleFragment : ModuleFragment() {

    lateinit var webView: WebView
        private set

    private var loadingView: View? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_web_module, container, false)
        setupToolbar(view.findViewById(R.id.toolbar))
        loadingView = view.findViewById(R.id.web_loading)
        webView = view.findViewById(R.id.web_view)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                onLink(request.url.toString())

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = onLink(url)

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                loadingView?.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String?) {
                hideLoading()
            }
        }
        if (savedInstanceState != null) webView.restoreState(savedInstanceState)
        else arguments?.getString(ARG_URL)?.let { webView.loadUrl(it) }
        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (this::webView.isInitialized) webView.saveState(outState)
    }

    private fun onLink(url: String): Boolean {
        if (handleUrl(url)) return true
        val scheme = android.net.Uri.parse(url).scheme
        if (scheme.equals("http", true) || scheme.equals("https", true)) {
            if (arguments?.getBoolean(ARG_FOLLOW_LINKS_IN_PLACE) == true) return false
            navigator?.open(createFragment(url), null)
            return true
        }
        try {
            startActivity(IntentFactory.webIntent(requireContext(), url))
        } catch (e: ActivityNotFoundException) {
            // No app opens the link: it is dropped.
        }
        return true
    }

    /** Whether the subclass acted on the link, which then does not load. */
    open fun handleUrl(url: String): Boolean = false

    /** The module for a follow-up page: a web module of the url with this one's title. */
    open fun createFragment(url: String?): WebModuleFragment =
        newInstance(url, arguments?.getString(ARG_TITLE), arguments?.getBoolean(ARG_FOLLOW_LINKS_IN_PLACE) == true)

    fun loadUrl(url: String) {
        webView.loadUrl(url)
    }

    /** Loads the page anew, as after the user's account changed. */
    fun reloadAccount() {
        webView.reload()
    }

    fun hideLoading() {
        loadingView?.visibility = View.GONE
    }

    companion object {
        private const val ARG_URL = "url"
        private const val ARG_TITLE = "module_title"
        private const val ARG_FOLLOW_LINKS_IN_PLACE = "follow_links_in_place"

        /** The page of the url under the title; with followLinksInPlace, its links to web pages load in this module. */
        @JvmStatic
        @JvmOverloads
        fun newInstance(url: String?, title: String?, followLinksInPlace: Boolean = false) = WebModuleFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_URL, url)
                putString(ARG_TITLE, title)
                putBoolean(ARG_FOLLOW_LINKS_IN_PLACE, followLinksInPlace)
            }
        }
    }
}
