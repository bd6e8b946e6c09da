/*
 * Builds a list screen of snippets filtered to the type "challenge", titled through the
 * "module_title_id" argument.
 */
package com.zendelix.showcase.modules

import androidx.fragment.app.Fragment
import com.zendelix.alpenverein.R
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.showcase.content.snippet.SnippetListFragment

/**
 * All the challenges the platform offers, to join more.
 */
object AllChallengesFragment {

    /**
     * The title goes into the created fragment's arguments afterwards; requireArguments throws if
     * ListScreens.create returns a fragment without an arguments bundle.
     */
    @JvmStatic
    fun newInstance(): Fragment = ListScreens.create("", SnippetListFragment.builder()
        .withFilter(FilterQueryX.builder().parameter("type", "challenge").build()).build())
        .apply { requireArguments().putInt("module_title_id", R.string.challenges_all) }
}
