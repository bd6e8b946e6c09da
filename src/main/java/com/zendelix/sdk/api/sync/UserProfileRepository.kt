/*
 * Syncs the single user profile. Listing ids and fetching objects both load the profile and give a
 * one-element list, whatever ids are asked for. Creating and deleting on the server always answer
 * CONTINUE_WITH_OBJECT_ERROR without data. An update saves the whole JSON and returns what the
 * server gives back. Every backend id maps to the fixed local id, so the profile is always stored
 * under "user_profile".
 */
package com.zendelix.sdk.api.sync

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.diff.SyncPatch
import com.zendelix.sdk.api.sync.engine.DeleteResultObject
import com.zendelix.sdk.api.sync.engine.ResultObject
import com.zendelix.sdk.api.sync.engine.SyncData
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.objects.ooi.verbose.User

/**
 * The logged-in user's profile, fetched from the community and stored under one local id. Only its
 * account settings (such as the private zones) are changed here and sent back; the rest is
 * changed on the platform.
 */
class UserProfileRepository internal constructor(oa: OAX) : Repository<User>(oa, Type.USER_PROFILE) {

    override fun fetchAllIds(): SyncData<List<ResultIdObject>> = loadProfile { user ->
        listOf(ResultIdObject(user.id, SyncUtils.getMetaLastModifiedAt(user) ?: "missing_timestamp"))
    }

    /**
     * The ids are ignored; the profile is loaded again.
     */
    override fun fetchObjectsFromServer(ids: List<String>): SyncData<List<ResultObject>> = loadProfile { user ->
        listOf(ResultObject(user.id, dbJson.asJson(user), dbJson.asSnippetJson(user), SyncUtils.getMetaLastModifiedAt(user)))
    }

    private fun <R> loadProfile(result: (User) -> R): SyncData<R> = profileOf(getOA().communityX().synchronization().loadUserProfile().sync(), result)

    private fun <R> profileOf(answer: CommunityResult<User>?, result: (User) -> R): SyncData<R> {
        // A null answer or one without data gives NOT_LOGGED_IN when the community reports that,
        // and NETWORK_ERROR otherwise.
        val user = answer?.data
            ?: return SyncData(null, if (answer?.error == CommunityResult.Error.NOT_LOGGED_IN) SyncError.NOT_LOGGED_IN else SyncError.NETWORK_ERROR)
        return SyncData(result(user), null)
    }

    override fun createObjectOnServer(data: ObjectNode, lastModifiedAt: String) = SyncData<ResultObject>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR)

    /**
     * The patches and lastModifiedAt are not used; the server's answer becomes the stored profile.
     */
    override fun updateObjectOnServer(id: String, data: ObjectNode, patches: List<SyncPatch>, lastModifiedAt: String) =
        profileOf(getOA().communityX().synchronization().saveUserProfile(data).sync()) { user ->
            ResultObject(user.id, dbJson.asJson(user), dbJson.asSnippetJson(user), SyncUtils.getMetaLastModifiedAt(user))
        }

    override fun deleteObjectOnServer(id: String, data: ObjectNode) = SyncData<DeleteResultObject>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR)

    /**
     * Whatever the backend id, the profile maps to this one local id, which is the id
     * RepositoryUtils loads it by.
     */
    override fun localIdFor(backendId: String): String = userProfileDefaultLocalId()

    companion object {
        @JvmStatic
        fun userProfileDefaultLocalId() = "user_profile"
    }
}
