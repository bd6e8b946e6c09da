package com.zendelix.showcase.framework.navigation

import android.view.MenuItem
import androidx.fragment.app.Fragment
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.verbose.KnowledgePage
import com.zendelix.showcase.modules.DetailPageFragment

object NavigationHelper {

    /** The knowledge pages the app explains things on. */
    enum class NavigationTarget { CHALLENGES_DISQUALIFIED_TRACKS }

    /**
     * Shows the module where the user logs in.
     */
    @JvmStatic
    fun openLogin(fragment: Fragment) {
        (fragment.activity as? Navigator)?.switchToModule(LOGIN_MODULE, null)
    }

    private const val LOGIN_MODULE = "community"

    /**
     * A toolbar menu item that carries an intent starts it.
     */
    @JvmStatic
    fun handleMenuItem(fragment: Fragment, item: MenuItem): Boolean {
        val intent = item.intent ?: return false
        fragment.startActivity(intent)
        return true
    }

    /** Opens the content's page on top. */
    @JvmStatic
    fun openSnippet(fragment: Fragment, snippet: OoiSnippet) {
        (fragment.activity as? Navigator)?.open(DetailPageFragment.newInstance(snippet.id, snippet.type), null)
    }

    /** Opens the content's page on top, under the tag. */
    @JvmStatic
    fun openOoi(fragment: Fragment, ooi: OoiDetailed, tag: String?) {
        (fragment.activity as? Navigator)?.open(DetailPageFragment.newInstance(ooi.id, ooi.type), tag)
    }

    /** Opens the knowledge page of the config on top. */
    @JvmStatic
    fun navigate(fragment: Fragment, config: KnowledgePage.KnowledgePageConfig) {
        (fragment.activity as? Navigator)?.open(KnowledgePage.newInstance(config), null)
    }
}
