package com.zendelix.sdk.api.sync

import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * Questions on contents answered from the local store.
 */
class RepositoryUtils internal constructor(private val manager: RepositoryManager) {

    /** The content is the signed-in user's own: made here and not on the server yet, or owned by the user of the synced profile. */
    fun isOwnedContent(ooi: OoiDetailed): Boolean {
        if (isUnsyncedContent(ooi)) return true
        val owner = ooi.json.path("owner").asText().takeIf { it.isNotEmpty() } ?: return false
        return manager.userProfile.load(UserProfileRepository.userProfileDefaultLocalId())?.sync()?.id == owner
    }

    /** The content was made here and is not on the server yet: it has no backend id. */
    fun isUnsyncedContent(ooi: OoiDetailed): Boolean = SyncUtils.getBackendId(ooi) == null
}
