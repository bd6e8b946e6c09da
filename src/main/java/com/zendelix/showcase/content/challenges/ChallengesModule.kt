package com.zendelix.showcase.content.challenges

import androidx.fragment.app.Fragment
import com.zendelix.alpenverein.R
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.query.OoiRepositoryQuery
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.modules.ListScreens

/**
 * The challenges of the logged-in user (the only user whose challenges are kept here); without a
 * user the list is empty.
 */
object ChallengesModule {

    @JvmField
    val factory = Factory()

    class Factory {
        fun create(userId: String?): Fragment {
            val query = OoiRepositoryQuery(if (userId != null) Repository.Type.CHALLENGES else null)
            return ListScreens.create("", SnippetListFragment.builder().repositoryQuery(query).build())
                .apply { requireArguments().putInt("module_title_id", R.string.challenges_title_mychallenges) }
        }
    }
}
