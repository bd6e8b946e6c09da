package com.zendelix.showcase.content.snippet

import androidx.fragment.app.Fragment

/**
 * The list of snippets (the rows' actions only, here).
 */
class SnippetListFragment : Fragment() {

    enum class Action { CHALLENGE_SIGNUP }
}
