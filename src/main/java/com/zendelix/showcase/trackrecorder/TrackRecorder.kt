/*
 * Builds a recorded Track from the location and statistics callbacks of a RouteCourseManager, and
 * can overlay a template tour or track that is loaded from the content service. startTracking must
 * run first: it creates the TrackLiveData and the TourLiveData that merges the track with the
 * template geometry, and the template methods throw until it has run. Incoming locations grow the
 * last segments of the track path, the collector state drives pause segments and saves, and
 * statistics bundles refresh the metrics and trigger periodic auto-saves. Template loading goes
 * through a TemplateLoader whose result sets the route matcher, the track category and the
 * syncState LiveData. release unregisters the listeners and stops all stores.
 */
package com.zendelix.showcase.trackrecorder

import android.app.Application
import android.location.Location
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.datacollector.DataCollector.DataCollectorListener
import com.zendelix.datacollector.DataCollector.DataCollectorStatus
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.geocoding.CachingLoader
import com.zendelix.geocoding.ElevationSink
import com.zendelix.geocoding.ElevationSource
import com.zendelix.geocoding.GeoAddress
import com.zendelix.navigation.NavigationUtils
import com.zendelix.navigation.R
import com.zendelix.navigation.RouteCourse
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.navigation.matching.RouteMatcher
import com.zendelix.sdk.OAX
import com.zendelix.sdk.RoutingModule
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.ResultRequest
import com.zendelix.sdk.api.navigation.NavigationQuery
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.chain
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.Duration
import com.zendelix.sdk.objects.ooi.Elevation
import com.zendelix.sdk.objects.ooi.Waypoint
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.transform
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.extensions.findCategory
import com.zendelix.showcase.AppSettings
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.announcements.NavigationEnabler
import com.zendelix.showcase.framework.AppLog
import com.zendelix.showcase.framework.icons.LiveDataUtils
import com.zendelix.showcase.location.AddressLoadCallback
import com.zendelix.showcase.location.MapStyleMapper
import com.zendelix.showcase.framework.icons.asAndroidLocation
import com.zendelix.showcase.framework.icons.toAddress
import com.zendelix.showcase.framework.icons.toApiLocation
import com.zendelix.showcase.framework.icons.asRoundedString
import com.zendelix.showcase.framework.icons.toDisplayString
import com.zendelix.showcase.framework.icons.indexOfSegment
import com.zendelix.showcase.framework.icons.safeBuilder
import com.zendelix.showcase.map.MapConfig
import com.zendelix.showcase.ooieditor.BroadcastLiveData
import com.zendelix.showcase.ooieditor.SingleLiveEvent
import com.zendelix.showcase.ooieditor.TourLiveData
import com.zendelix.showcase.ooieditor.TrackLiveData
import com.zendelix.showcase.ooieditor.UserMapsLiveData
import com.zendelix.showcase.viewmodel.MapViewModel.TrackLoadingState
import com.zendelix.text.TextBuilder
import com.zendelix.units.Units
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Registers itself in init for both listener types through the two casts, so callbacks can arrive
 * before startTracking; each handler returns early while trackStore or its value is still null.
 */
