package com.zendelix.showcase.community.mypage.groups.overview

import androidx.fragment.app.Fragment
import com.zendelix.alpenverein.R
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.UserProfileRepository
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.snippet.datasource.DataSource
import com.zendelix.showcase.content.snippet.datasource.IdListDataSource
import com.zendelix.showcase.modules.ListScreens
import com.zendelix.showcase.overlays.ListResult

/**
 * The groups the user belongs to, as their stored profile names them.
 */
object UserGroupsModule {

    @JvmField
    val factory = Factory()

    /** The groups of the stored profile, read as the list loads. */
    class UserGroupsDataSource : DataSource() {
        override val type get() = Type.ID_LIST

        override fun load(oax: OAX, startIndex: Int, count: Int): BaseRequest<ListResult<OoiSnippet>> = oax.util().block {
            val user = RepositoryManager.instance(oax.context).userProfile.load(UserProfileRepository.userProfileDefaultLocalId())?.sync()
            IdListDataSource(CollectionUtils.asIdList(user?.groups)).load(oax, startIndex, count).sync()
        }
    }

    class Factory {
        fun newInstance(): Fragment = ListScreens.create("", SnippetListFragment.builder().withDataSource(UserGroupsDataSource()).build())
            .apply { requireArguments().putInt("module_title_id", R.string.my_page_user_groups) }
    }
}
