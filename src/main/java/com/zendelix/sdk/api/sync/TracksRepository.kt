package com.zendelix.sdk.api.sync

import android.os.Bundle
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.diff.SyncPatch
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.objects.JsonObject
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.ooi.verbose.Track

/**
 * The tracks the user recorded, kept with their community account; a track goes to the server only
 * once the user lets it sync.
 */
class TracksRepository internal constructor(oa: OAX) : ContentRepository<Track>(oa, Type.TRACKS) {

    /**
     * A new track from the arguments: title, category_id and category_title, and allowed_to_sync.
     */
    override fun newItem(bundle: Bundle?): Track {
        val json = JsonObject.emptyJson().put("type", "track")
        bundle?.getString("title")?.let { json.put("title", it) }
        bundle?.getString("category_id")?.let { json.putObject("category").put("id", it).put("title", bundle.getString("category_title")) }
        if (bundle?.containsKey("allowed_to_sync") == true) json.put("allowedToSync", bundle.getBoolean("allowed_to_sync"))
        return Track(json)
    }

    override fun create(item: Track): BaseRequest<Track> = super.create(withSummary(item))

    override fun update(item: Track): BaseRequest<Track> = super.update(withSummary(item))

    /* The photos taken while recording: kept in the image store, created on the server when the
     * track syncs. */
    private val images = ImageStore(oa)

    override fun newImage(uri: String, ooiId: String?): com.zendelix.sdk.objects.ooi.verbose.Image = images.newImage(uri, ooiId)

    override fun createObjectOnServer(data: ObjectNode, lastModifiedAt: String): com.zendelix.sdk.api.sync.engine.SyncData<com.zendelix.sdk.api.sync.engine.ResultObject> =
        images.withServerImages(data)?.let { super.createObjectOnServer(it, lastModifiedAt) }
            ?: com.zendelix.sdk.api.sync.engine.SyncData(null, SyncError.NETWORK_ERROR)

    override fun updateObjectOnServer(id: String, data: ObjectNode, patches: List<SyncPatch>, lastModifiedAt: String): com.zendelix.sdk.api.sync.engine.SyncData<com.zendelix.sdk.api.sync.engine.ResultObject> =
        images.withServerImages(data)?.let { super.updateObjectOnServer(id, it, patches, lastModifiedAt) }
            ?: com.zendelix.sdk.api.sync.engine.SyncData(null, SyncError.NETWORK_ERROR)

    /**
     * A recorded path gets the summary of the track's figures (length, ascent and descent in
     * meters, duration in minutes, lowest and highest altitude) with the moving time (minutes) and
     * top speed of its segments; a cropped path keeps the summary it was cropped with.
     */
    private fun withSummary(track: Track): Track {
        val path = track.path
        val metrics = track.metrics
        if (path.meta.inputType != InputType.RECORDED || path.meta.summary.cutStartTime != null || metrics == null) return track
        val figures = path.segments.mapNotNull { it.main.json.get("meta") as? ObjectNode }
        val summary = JsonObject.emptyJson()
            .put("length", metrics.length.toDouble())
            .put("ascent", (metrics.elevation?.ascent ?: 0).toDouble())
            .put("descent", (metrics.elevation?.descent ?: 0).toDouble())
            .put("duration", metrics.duration?.minimal ?: 0.0)
            .put("movingTime", figures.sumOf { it.path("movingTime").asDouble() })
        metrics.elevation?.let { summary.put("minAltitude", it.minAltitude.toDouble()).put("maxAltitude", it.maxAltitude.toDouble()) }
        figures.mapNotNull { it.get("maxSpeed")?.takeIf { n -> n.isNumber }?.asDouble() }.maxOrNull()?.let { summary.put("maxSpeed", it) }
        return track.newBuilder().path(path.newBuilder().meta(path.meta.newBuilder().summary(summary).build()).build()).build()
    }

    /**
     * Tracks the user has not let sync stay here.
     */
    override fun handleQueue(tag: SyncEngineQueueStore.Tag, localId: String, localQueue: List<ObjectNode>): SyncError? =
        if (tag != SyncEngineQueueStore.Tag.DELETE && localQueue.any { !it.path("allowedToSync").asBoolean(true) }) SyncError.CONTINUE_WITH_OBJECT_ERROR else null
}

/**
 * Tracks that others own and share with the user to edit.
 */
class ForeignTracksRepository internal constructor(oa: OAX) : SharedContentRepository<Track>(oa, Type.FOREIGN_TRACKS, Track::class.java)
