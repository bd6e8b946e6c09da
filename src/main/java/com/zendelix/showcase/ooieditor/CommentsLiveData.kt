/*
 * Edit view model for one comment from the comments repository, with no foreign repository and no
 * extra intent filters. applyChanges runs the caller's block on a builder made from the comment
 * and returns the newly built comment instead of the one passed in.
 */
package com.zendelix.showcase.ooieditor

import android.app.Application
import android.os.Bundle
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder

class CommentsLiveData(application: Application, ooiId: String?, initialArgs: Bundle?) :
    OoiEditViewModel<Comment>(
        application,
        RepositoryManager.instance(application).comments,
        foreignRepository = null, ooiId = ooiId,
        initialArgs = initialArgs,
        intentFilters = null
    ) {

    override fun applyChanges(data: Comment, block: (OoiDetailedBuilder<*, *>) -> Unit): Comment {
        return data.newBuilder().apply {
            block.invoke(this)
        }.build()
    }

}
