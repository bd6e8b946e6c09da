/*
 * Syncs the user's comments between the local store and the community synchronization service, and
 * finds which comment and rating the user gave a content. Each sync hook makes a blocking
 * community call and passes its CommunityResult through syncData. syncData turns data into a
 * result and anything else into a sync error. resultOf turns each returned comment into the stored
 * JSON, the snippet and the last-modified time.
 */
package com.zendelix.sdk.api.sync

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.DocumentStore.State
import com.zendelix.sdk.api.sync.diff.SyncPatch
import com.zendelix.sdk.api.sync.engine.DeleteResultObject
import com.zendelix.sdk.api.sync.engine.ResultObject
import com.zendelix.sdk.api.sync.engine.SyncData
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.objects.ooi.verbose.Comment

/**
 * The comments the user wrote, kept with their community account.
 */
class CommentsRepository internal constructor(oa: OAX) : Repository<Comment>(oa, Type.COMMENTS) {

    /**
     * A getter, so each use asks getOA() for the synchronization service again.
     */
    private val community get() = getOA().communityX().synchronization()

    /**
     * The user's comment on the content and the rating it gives, as (comment id, rating); the
     * newest where there are several, null where there is none. Runs on the calling thread.
     */
    fun getAssessmentFor(ooiId: String): Pair<String?, Double?>? =
        syncEngine.documents().filter { it.state != State.DELETED }
            .map { dbJson.fromJson(it.json, Comment::class.java) }
            .filter { it.relatedOoi?.id == ooiId }
            .maxByOrNull { it.meta?.timestamp?.createdAt.orEmpty() }
            ?.let { Pair(SyncUtils.getBackendId(it) ?: SyncUtils.getLocalId(it), it.rating) }

    /**
     * A new, empty comment.
     */
    override fun newItem(bundle: android.os.Bundle?): Comment = Comment(com.zendelix.sdk.objects.JsonObject.emptyJson().put("type", "comment"))

    /**
     * An id without a last-modified time gets the "missing_timestamp" placeholder. Repository's
     * pull compares that string with the stored time, so such an item counts as changed whenever
     * its stored time differs from it.
     */
    override fun fetchAllIds(): SyncData<List<ResultIdObject>> = syncData(community.loadCommentIds().sync()) { answer ->
        answer.contents.map { ResultIdObject(it.id, SyncUtils.getLastModifiedAt(it) ?: "missing_timestamp") }
    }

    override fun fetchObjectsFromServer(ids: List<String>): SyncData<List<ResultObject>> =
        syncData(community.loadComments(ids).sync()) { comments -> comments.map(::resultOf) }

    /**
     * Create and update differ only in the id given to saveComment: null here, the backend id in
     * updateObjectOnServer. Patches and lastModifiedAt are never sent.
     */
    override fun createObjectOnServer(data: ObjectNode, lastModifiedAt: String): SyncData<ResultObject> =
        syncData(community.saveComment(null, data).sync(), ::resultOf)

    override fun updateObjectOnServer(id: String, data: ObjectNode, patches: List<SyncPatch>, lastModifiedAt: String): SyncData<ResultObject> =
        syncData(community.saveComment(id, data).sync(), ::resultOf)

    /**
     * Once the community call gives data, the result names the deleted id with null as its second
     * value.
     */
    override fun deleteObjectOnServer(id: String, data: ObjectNode): SyncData<DeleteResultObject> =
        syncData(community.deleteComment(id).sync()) { DeleteResultObject(id, null) }

    private fun resultOf(comment: Comment) =
        ResultObject(comment.id, dbJson.asJson(comment), dbJson.asSnippetJson(comment), SyncUtils.getMetaLastModifiedAt(comment))

    /**
     * Data present gives SyncData(mapped data, null). Otherwise the error is NOT_LOGGED_IN only
     * when the community reports it, and NETWORK_ERROR for any other error or a null result.
     */
    private fun <T, R> syncData(result: CommunityResult<T>?, data: (T) -> R): SyncData<R> = result?.data?.let { SyncData(data(it), null) }
        ?: SyncData(null, if (result?.error == CommunityResult.Error.NOT_LOGGED_IN) SyncError.NOT_LOGGED_IN else SyncError.NETWORK_ERROR)
}
