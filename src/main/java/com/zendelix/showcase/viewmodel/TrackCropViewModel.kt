/*
 * Lets a user trim a recorded track to a sub-range and keeps the cut as start and end times. When
 * a track loads, onTrackLoaded turns an already-cut track back into its original path and stores
 * the full time span. updatePreview then builds a CropState holding 201 evenly spaced points along
 * the line. applyCropRange maps two 0..1 range values onto those samples, splits the track at the
 * chosen points, drops the segments outside them and pushes the shorter path through update, while
 * computeCutTimes sets cutStartTime and cutEndTime. saveCrop writes those times and a path built
 * from the loaded one into the model and closes the editor, and applyCropRange does nothing until
 * a crop state has been posted.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fasterxml.jackson.databind.JsonNode
import com.zendelix.sdk.OAX
import com.zendelix.sdk.RoutingModule
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.ooieditor.OoiEditViewModel
import com.zendelix.showcase.viewmodel.EditViewModelBase.EditorAction
import com.zendelix.showcase.framework.icons.LiveDataUtils
import com.zendelix.showcase.framework.icons.SafeBuilders
import com.zendelix.showcase.framework.icons.getSummaryMetrics
import com.zendelix.showcase.framework.icons.indexOfSegment
import com.zendelix.showcase.location.AddressElevationCache
import com.zendelix.showcase.location.RoutingProcessor
import com.zendelix.showcase.location.TourPathEditor
import com.zendelix.units.Units
import kotlin.math.roundToInt

class TrackCropViewModel(application: Application) : BaseTrackViewModel(application) {
    /**
     * Runs the crop preview job started in updatePreview; onCleared cancels it.
     */
    private val oaxClient: OAX = OAX(application)
    /**
     * Null until the first preview is posted; applyCropRange returns early while it is null.
     */
    private val cropState: MutableLiveData<CropState?> = MutableLiveData()
    /**
     * Sample positions are i / 200 for i in 0..200, so the crop moves in steps of 0.5 % of the
     * measured length, and applyCropRange maps a range value r to the index round(r * 200).
     */
    val sampleCount = 201

    /**
     * The loaded track, after onTrackLoaded has turned a cut track back into its original path;
     * resetCrop and a full range restore the model to this value.
     */
    var track: Track? = null
        private set

    /**
     * Set only by applyCropRange for a partial range; cleared by resetCrop, a full range and
     * saveCrop.
     */
    var isModified: Boolean = false
        private set
    fun getCropState(): LiveData<CropState?> {
        return cropState
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels the client once the view model is discarded, so the preview job it runs stops
        // with it.
        oaxClient.cancel()
    }

    override fun loadTrack(
        application: Application,
        trackId: String?,
        extras: Bundle?
    ): OoiEditViewModel<Track> {
        val ret =
            super.loadTrack(
                application,
                trackId,
                extras
            )
        // Registers onTrackLoaded on the returned model, so the track, cut span and preview are
        // set up once the track arrives.
        LiveDataUtils.observeForever(
            ret
        ) { track: Track? -> this.onTrackLoaded(track) }
        return ret
    }

    private fun onTrackLoaded(ooi: Track?) {
        var ooi = ooi
        // A null track leaves track, the cut times and the crop state unchanged.
        if (ooi == null) {
            return
        }

        // If the track is already trimmed create a merged track
        if (ooi.path?.original != null && (ooi.path?.original?.meta != null) && (ooi.path
                ?.meta?.summary?.cutStartTime != null) && (ooi.path
                ?.meta?.summary?.cutEndTime != null)
        ) {

            // Construct a new path from original content
            val pathLocal = ooi.path.original
            // The working path takes the original's meta and segments, so the whole recording can
            // be cropped again, and keeps the original for saving.
            val path = ooi.path.newBuilder()
                .meta(pathLocal.meta)
                .segments(pathLocal.segments)
                .original(pathLocal)
                .build()

            // Update the in-memory model
            val metrics: Metrics? = path.getSummaryMetrics()
            // keep the speed information intact
            val newMetrics = metrics?.newBuilder()?.speed(ooi.metrics?.speed)?.build()
            // Keeps the shown model in step with the swapped path, so point, bbox and metrics
            // describe the uncut line.
            update {
                this.point(path.point)
                this.path(path)
                this.bbox(path.bbox)
                this.metrics(newMetrics)
            }

            // Update the loaded track
            ooi = ooi.newBuilder()
                .path(path)
                .metrics(newMetrics)
                .point(path.point)
                .build()
        }
        // Stored only after the swap, so later resets restore the uncut track.
        this.track = ooi
        // Starts the crop at the full recorded span, 0 to last time minus first time.
        cutEndTime = calculateTimeOffset(this.track?.path?.segments ?: listOf())
        // Built from the swapped track, so the preview samples the whole recording.
        updatePreview(this.track ?: ooi)
    }

    /**
     * Returns the time from the first time of the first feature to the last time of the last
     * feature, or 0 when there are no segments, either end feature is missing, or its times don't
     * line up with its coordinates. With first times [1000, …] and last times […, 61000] the
     * result is 60000.
     */
    private fun calculateTimeOffset(segments: List<Segment>): Long {
        if (segments.isEmpty()) {
            return 0L
        }
        val firstFeature = segments.firstOrNull()?.main?.features?.firstOrNull() ?: return 0L

        val lastFeature = segments.lastOrNull()?.main?.features?.lastOrNull() ?: return 0L

        val firstTimes =
            firstFeature.properties?.path("times")?.map { obj: JsonNode -> obj.asLong() }
                ?: listOf()
        val lastTimes = lastFeature.properties?.path("times")?.map { obj: JsonNode -> obj.asLong() }
            ?: listOf()

        // Each end feature needs exactly one time per coordinate and at least one time; a missing
        // "times" property maps to an empty list and fails this check.
        if (!(firstTimes.size == firstFeature.joinedCoordinates().size
                    && lastTimes.size == lastFeature.joinedCoordinates().size
                    && lastTimes.lastOrNull() != null
                    && firstTimes.lastOrNull() != null)
        ) {
            return 0L
        }

        return lastTimes.last() - firstTimes.first()
    }

    /**
     * Offsets from the track's first time, in the unit of the times arrays, which recordedMinutes
     * converts as milliseconds; a start of 0 means the track start.
     */
    var cutStartTime: Long = 0
        private set
    /**
     * Holds the full span after load and reset, so an unchanged crop ends at the last recorded
     * time.
     */
    var cutEndTime: Long = 0
        private set

    fun resetCrop() {
        isModified = false
        cutStartTime = 0
        cutEndTime = calculateTimeOffset(track?.path?.segments ?: listOf())
        // Puts the loaded track back into the model, undoing any applied crop.
        mutableOoiData().value = track
    }

    private fun updatePreview(ooi: Track) {
        // buildCropState runs inside the block, and the state it returns is passed to
        // postCropState in the async callback.
        oaxClient.util().block {
            this.buildCropState(
                ooi
            )
        }.async { state: CropState? ->
            this.postCropState(
                state
            )
        }
    }

    /**
     * totalLength is the sum of straight-line distances between consecutive points, a pause
     * segment's gap (its first step, from the last fix before the pause to the first after it)
     * left out, as the track's length leaves it out.
     * distanceErrorFactor scales it to the summary length, so a 10500 m summary over 10000 m of
     * geometry gives 1.05. Without coordinates the divisor is 0 and the Double result is Infinity,
     * or NaN when the summary length is also 0.
     */
    private fun buildCropState(ooi: Track): CropState {
        // Accumulated as Float and widened to Double only when passed to findCropLocation.
        var totalLength = 0f
        if (ooi.path != null && ooi.path.segments != null) {
            for (segment in ooi.path.segments) {
                var lastLocation: ApiLocation? = null
                // The first coordinate of a pause segment is dropped, so its first step, the gap
                // across the pause, adds nothing.
                for (location in segment.main.joinedCoordinates().drop(if (segment.meta.isPauseSegment) 1 else 0)) {
                    if (lastLocation != null) {
                        totalLength += lastLocation.distanceTo(location)
                    }
                    lastLocation = location
                }
            }
        }
        val actualLength: Double = ooi.path?.meta?.summary?.length ?: 0.0
        // Computed before any sampling, so applyCropRange can rescale kept lengths with the same
        // factor.
        val distanceErrorFactor: Double = actualLength / totalLength

        val cropLocations = arrayListOf<CropLocation?>()
        // Index 0 gives position 0.0 and index 200 gives 1.0; every index gets an entry, null
        // where no point is found.
        for (i in 0..<sampleCount) {
            val position = i / (sampleCount - 1.0)
            val cropLocation = findCropLocation(
                ooi,
                position,
                totalLength.toDouble()
            )
            cropLocations.add(cropLocation)
        }

        return CropState(
            ooi,
            cropLocations,
            distanceErrorFactor
        )
    }

    private fun postCropState(state: CropState?) {
        // Uses setValue, which LiveData allows only on the main thread.
        this.cropState.value = state
    }

    /**
     * @param position between 0.0 and 1.0
     * @param length the line's length, as buildCropState measures it
     */
    private fun findCropLocation(ooi: Track, position: Double, length: Double): CropLocation? {
        // Starts null and is set at most once; the outer loop stops as soon as it is set.
        var cropLocation: CropLocation? = null

        // A zero or negative length, such as a track without coordinates, yields no location for
        // any sample.
        if (length <= 0) {
            return null
        }

        // For a length of 1000 and position 0.25 the search distance is 250.
        val searchLength = position * length
        var totalLength = 0.0

        segmentLoop@ for (segment in ooi.path.segments) {
            if (cropLocation != null) {
                break
            }

            // Skips a whole segment by its stored length when the search distance lies beyond it;
            // otherwise its points are walked one step at a time.
            if (searchLength > totalLength + segment.length) {
                totalLength += segment.length
                continue
            }

            val locations = segment.main.joinedCoordinates()
            for ((pointNumber, location) in locations.withIndex()) {
                // Index 0 has no previous point to measure from, so every location found has an
                // index of at least 1.
                if (pointNumber == 0) {
                    // skip the first point
                    continue
                }

                if (pointNumber > locations.size) {
                    continue@segmentLoop
                }

                val lastLocation = locations[pointNumber - 1]
                totalLength += location.distanceTo(lastLocation).toDouble()

                // Picks the first point whose accumulated distance reaches the search distance:
                // with steps summing to 100, 240 and 260, a search for 250 returns index 3. At
                // position 0 this is index 1 of the first segment searched.
                if (cropLocation == null && totalLength >= searchLength) {
                    cropLocation = CropLocation(
                        segment.id,
                        location,
                        pointNumber
                    )
                    break
                }
            }
        }

        // Null when the walk ends before the search distance is reached.
        return cropLocation
    }

    fun applyCropRange(startRange: Double, endRange: Double) {
        val track = this.track ?: return

        // A track without a summary can't be cropped.
        if (track.path == null || track.path.meta == null || track.path
                .meta.summary == null
        ) {
            return
        }

        val state = cropState.value
        if (state == null) {
            return
        }

        val cropLocations: List<CropLocation?> = state.cropLocations

        // A range of 0.25 gives index 50, and 0.999 rounds to 200.
        val startPosition = (startRange * (sampleCount - 1)).roundToInt()
        val endPosition = (endRange * (sampleCount - 1)).roundToInt()
        // Rejects ranges outside 0..1 or reversed; a range of 0 to 1 passes.
        if (startRange < 0 || startRange > endRange || endRange > 1
            || startPosition > cropLocations.size || endPosition > cropLocations.size
        ) {
            return
        }

        // The full range restores the loaded model and resets the cut times to span the
        // whole recording.
        if (startPosition == 0 && endPosition == sampleCount - 1) {
            cutStartTime = 0
            cutEndTime = calculateTimeOffset(track.path.segments)
            isModified = false
            mutableOoiData().value = track
            return
        }

        isModified = true

        val startLocation: CropLocation?
        val endLocation: CropLocation?

        startLocation = if (startPosition == 0) {
            null
        } else {
            cropLocations[startPosition]
        }

        endLocation = if (endPosition == sampleCount - 1) {
            null
        } else {
            cropLocations[endPosition]
        }

        val addressCache = AddressElevationCache(getApplication<Application>())

        // The recorded average speed, or the routing default when the track has none, is handed to
        // each split.
        val speed = track.metrics?.speed?.average ?: RoutingModule.DEFAULT_ROUTING.speed.default

        var startSegmentId = startLocation?.segmentId
        var endSegmentId = endLocation?.segmentId

        // Get a copy where the segment to crop is available
        var tempTrack: Track? = track

        // A null result from splitTrackSegment abandons the crop with the model unchanged.
        if (startLocation != null) {
            val id = startSegmentId ?: startLocation.segmentId
            // The start split is made on the loaded track with the sample's segment id and point.
            tempTrack = TourPathEditor.splitTrackSegment(
                track, id, startLocation.point,
                0.0, speed, addressCache,
                track.category
            )
            if (tempTrack == null) {
                return
            }
        }

        if (endLocation != null) {
            // If the start split changed the segment count, the end segment's index is shifted by
            // the difference: with 6 segments becoming 7, an end segment at index 3 is looked up
            // at index 4.
            if (tempTrack!!.path.segments.size != track.path.segments.size) {
                val index = track.path.indexOfSegment(endLocation.segmentId)
                val newIndex = index + (tempTrack.path.segments.size - track.path
                    .segments.size)
                // A shifted index at or past the last segment abandons the crop with the model
                // unchanged.
                if (newIndex >= tempTrack.path.segments.size - 1) {
                    // Track points to the last segment
                    return
                }
                endSegmentId = tempTrack.path.segments[newIndex].id
            }

            val id = endSegmentId ?: endLocation.segmentId
            tempTrack = TourPathEditor.splitTrackSegment(
                tempTrack, id, endLocation.point,
                0.0, speed, addressCache,
                track.category
            )
            if (tempTrack == null) {
                return
            }
        }

        val builder = tempTrack!!.path.newBuilder()

        // Remove segments to the start location
        var startRemoveCount = 0
        // Drops the start segment and every segment before it, counting them so the end removal
        // can work in the shortened builder.
        if (startSegmentId != null) {
            val index = tempTrack.path.indexOfSegment(startSegmentId)
            if (index >= 0) {
                for (i in 0..index) {
                    builder.remove(0)
                    startRemoveCount++
                }
            }
        }

        // Remove segments to the end location
        if (endSegmentId != null) {
            // Removal begins one past the end segment's position in the shortened builder. Each
            // remove(index) drops the next trailing segment until the builder's remaining length
            // is reached.
            val index =
                tempTrack.path.indexOfSegment(endSegmentId) + 1 - startRemoveCount
            // With 8 segments, 3 removed at the start and the end segment at 5, index is 3 and two
            // removals at index 3 leave the original segments 3 to 5.
            if (index >= 0 && index < tempTrack.path.segments.size - startRemoveCount) {
                for (i in index..<tempTrack.path.segments.size - startRemoveCount) {
                    builder.remove(index)
                }
            }
        }

        // Sets cutStartTime and cutEndTime as a side effect; the returned pair only decides
        // whether the summary is rewritten.
        val times = computeCutTimes(startLocation, endLocation, startRange, endRange)

        // Cut times and the kept part's figures go into the summary only when computeCutTimes finds
        // a non-zero time: the summary of the kept line, its length what was walked on it (the
        // kept pause segments' gaps left out) rescaled, its duration the time recorded on the kept
        // segments.
        if (times != null) {
            val keptPath = builder.build()
            val kept = RoutingProcessor.smoothPath(keptPath, addressCache).meta.summary
            val gaps = keptPath.segments.filter { it.meta.isPauseSegment }
                .sumOf { pause -> pause.main.joinedCoordinates().take(2).zipWithNext { a, b -> a.distanceTo(b).toDouble() }.sum() }
            // The summary takes the fields computeCutTimes set, not the returned pair.
            var summary = kept.newBuilder()
                .cutEndTime(cutEndTime)
                .cutStartTime(cutStartTime)
                .length((kept.length - gaps) * (getCropState().value?.distanceErrorFactor ?: 1.0))
                .duration(recordedMinutes(keptPath.segments))
                .build()
            val meta = tempTrack.path.meta.newBuilder()
                .summary(summary)
                .build()
            builder.meta(meta)
        }

        val mergedPath = builder.build()

        // Replace the path objects on the UI
        val finalPath = TourPathEditor.appendSegmentAtEnd(mergedPath)
        update {
            point(finalPath.point)
            path(finalPath)
            bbox(finalPath.bbox)
            metrics(finalPath.getSummaryMetrics())
        }

    }

    /**
     * The minutes between the first and last time of each line of the segments: the time recorded
     * on them. A pause segment's line starts at the last fix before the pause, so its time counts
     * from its second point, the first fix after the pause (its times may lack the first point's),
     * as the whole track's duration leaves the pause out.
     */
    private fun recordedMinutes(segments: List<Segment>): Double = Units.time().millisToMinutes(
        segments.sumOf { segment ->
            segment.main.features.sumOf { feature ->
                val times = feature.properties?.path("times")?.map { it.asLong() } ?: listOf()
                // For a pause segment with 5 coordinates and 5 times, counting starts at index 1;
                // with only 4 times it starts at index 0. A negative result is clamped to 0.
                val first = if (segment.meta.isPauseSegment) times.size - feature.joinedCoordinates().size + 1 else 0
                // A feature without times adds 0.
                times.getOrNull(first.coerceAtLeast(0))?.let { times.last() - it } ?: 0L
            }
        })

    /**
     * Walks the features in order, adding each whole duration to offset until it reaches a feature
     * of the start or end segment. It then sets the field to offset plus that point's time minus
     * the feature's first time. For example, with a 600000 offset and start times [700000, 760000,
     * 820000] at index 2, cutStartTime becomes 720000, and the time between features is left out.
     */
    private fun computeCutTimes(
        startLocation: CropLocation?,
        endLocation: CropLocation?,
        startRange: Double,
        endRange: Double
    ): Pair<Long, Long>? {
        var cutStartTime: Long = 0
        var cutEndTime: Long = 0

        val track = this.track ?: return null

        // Cleared first, so a cut with no located start or end stays at 0 in the fields.
        this.cutStartTime = 0
        this.cutEndTime = 0

        var hasTimes = true
        // The time from the track's first time to the current feature's first time.
        var offset = 0L
        for (segment in track.path.segments) {
            if (!hasTimes) {
                break
            }

            for (feature in segment.main.features) {
                val times =
                    feature.properties?.path("times")?.map { obj: JsonNode -> obj.asLong() }
                        ?: listOf()
                // A single feature whose time count doesn't match its coordinate count switches
                // the whole calculation to the proportional fallback.
                if (times.size != feature.joinedCoordinates().size) {
                    hasTimes = false
                    break
                }

                // Features in segments holding neither cut point add their whole duration to the
                // offset of the cuts after them.
                if (startLocation?.segmentId != segment.id && endLocation?.segmentId != segment.id) {
                    offset += times.last() - times.first()
                    continue
                }

                if (startLocation != null && startLocation.segmentId == segment.id && times.size > startLocation.locationNumber) {
                    cutStartTime = times[startLocation.locationNumber]
                    // A 0 time at the cut point is replaced by the next non-zero time in the
                    // feature.
                    if (cutStartTime == 0L) {
                        for (i in startLocation.locationNumber + 1..<times.size) {
                            if (times[i] != 0L) {
                                cutStartTime = times[i]
                                break
                            }
                        }
                    }
                    this.cutStartTime = offset + cutStartTime - times.first()
                }
                if (endLocation != null && endLocation.segmentId == segment.id && times.size > endLocation.locationNumber) {
                    cutEndTime = times[endLocation.locationNumber]
                    if (cutEndTime == 0L) {
                        for (i in endLocation.locationNumber + 1..<times.size) {
                            if (times[i] != 0L) {
                                cutEndTime = times[i]
                                break
                            }
                        }
                    }
                    this.cutEndTime = offset + cutEndTime - times.first()
                }
                // These fallbacks only change the local values used for the return, so a crop
                // without a start point still returns a pair.
                if (cutStartTime == 0L) {
                    val firstFeature =
                        track.path.segments.firstOrNull()?.main?.features?.firstOrNull()
                    val firstTimes =
                        firstFeature?.properties?.path("times")?.map { obj: JsonNode -> obj.asLong() }
                            ?: listOf()
                    val firstTime = firstTimes.firstOrNull() ?: 0L
                    cutStartTime = firstTime
                }
                if (cutEndTime == 0L) {
                    val lastFeature =
                        track.path.segments.lastOrNull()?.main?.features?.lastOrNull()
                    val lastTimes =
                        lastFeature?.properties?.path("times")?.map { obj: JsonNode -> obj.asLong() }
                            ?: listOf()
                    val lastTime = lastTimes.lastOrNull() ?: 0L
                    cutEndTime = lastTime
                }
                offset += times.last() - times.first()
            }
        }

        // Falls back to splitting the span in proportion to the range: a span of 3600000 with
        // 0.25..0.75 gives 900000 and 2700000. calculateTimeOffset checks only the two end
        // features, so it can still return a span here; when it returns 0, both cuts are 0 and the
        // method returns null.
        if (!hasTimes) {
            val timeOffset: Double = calculateTimeOffset(track.path.segments).toDouble()
            cutStartTime = (startRange * timeOffset).toLong()
            this.cutStartTime = cutStartTime
            cutEndTime = (endRange * timeOffset).toLong()
            this.cutEndTime = cutEndTime
        }

        // An end at the track's end leaves the field at 0, so it is set to the full span.
        if (this.cutEndTime == 0L) {
            this.cutEndTime = calculateTimeOffset(track.path.segments)
        }

        if (cutStartTime != 0L || cutEndTime != 0L) {
            return Pair(cutStartTime, cutEndTime)
        }
        return null
    }

    fun saveCrop() {
        // Reads the shown model, which holds any crop applied by applyCropRange.
        val ooi = ooiData().value

        if (ooi == null || ooi.path == null) {
            return
        }

        val trackPath = track?.path
        if (trackPath != null && trackPath.meta?.summary != null) {
            // Only a track whose loaded summary has no cut times gets a new original path and cut
            // times written; otherwise the editor just closes.
            if (trackPath.meta?.summary?.cutStartTime == null && trackPath
                    .meta?.summary?.cutEndTime == null
            ) {
                // Create the original Path
                val originalPath = SafeBuilders.newBuilder(
                    trackPath.original
                ).from(
                    trackPath
                ).build()

                // Writes the fields as they were last set by load, reset or computeCutTimes.
                val summary = ooi.path.meta?.summary?.newBuilder()
                    ?.cutStartTime(cutStartTime)
                    ?.cutEndTime(cutEndTime)
                    ?.build()
                val meta = ooi.path.meta?.newBuilder()
                    ?.summary(summary ?: ooi.path.meta?.summary)
                    ?.build()

                val pathLocal = ooi.path
                val path = pathLocal.newBuilder()
                    .meta(meta ?: pathLocal.meta)
                    .original(originalPath)
                    .build()

                // Update the in-memory model
                update {
                    this.path(path)
                    this.point(path.point)
                    this.bbox(path.bbox)
                    this.metrics(path.getSummaryMetrics())
                }
            }
        }

        isModified = false
        // Sent whether or not the model was rewritten above.
        sendEditorAction(EditorAction.CLOSE_SAVED)
    }

    /**
     * Built once per preview; cropLocations has sampleCount entries, and distanceErrorFactor
     * rescales measured lengths to the summary length.
     */
    class CropState(
        private val track: Track, val cropLocations: List<CropLocation?>,
        val distanceErrorFactor: Double
    )

    /**
     * locationNumber is the point's index within its segment's joined coordinates and is used as
     * an index into that segment's feature times.
     */
    data class CropLocation(
        val segmentId: String,
        val point: ApiLocation,
        val locationNumber: Int
    )
}
