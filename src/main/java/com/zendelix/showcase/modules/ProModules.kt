package com.zendelix.showcase.modules

import androidx.fragment.app.Fragment

/** The modules of the Pro offer. */
object ProModules {

    /** The web page about Pro at the url (which tells the page the user's level). */
    @JvmStatic
    fun pageModule(url: String): Fragment = WebModuleFragment.newInstance(url, null)
}
