package com.zendelix.showcase.community

import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import com.zendelix.showcase.modules.WebModuleFragment

/**
 * A web module of the community's pages, such as registration and login: their forms keep the
 * visitor's state in cookies, which the page's web view accepts.
 */
open class CommunityWebFragment : WebModuleFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        CookieManager.getInstance().run {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, true)
        }
    }
}
