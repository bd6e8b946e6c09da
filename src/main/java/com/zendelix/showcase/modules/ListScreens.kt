/*
 * create builds a ListScreenFragment with a title argument and hands it the list fragment through
 * a plain field. The screen adds that list as a child in its first view creation and then clears
 * the field. The screen implements the callbacks of both SnippetListFragment and
 * AudioGuidesNearbyFragment. A snippet row opens through NavigationHelper, and an audio guide's
 * play overlay starts the player.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment
import com.zendelix.alpenverein.R
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.audioguide.AudioGuidesNearbyFragment
import com.zendelix.showcase.content.audioguide.player.AudioPlayerManager
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.navigation.NavigationHelper

/**
 * Screens that show one list under a title; a tap on a row opens its content's page.
 */
object ListScreens {

    @JvmStatic
    fun create(title: String, list: Fragment): Fragment = ListScreenFragment().apply {
        arguments = Bundle().apply { putString("module_title", title) }
        // Not stored in the arguments, so a screen recreated by the system starts with list null
        // and relies on the child manager having kept the list.
        this.list = list
    }

    class ListScreenFragment : ModuleFragment(), SnippetListFragment.SnippetListener, AudioGuidesNearbyFragment.FragmentItemClickListener {

        /** The list to show, until it is added. */
        var list: Fragment? = null

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val view = inflater.inflate(R.layout.fragment_list_screen, container, false)
            setupToolbar(view.findViewById(R.id.toolbar))
            // Added only while the field is set; clearing it afterward means a later view
            // recreation does not replace the child already held by childFragmentManager.
            list?.let { childFragmentManager.beginTransaction().replace(R.id.list_screen_container, it).commit() }
            list = null
            return view
        }

        override fun onSnippetItemSelected(fragment: SnippetListFragment, item: OoiSnippet) = NavigationHelper.openSnippet(this, item)

        /**
         * Returning false leaves action-mode menu items unhandled by this screen.
         */
        override fun onSnippetActionItemClicked(fragment: SnippetListFragment, actionMode: ActionMode, item: MenuItem) = false

        override fun onActionModeStarted(mode: ActionMode) {}

        override fun onActionModeFinished(mode: ActionMode) {}

        /** The play overlay of an audio guide's row plays the guide. */
        override fun onItemClick(fragment: AudioGuidesNearbyFragment, item: OoiDetailed) = AudioPlayerManager.getInstance(requireContext()).play(item)
    }
}