class TrackRecorder(val application: Application,
                    private val routeCourseManager: RouteCourseManager) : DataCollectorListener, RouteCourseManager.Listener {

    /**
     * NONE clears the template, TEMPLATE uses the normalized geometry of the content object, and
     * NAVIGATION asks the navigation service for a routed GeoJSON.
     */
    enum class TemplateMode {
        NONE, TEMPLATE, NAVIGATION
    }

    enum class RecorderScreen {
        EDIT_TRACK
    }

    /**
     * Template geometry paired with the category it came from; applyTemplateData copies the
     * category onto the track and feeds the geometry to the route matcher.
     */
    class TemplateData(
            val featureCollection: GeoJsonFeatureCollection,
            val category: CategoryTree
    )

    /**
     * Value emitted by startTracking; each field may be null, and every update copies the other
     * field from the previous value so track and template change independently.
     */
    class TemplateAndTrack(
            val track: Track?,
            val template: GeoJsonFeatureCollection?
    )

    /**
     * Broadcasts one TemplateData per successful load, or null when the object, its category or
     * the routed geometry can't be produced.
     */
    private class TemplateLoader(
            application: Application,
            val templateMode: TemplateMode,
            val templateId: String,
            private val deleteOld: Boolean
    ) : BroadcastLiveData<TemplateData>(application) {

        /**
         * Runs in stages: it waits for the routing sources of the user map style, then loads the
         * content object, then its category tree, then the geometry, and publishes the result on
         * the async callback.
         */
        override fun load() {

            // Captured by the lambdas below and filled only in debug navigation builds, so the
            // routed result can carry its input for comparison.
            var inputGeoJson: GeoJson? = null

            // The whole chain runs inside the observer callback, so each usable map config it
            // receives starts a new load with those sources.
            observeMapSources { sources ->

                oa.contents()
                    .loadOoi(templateId)
                    .chain { ooi ->
                        oa.routing()
                            .loadTree(ooi.type)
                            .transform { tree -> ooi to tree }
                    }
                    .chain { (ooi, tree) ->
                        val geoJson = when (ooi.type) {
                            // Only tours and tracks carry geometry; any other type ends the chain
                            // with a null result, which the async step publishes as a null value.
                            OoiType.TOUR -> (ooi as Tour).geoJson
                            OoiType.TRACK -> (ooi as Track).geoJson
                            else -> return@chain ResultRequest<Pair<GeoJsonFeatureCollection, CategoryTree>>(null)
                        }
                        // A category id missing from the tree also yields null, so the subscriber
                        // in applyTemplate reports ERROR.
                        val category = tree.findCategory(ooi.category.id) ?: return@chain ResultRequest<Pair<GeoJsonFeatureCollection, CategoryTree>>(null)
                        // only for debugging:
                        if (NavigationEnabler.isNavigationEnabled(application) && OAApplication.settings(application)?.isDebugEnabled() == true) {
                            inputGeoJson = geoJson
                        }

                        // In TEMPLATE mode no network call is made; the object's own geometry is
                        // normalized and returned with the category.
                        when (templateMode) {
                            TemplateMode.NAVIGATION -> {
                                val navigation = oa.navigation()
                                // 60 seconds becomes 60000 ms and is used for the connect, write
                                // and read timeouts of the navigation client.
                                val appTimeOut = TimeUnit.SECONDS.toMillis(60)
                                navigation.setConfiguration(navigation.configuration
                                        .newBuilder()
                                        .connectTimeout(appTimeOut)
                                        .writeTimeout(appTimeOut)
                                        .readTimeout(appTimeOut)
                                        .build())
                                // Falls back to false when no settings object is available.
                                val skipSnapToNetwork = OAApplication.settings(application.applicationContext)?.isSkipSnapToNetworkEnabled() ?: false
                                val query = NavigationQuery.builder()
                                        .sources(sources)
                                        .profile(category.routing?.routingProfile)
                                        .speed(category.routing?.speed?.default)
                                        .skipSnapToNetwork(skipSnapToNetwork)
                                        .fallbackLanguageCode(NavigationUtils.fallbackLanguage(application))
                                        .build()
                                // Only owned content that is unsynced and contains crossing
                                // features is routed from its local geometry, with snap-to-network
                                // forced off; every other case, including owned synced content, is
                                // routed by object id.
                                if (RepositoryManager.instance(application).utils().isOwnedContent(ooi)) {
                                    if (RepositoryManager.instance(application).utils().isUnsyncedContent(ooi)) {
                                        if (NavigationUtils.containsCrossingFeatures(geoJson)) {
                                            return@chain navigation.loadNavigationGeoJson(
                                                    geoJson,
                                                    query.newBuilder().skipSnapToNetwork(true).build()
                                            ).transform { it to category }
                                        }
                                    }
                                    navigation.loadNavigationGeoJson(ooi.id, query)
                                            .transform {
                                                it to category
                                            }
                                } else {
                                    navigation.loadNavigationGeoJson(ooi.id, query)
                                            .transform {
                                                it to category
                                            }
                                }
                            }
                            else -> ResultRequest(Pair(GeoJsonUtils.normalize(geoJson), category))
                        }
                    }
                    .async {
                        // A null result or a null collection clears the value, which applyTemplate
                        // turns into TrackLoadingState.ERROR.
                        if (it?.first == null) {
                            value = null
                            return@async
                        }
                        val (fc, tree) = it
                        var featureCollection = fc
                        // Debug only: the routed collection also gets the input route, routing
                        // profile, default speed and the comma-joined raw source values as extra
                        // properties.
                        if (inputGeoJson != null) {
                            featureCollection = featureCollection
                                    .newBuilder()
                                    .set("inputRoute", inputGeoJson)
                                    .set("inputProfile", tree.routing?.routingProfile)
                                    .set("inputSpeed", tree.routing?.speed?.default)
                                    .set("inputSources", sources.joinToString(",") { it.rawValue })
                                    .build()
                        }
                        value = TemplateData(featureCollection, tree)

                        // Deletion happens after the value is published and goes to both the track
                        // and the tour repository, since the id may belong to either; async(null)
                        // registers no callback.
                        if (deleteOld) {
                            RepositoryManager.instance(application).tracks.deleteByIds(CollectionUtils.wrap(templateId))?.async(null)
                            RepositoryManager.instance(application).tours.deleteByIds(CollectionUtils.wrap(templateId))?.async(null)
                        }
                    }
            }
        }

        /**
         * Ignores a null map config and a config without a map style, so onMapSources only sees a
         * resolved source set.
         */
        private fun observeMapSources(onMapSources: (Set<RoutingModule.RoutingSource>) -> Unit) {
            LiveDataUtils.observe(UserMapsLiveData[application], Observer<MapConfig> { mapsConfig ->
                if (mapsConfig == null) return@Observer

                val mapStyle = mapsConfig.getMapStyle(application) ?: return@Observer
                val routingSources = MapStyleMapper.toRoutingSources(mapStyle).toSet()
                onMapSources(routingSources)
            })
        }

    }

    /**
     * Created by startTracking and cleared by release; every track mutation in this class goes
     * through it.
     */
    private var trackStore: TrackLiveData? = null
    /**
     * Non-null only between startTracking and release; applyTemplate uses it as its precondition
     * check.
     */
    private var templateLiveData: TourLiveData<TemplateAndTrack>? = null
    /**
     * The running loader; its mode and id let applyTemplate skip a request that matches what is
     * already loading.
     */
    private var templateLoader: TemplateLoader? = null
    private val recorderStorage: ActiveRecording
    /**
     * Keeps the periodic auto-save in onDataUpdated to one save per matching second; it is reset
     * on the first callback outside that second.
     */
    private var initialSaveDone = false
    /**
     * Statistics snapshot taken in appendLocationSegment; onLocationsUpdated measures moving time
     * and distance as the change since this snapshot.
     */
    private var latestBundle: DataCollectorBundle? = null
    /**
     * Location list snapshot from appendLocationSegment; its size tells onLocationsUpdated how
     * many incoming locations were already written.
     */
    private var latestLocations: List<Location>? = null

    /**
     * Fires EDIT_TRACK once, after the save that follows a STOPPED state.
     */
    private val _screenState = SingleLiveEvent<RecorderScreen?>()
    val screenState: LiveData<RecorderScreen?>
        get() = _screenState

    /**
     * Starts IDLE, becomes BUSY while a template loads, then IDLE or ERROR depending on whether
     * the loader produced data.
     */
    private val _syncState = MutableLiveData<TrackLoadingState?>().also {
        it.value = TrackLoadingState.IDLE
    }
    val syncState: LiveData<TrackLoadingState?>
        get() = _syncState

    private val oax: OAX
    private val locationSources: ElevationSource

    /**
     * Placeholder category until the tree loads; onCategoryTreeLoaded compares currentTree with it
     * to decide whether it may still replace it.
     */
    private val defaultTree: CategoryTree = CategoryTree.builder()
            .id("5643")
            .title("")
            .ooiType(OoiType.TRACK)
            .routing(RoutingModule.DEFAULT_ROUTING)
            .build()

    /**
     * Category written into new track metadata and onto the track by saveTrack and
     * applyTemplateData.
     */
    private var currentTree: CategoryTree = defaultTree

    /**
     * May be null, in which case buildSummaryText always returns null.
     */
    private var appSettings: AppSettings?

    init {
        oax = OAX(application)
        recorderStorage = ActiveRecording(application)

        locationSources = ElevationSource.create()
                .add(CachingLoader(AddressLoadCallback(application)))
                .add(ElevationSink())

        appSettings = OAApplication.settings(application)

        // Loads the track category tree in the background; the result may arrive before or after
        // startTracking.
        oax
                .category()
                .loadTree(OoiType.TRACK)
                .async { onCategoryTreeLoaded(it) }

        // The casts pick the overload of registerListener for each listener interface.
        routeCourseManager.registerListener(this as DataCollectorListener)
        routeCourseManager.registerListener(this as RouteCourseManager.Listener)
    }

    // Replaces the default category once, with the first (sub)category of the loaded tree.
    private fun onCategoryTreeLoaded(tree: CategoryTree?) {
        // Once a template or an earlier load has replaced the default, later tree loads are
        // ignored.
        if (currentTree != defaultTree) return
        // Takes the first category, then its first child if it has one. Example: categories
        // [A(children [A1, A2]), B] gives A1; if A has no children it gives A; an empty list gives
        // nothing.
        val category = tree?.categories?.firstOrNull()?.let { it.categories?.firstOrNull() ?: it } ?: return
        currentTree = category
        // Without a track yet only currentTree changes; startTracking then uses it for the
        // metadata.
        val track = trackStore?.value ?: return
        trackStore?.update(track.newBuilder().category(currentTree).build())
    }

    /**
     * Same path as setTemplate with mode NONE: the loader stops, the template becomes null and
     * syncState returns to IDLE.
     */
    fun clearTemplate() {
        applyTemplate(TemplateMode.NONE, null)
    }

    fun setTemplate(templateMode: TemplateMode, templateId: String, deleteOld: Boolean) {
        applyTemplate(templateMode, templateId, deleteOld)
    }

    /**
     * Requires startTracking to have run. Replaces any running loader, starts a new one for a
     * non-null id, and routes its result through applyTemplateData.
     */
    private fun applyTemplate(templateMode: TemplateMode, templateId: String?, deleteOld: Boolean = false) {
        val mediatorLiveData = templateLiveData
                ?: throw IllegalStateException("Method must only be called after track() was called")

        // same template already applied, do nothing:
        if (templateLoader?.templateMode == templateMode && templateLoader?.templateId == templateId) return

        // The mode is stored before the loader swap, including NONE when the template is cleared.
        recorderStorage.storeTemplateMode(templateMode)

        // The field is cleared before the old loader is stopped and detached, so its later values
        // no longer reach the merged LiveData.
        templateLoader?.let { oldLoader ->
            templateLoader = null
            oldLoader.stop()
            mediatorLiveData.detach(oldLoader)
        }

        val newLoader = if (templateId != null) {
            _syncState.value = TrackLoadingState.BUSY
            TemplateLoader(application, templateMode, templateId, deleteOld).also {
                templateLoader = it
                it.start()
            }
        } else {
            _syncState.value = TrackLoadingState.IDLE
            templateLoader = null
            null
        }

        if (newLoader != null) {
            // Each value from the loader, including the null that marks a failure, sets syncState
            // and then reapplies the template data.
            mediatorLiveData.attach(newLoader) {
                _syncState.value = if (it == null) {
                    TrackLoadingState.ERROR
                } else {
                    TrackLoadingState.IDLE
                }
                applyTemplateData(it)
            }
        } else {
            // With no template id the template, route matcher and merged template are cleared
            // right away.
            applyTemplateData(null)
        }
    }

    /**
     * Reruns load on the current loader; does nothing when no template is set.
     */
    fun reloadTemplate() {
        templateLoader?.let {
            _syncState.value = TrackLoadingState.BUSY
            it.load()
        }
    }

    /**
     * Idempotent: a second call returns the same LiveData and ignores its arguments.
     */
    fun startTracking(trackId: String?, startNavigation: Boolean): LiveData<TemplateAndTrack> {
        templateLiveData?.let { return it }

        // Default metadata for a new track: a title built from the current date and time, the
        // current category and sync turned off.
        val trackMetaData = Bundle().also {
            val titleStringBuilder = TextBuilder.create(application, R.string.default_title_tracking)
            val formattedTime = DateFormat.getDateTimeInstance().format(Date())
            it.putString("title", titleStringBuilder.withValue(formattedTime).build())
            it.putString("category_title", currentTree.title)
            it.putString("category_id", currentTree.id)
            it.putBoolean("allowed_to_sync", false)
        }

        // A non-null trackId resumes an existing track, which the first emission below recovers
        // into the collector as PAUSED.
        val trackStore = TrackLiveData(
                application,
                trackId,
                trackMetaData
        ).also {
            this.trackStore = it
            it.start()
        }

        return TourLiveData<TemplateAndTrack>(application).also { templateAndTrackLiveData ->
            templateLiveData = templateAndTrackLiveData

            templateAndTrackLiveData.attach(trackStore) { track ->
                val isFirstValue = templateAndTrackLiveData.value == null
                templateAndTrackLiveData.value = TemplateAndTrack(
                        track,
                        templateAndTrackLiveData.value?.template
                )
                if (isFirstValue && track != null) {
                    // Stores the id so the active recording can be found again.
                    recorderStorage.storeTrackId(track.id)
                    if (trackId != null) {
                        recoverTrackState(track, DataCollectorStatus.PAUSED)
                    }
                    // Navigation starts once the track exists, not when startTracking is called.
                    if (startNavigation) {
                        routeCourseManager.start()
                    }
                }
            }
            templateAndTrackLiveData.start()
        }
    }

    /**
     * Does nothing before startTracking. The route matcher is set only when navigation is enabled
     * and data exists, otherwise it is cleared.
     */
    private fun applyTemplateData(templateData: TemplateData?) {
        val mediatorLiveData = templateLiveData ?: return
        routeCourseManager.setRouteMatcher(if (NavigationEnabler.isNavigationEnabled(application) && templateData != null) RouteMatcher(templateData.featureCollection) else null)
        mediatorLiveData.value = TemplateAndTrack(mediatorLiveData.value?.track, templateData?.featureCollection)
        if (templateData != null) {
            // The template category is copied with type TRACK so the recorded track keeps its own
            // type.
            currentTree = templateData.category.newBuilder().ooiType(OoiType.TRACK).build()
            trackStore?.value?.let { track ->
                updateTrack(track.newBuilder().category(currentTree).build())
            }
        }
    }

    /**
     * Unregisters both listeners first so no callback reaches the stores being stopped, then drops
     * the snapshots, stops the merged LiveData, the track store and the template loader, and calls
     * oax.cancel().
     */
    fun release() {
        routeCourseManager.unregisterListener(this as DataCollectorListener)
        routeCourseManager.unregisterListener(this as RouteCourseManager.Listener)
        latestBundle = null
        latestLocations = null
        templateLiveData?.stop()
        templateLiveData = null
        trackStore?.stop()
        trackStore = null
        templateLoader?.stop()
        templateLoader = null
        oax.cancel()
    }

    /**
     * False when no track store exists or addImage on it returns false.
     */
    fun addImage(image: Image) = trackStore?.addImage(image) == true

    fun updateTrack(data: Track) {
        trackStore?.update(data)
    }

    fun hasUnsavedChanges() = trackStore?.hasPendingChanges() == true

    /**
     * Starts a new segment pair at the latest location. With segments [S0, S1, S2] the result is
     * [S0, S1, P, P2], where P replaces S2 and P2 is appended; both hold the same single point.
     * Returns P, the segment whose address is resolved.
     */
    fun appendLocationSegment(): Segment? {
        val track = trackStore?.value ?: return null
        val segmentCount = track.path?.segments?.size ?: 0
        // Fewer than two segments means the path doesn't have its growing and trailing segment
        // pair yet.
        if (segmentCount < 2) {
            return null
        }
        // These snapshots become the baseline for the next onLocationsUpdated call.
        latestBundle = routeCourseManager.latestData
        latestLocations = routeCourseManager.latestLocations
        val location = latestLocations?.lastOrNull() ?: return null
        val apiLocation = location.toApiLocation()

        LineString.builder()
                .coordinates(listOf(apiLocation))
                .build().let {
                    GeoJsonFeatureCollection.builder()
                            .features(listOf(it.asFeature(createTimesNode(listOf(location.time)))))
                            .build()
                }.let { fc ->
                    val segment = Segment.builder()
                            .from(fc)
                            .meta(Segment.Meta.builder().point(apiLocation).inputType(InputType.RECORDED).build())
                            .build()
                    // Only the first segment gets an address lookup; the appended one keeps a bare
                    // meta.
                    updateSegmentAddress(segment, location)
                    segment to Segment.builder()
                            .from(fc)
                            .meta(Segment.Meta.builder().point(apiLocation).inputType(InputType.RECORDED).build())
                            .build()
                }.let { segments ->
                    trackStore?.update(track.newBuilder()
                            .path(track.path.safeBuilder()
                                    .replace(segmentCount - 1, segments.first)
                                    .add(segments.second).build()
                            ).build()
                    )

                    return segments.first
                }
    }

    /**
     * Stores the timestamps as a times array in the feature properties, one entry per coordinate.
     */
    private fun createTimesNode(times: List<Long?>): ObjectNode = ObjectMappers.getSharedValidatingMapper()
            .createObjectNode()
            .putPOJO("times", times)

    fun addWaypoint(id: String, title: String, icon: WaypointIcon, description: String?) {
        updateWaypoint(id, title, icon, description)
    }

    fun clearWaypointDetails(id: String) {
        updateWaypoint(id, null, null, null)
    }

    /**
     * Finds the segment by id, rewrites its meta and keeps the track's waypoint list in line. The
     * title is the given one, unless an icon is set without a title: then the point's display
     * string or the manual waypoint label is used. A call with all nulls clears the title, icon
     * and description.
     */
    private fun updateWaypoint(id: String, title: String?, icon: WaypointIcon?, description: String?) {
        val track = trackStore?.value ?: return
        val path = track.path ?: return
        val segmentIndex = path.indexOfSegment(id)
        if (segmentIndex < 0 || segmentIndex >= path.segments.size) {
            return
        }
        val oldSegment = path.segments[segmentIndex] ?: return
        val actualTitle = when {
            icon == null || title != null -> title
            else -> oldSegment.point?.toDisplayString(application) ?: application.getString(R.string.manually_waypoint)
        }
        val updatedSegment = oldSegment.newBuilder().meta(
                oldSegment.meta.safeBuilder()
                        .title(actualTitle)
                        .waypointIcon(icon?.name)
                        .waypointDescription(description)
                        .build()
        ).build()
        // Waypoints aren't linked to segments by id, so the one to replace is found by distance to
        // the segment point.
        val waypoints = track.waypoints?.toMutableList() ?: mutableListOf()
        if (updatedSegment.point != null) {
            // Remove nearest waypoint if necessary:
            if (oldSegment.meta?.waypointIcon != null) {
                // If the segment already had an icon, the waypoint closest to its point is removed
                // before any new one is added.
                waypoints.minByOrNull { it.point.distanceTo(updatedSegment.point) }
                        ?.let { nearest -> waypoints.remove(nearest) }
            }
            // Add the new waypoint if relevant:
            if (icon != null) {
                waypoints.add(Waypoint.builder()
                        .title(actualTitle)
                        .icon(icon)
                        .description(description)
                        .point(updatedSegment.point)
                        .build()
                )
            }
        }

        trackStore?.update(track.newBuilder()
                .path(path.newBuilder().replace(segmentIndex, updatedSegment).build())
                .waypoints(waypoints)
                .build()
        )
    }

    /**
     * Resuming from PAUSED appends a new segment pair and marks the first one as a pause segment;
     * PAUSED saves, and STOPPED saves and then asks for the edit screen.
     */
    override fun onStateChanged(previous: DataCollectorStatus, current: DataCollectorStatus) {
        when (current) {
            DataCollectorStatus.STARTED -> {
                if (previous == DataCollectorStatus.PAUSED) {
                    appendLocationSegment()?.let { markSegmentAsPause(it) }
                }
            }
            DataCollectorStatus.PAUSED -> saveTrack()
            DataCollectorStatus.STOPPED -> {
                saveTrack(function = { _screenState.value = RecorderScreen.EDIT_TRACK })
            }
            else -> {}
        }
    }

    /**
     * Sets the pause flag on the segment with the given id; nothing happens if the id is no longer
     * in the path.
     */
    private fun markSegmentAsPause(segment: Segment) {
        val oldTrack = trackStore?.value ?: return
        val oldPath = oldTrack.path ?: return
        val segmentIndex = oldPath.indexOfSegment(segment.id)
        if (segmentIndex < 0 || segmentIndex >= oldPath.segments.size) {
            return
        }
        val oldSegment = oldPath.segments[segmentIndex] ?: return
        val updatedSegment = oldSegment.newBuilder().meta(
                oldSegment.meta.safeBuilder().isPauseSegment(true).build()
        ).build()
        trackStore?.update(oldTrack.newBuilder()
                .path(
                        oldPath.newBuilder()
                                .replace(segmentIndex, updatedSegment)
                                .build()
                )
                .build()
        )
    }

    /**
     * The path ends with a growing segment at size-2 and a one-point trailing segment at size-1.
     * New locations rewrite the growing segment and set the trailing one to the last point. On an
     * empty path, lastIndex is -2, no segment exists and both segments are appended.
     */
    override fun onLocationsUpdated(locations: List<Location>) {
        val oldTrack = trackStore?.value ?: return
        // Fewer than two locations is ignored.
        if (locations.size < 2) return
        val lastIndex = (oldTrack.path?.segments?.size ?: 0) - 2
        // Locations not yet seen at the last segment append, plus the last one that was
        val newLocations = locations.takeLast(locations.size - (latestLocations?.size ?: 0).coerceAtMost(locations.size) + 1)
        val segmentUpdate = mutableListOf<ApiLocation>()
        val timesUpdate = mutableListOf<Long?>()
        var containsMockLocation = false
        var minAltitude: Double? = null
        var maxAltitude: Double? = null
        var maxSpeed: Float? = null
        newLocations.forEach { loc ->
            containsMockLocation = containsMockLocation || loc.isFromMockProvider
            segmentUpdate.add(loc.toApiLocation())
            // A zero or negative time is stored as null.
            timesUpdate.add(loc.time.takeIf { it > 0 })
            if (loc.hasAltitude()) {
                minAltitude = minAltitude?.let { min(it, loc.altitude) } ?: loc.altitude
                maxAltitude = maxAltitude?.let { max(it, loc.altitude) } ?: loc.altitude
            }
            if (loc.hasSpeed()) {
                maxSpeed = maxSpeed?.let { max(it, loc.speed) } ?: loc.speed
            }
        }
        // The segment before the growing one; if its last point is more than 0.1 away from the
        // first new point, that point is prepended so the line stays connected.
        val oldSegment = oldTrack.path?.segments?.getOrNull(lastIndex - 1)
        val lastOldPoint = oldSegment?.asGeoJson()?.joinedCoordinates()?.lastOrNull()
        val nextPoint: ApiLocation? = segmentUpdate.firstOrNull()
        if (lastOldPoint != null && nextPoint != null) {
            if (lastOldPoint.distanceTo(nextPoint) > 0.1f) {
                segmentUpdate.add(0, lastOldPoint)
            }
        }

        // Baselines come from the snapshot and are zero when no snapshot exists.
        val asc = latestBundle?.totalAscent?.toInt() ?: 0
        val desc = latestBundle?.totalDescent?.toInt() ?: 0
        val len = latestBundle?.totalDistance?.toInt() ?: 0
        val dur = latestBundle?.let { Units.time().millisToMinutes(it.trackedMilliseconds) } ?: 0.0
        val latestMovedMilliseconds = latestBundle?.movedMilliseconds ?: 0L
        val latestMovedDistance = latestBundle?.movedDistance ?: 0.0
        // Moving time and distance since the snapshot; their ratio, distance over seconds, is
        // converted with toKmh below.
        val movingTimeUpdate = routeCourseManager.latestData.movedMilliseconds - latestMovedMilliseconds
        val movedDistanceUpdate = routeCourseManager.latestData.movedDistance - latestMovedDistance

        val averageMovingSpeed = movedDistanceUpdate / Units.time().millisToSeconds(movingTimeUpdate)

        // Stored as the meta of the rewritten collection. The first four entries are the old track
        // metrics minus the snapshot values.
        val elevationMetrics = mapOf(
                "ascent" to oldTrack.metrics?.elevation?.let { old -> old.ascent - asc },
                "descent" to oldTrack.metrics?.elevation?.let { old -> old.descent - desc },
                "length" to oldTrack.metrics?.let { old -> old.length - len },
                "duration" to oldTrack.metrics?.duration?.let { old -> old.minimal - dur },
                "movingTime" to Units.time().millisToMinutes(movingTimeUpdate),
                "averageSpeed" to Units.speed().toKmh(averageMovingSpeed),
                "minAltitude" to minAltitude,
                "maxAltitude" to maxAltitude,
                "maxSpeed" to maxSpeed?.let { Units.speed().toKmh(it.toDouble()) }
        )

        val lineString = LineString.builder()
                .coordinates(segmentUpdate)
                .build()
        val trackPathPartOne = lineString.asFeature(createTimesNode(timesUpdate)).let { f ->
                    GeoJsonFeatureCollection.builder()
                            .features(listOf(f))
                            .set("meta", elevationMetrics)
                            .build()
                }

        // Null when the path has fewer than two segments, because lastIndex is then negative and
        // getOrNull returns null.
        val segment: Segment? = oldTrack.path?.segments?.getOrNull(lastIndex)
        val isNewSegment = segment == null

        // A new growing segment takes the first new location as its point and starts an address
        // lookup; an existing one keeps its meta and only gets new geometry.
        val oldSegmentUpdated = if (segment == null) {
            Segment.builder()
                    .from(trackPathPartOne)
                    .meta(
                            Segment.Meta.builder()
                                    .point(newLocations.firstOrNull()?.toApiLocation())
                                    .inputType(InputType.RECORDED)
                                    .build()
                    )
                    .build().apply {
                        newLocations.firstOrNull()?.let {
                            updateSegmentAddress(this, it)
                        }
                    }
        } else {
            segment.newBuilder().from(trackPathPartOne).build()
        }

        // The trailing segment holds just the last coordinate and its time, or nothing if the
        // update is empty.
        val trackPathPartTwo = LineString.builder()
                .coordinates(listOfNotNull(segmentUpdate.lastOrNull()))
                .build().asFeature(createTimesNode(listOfNotNull(timesUpdate.lastOrNull()))).let { f ->
                    GeoJsonFeatureCollection.builder()
                            .features(listOf(f))
                            .build()
                }

        val newSegmentUpdated = Segment.builder()
                .from(trackPathPartTwo)
                .meta(Segment.Meta.builder().point(segmentUpdate.lastOrNull()).inputType(InputType.RECORDED).build())
                .build()

        val updatedTrackPath = if (isNewSegment) {
            oldTrack.path.safeBuilder()
                    .add(oldSegmentUpdated)
                    .add(newSegmentUpdated)
        } else {
            oldTrack.path.safeBuilder()
                    .replace(lastIndex, oldSegmentUpdated)
                    .replace(lastIndex + 1, newSegmentUpdated)
        }.build()

        // rawGeoJson always holds every original location from the manager, and the track point is
        // set only once, from the first new segment.
        trackStore?.update(oldTrack.newBuilder()
                .path(updatedTrackPath)
                .set("containsMockLocation", containsMockLocation)
                .rawGeoJson(LineString.builder().coordinates(routeCourseManager.originalLocations.map { it.toApiLocation() }).build())
                .point(if (oldTrack.point == null && isNewSegment) oldSegmentUpdated.meta.point else oldTrack.point)
                .build()
        )

        // A pause segment that got at least two coordinates is closed by starting a new segment
        // pair.
        if ((lineString.coordinates?.size ?: 0) >= 2 && oldSegmentUpdated.meta?.isPauseSegment == true) {
            appendLocationSegment()
        }
    }

    /**
     * Ignores bundles until the path has segments. Rebuilds the metrics from the bundle, adds the
     * debug summary text, then decides whether to save.
     */
    override fun onDataUpdated(data: DataCollectorBundle) {
        val oldTrack = trackStore?.value ?: return
        if (oldTrack.path?.segments?.isEmpty() != false) {
            return
        }

        val metrics = oldTrack.metrics.safeBuilder()
                .length(data.movedDistance.roundToInt())
                .duration(Duration.builder().minimal(Units.time().millisToMinutes(data.trackedMilliseconds)).build())
                .elevation(Elevation.builder()
                        .ascent(data.totalAscent.toInt())
                        .descent(data.totalDescent.toInt())
                        .maxAltitude(data.maxAltitude.toInt())
                        .minAltitude(data.minAltitude.toInt())
                        .build()
                )
                .build()

        // Comparing the pending-changes flag before and after the update finds the first update
        // that makes the track dirty.
        val hadUnsavedBefore = hasUnsavedChanges()

        trackStore?.update(oldTrack.newBuilder()
                .texts(
                        oldTrack.texts.safeBuilder()
                                .shortText(buildSummaryText(data))
                                .build()
                )
                .metrics(metrics)
                .build()
        )

        val isInitialSave = !hadUnsavedBefore && hasUnsavedChanges()

        // Auto save every 120 seconds or when the track first gets unsaved changes
        if (isInitialSave || data.recordedMilliseconds / 1000 % 120 == 0L) {
            if (isInitialSave) {
                AppLog.d(javaClass.simpleName, "Initial save of the track object")
            }
            // Example: recordedMilliseconds 240500 gives 240 s and 240 % 120 = 0, so it saves;
            // further callbacks in that second find initialSaveDone set, and a callback at 241000
            // ms gives 1 and resets the flag.
            if (!initialSaveDone) {
                saveTrack()
                initialSaveDone = true
            }
        } else {
            initialSaveDone = false
        }
    }

    /**
     * Returns null unless debug is enabled. AscentPerDistance is ascent over distance in percent,
     * e.g. 50 m over 1000 m gives 5.00 %.
     */
    private fun buildSummaryText(data: DataCollectorBundle): String? {
        if (appSettings?.isDebugEnabled() != true) {
            return null
        }
        val ascentPerDistance = data.totalAscent / data.totalDistance
        val totalDistance = data.totalDistance.asRoundedString()
        val totalAscent = data.totalAscent.asRoundedString()
        val totalDescent = data.totalDescent.asRoundedString()
        val minAltitude = data.minAltitude.asRoundedString()
        val maxAltitude = data.maxAltitude.asRoundedString()
        val kmh = Units.speed().toKmh(data.averageSpeed).asRoundedString(2)
        return "TotalDistance: $totalDistance m\nTotalAscent: $totalAscent m\nTotalDescent: $totalDescent m\n" +
                "MinAltitude: $minAltitude m\nMaxAltitude: $maxAltitude m\nAverageSpeed: $kmh km/h\n" +
                "MaxSpeed: ${Units.speed().toKmh(data.maxSpeed)} km/h\n" +
                "AscentPerDistance: ${(ascentPerDistance * 100.0).asRoundedString(2)} %"
    }

    /**
     * The threshold, GPS and route course callbacks are required by the listener interfaces and
     * have no effect here.
     */
    override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {
    }

    override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {
    }

    /**
     * When the route is removed, the template goes too; like every template change, this needs
     * startTracking to have run.
     */
    override fun onRouteChanged(oldRoute: GeoJson?, newRoute: GeoJson?, destinationReached: Boolean) {
        if (newRoute == null) {
            clearTemplate()
        }
    }

    override fun onRouteCourseUpdated(routeCourse: RouteCourse) {
    }

    /**
     * Cleans up the path end, stamps category, bbox and RECORDED input type, then saves and calls
     * the callback. lastIndex is the segment count: with 4 segments, if segments 2 and 3 are
     * single points within 0.1 of each other, index 3 is removed; 2 or fewer segments are never
     * trimmed.
     */
    private fun saveTrack(saveFlag: Boolean = false, function: (() -> Unit)? = null) {
        val track = trackStore?.value ?: return
        val path = track.path ?: return
        val pathUpdated = path.newBuilder()
        val lastIndex = path.segments?.size ?: 0
        val lastSegmentCoords = path.segments?.getOrNull(lastIndex - 1)?.asGeoJson()?.joinedCoordinates()
        val penultimateSegmentCoords = path.segments?.getOrNull(lastIndex - 2)?.asGeoJson()?.joinedCoordinates()
        if (lastIndex > 2) {
            // Check if the last two segments are single points at the same place;
            // if so, the last one is removed.
            if (lastSegmentCoords != null && lastSegmentCoords.size == 1 &&
                    penultimateSegmentCoords != null && penultimateSegmentCoords.size == 1
            ) {
                if (lastSegmentCoords.first().distanceTo(penultimateSegmentCoords.first()) <= 0.1f) {
                    pathUpdated.remove(lastIndex - 1)
                }
            }
        }
        pathUpdated.meta(
                path.meta.safeBuilder().inputType(InputType.RECORDED).build()
        )
        trackStore?.update(track.newBuilder()
                .category(currentTree)
                .bbox(path.bbox ?: track.bbox)
                .path(pathUpdated.build())
                .build()
        )

        trackStore?.save(saveFlag, function)
    }

    /**
     * Resolves the address off the main thread, then finds the segment again by id, because the
     * path may have changed meanwhile. A missing address falls back to GeoAddress(location). An
     * existing title is kept, and the track point is set only from the first segment when it has
     * none.
     */
    private fun updateSegmentAddress(segment: Segment, location: Location) {
        oax.util().block { locationSources.resolve(location) }
                .async { geoAddress: GeoAddress? ->
                    val newAddress =
                            if (geoAddress == null) GeoAddress(location) else geoAddress
                    val oldTrack = trackStore?.value ?: return@async
                    val oldPath = oldTrack.path ?: return@async
                    val index = oldPath.indexOfSegment(segment.id)
                    if (index == -1) return@async
                    val oldSegment = oldPath.segments[index] ?: return@async
                    val updatedSegment = oldSegment.newBuilder().meta(
                            oldSegment.meta.safeBuilder()
                                    .title(oldSegment.meta?.title ?: newAddress.title)
                                    .point(location.toApiLocation())
                                    .address(newAddress.toAddress())
                                    .build()).build()

                    trackStore?.update(oldTrack.newBuilder()
                            .path(oldPath.newBuilder()
                                    .replace(index, updatedSegment)
                                    .build()
                            )
                            .point(
                                    if (oldTrack.point == null && index == 0) updatedSegment.meta.point
                                    else oldTrack.point
                            )
                            .build()
                    )
                }
    }

    /**
     * Rebuilds a collector bundle from the saved path summary so a resumed recording continues its
     * totals. Instantaneous values such as speed, acceleration and GPS state are zeroed, while
     * altitude, bearing and position come from the last coordinates that have them.
     */
    private fun recoverTrackState(track: Track, status: DataCollectorStatus) {
        // Every coordinate of every segment, in path order, becomes the location history handed to
        // the manager.
        val locations = track.path?.asGeoJson()?.joinedCoordinates()?.map { it.asAndroidLocation() } ?: mutableListOf()
        val bundle = DataCollectorBundle()

        track.path.meta.summary.let {
            bundle.totalAscent = it.ascent.toDouble()
            bundle.totalDescent = it.descent.toDouble()
            bundle.totalDistance = it.length.toDouble()
            bundle.minAltitude = it.minAltitude ?: 0.0
            bundle.maxAltitude = it.maxAltitude ?: 0.0
            bundle.currentAltitude = locations.lastOrNull { l -> l.hasAltitude() }?.altitude ?: 0.0
            bundle.currentSpeed = 0.0
            bundle.maxSpeed = it.maxSpeed ?: 0.0
            bundle.averageSpeed = 0.0
            bundle.totalAverageSpeed = 0.0
            bundle.acceleration = 0.0
            bundle.minutesPerMeter = 0.0
            bundle.averageMinutesPerMeter = 0.0
            bundle.metersPerMinute = 0.0
            bundle.averageMetersPerMinute = 0.0
            bundle.climbRate = 0.0
            bundle.bearing = locations.lastOrNull { l -> l.hasBearing() }?.bearing ?: 0f
            // The summary stores minutes; the bundle needs milliseconds for the tracked and moving
            // times.
            bundle.trackedMilliseconds = Units.time().minutesToMillis(it.duration)
            bundle.movedMilliseconds = Units.time().minutesToMillis(it.movingTime)
            bundle.pausedMilliseconds = 0
            bundle.gpsAccuracy = 0f
            bundle.gpsSignalStrength = 0
            bundle.latitude = locations.lastOrNull()?.latitude ?: 0.0
            bundle.longitude = locations.lastOrNull()?.longitude ?: 0.0
        }
        routeCourseManager.recoverState(bundle, locations, status)
    }

}
