package com.zendelix.showcase.map

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.alpenverein.R
import com.zendelix.framework.util.DimensionUtils
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import android.graphics.Color
import android.graphics.PointF
import com.zendelix.showcase.framework.navigation.NavigationHelper
import androidx.core.content.ContextCompat
import com.zendelix.sdk.api.avalanchereport.AvalancheReportQuery
import com.zendelix.sdk.api.map.MapQuery
import com.zendelix.showcase.architecture.preferences.MapLayerPreferences
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ColorUtils
import com.zendelix.showcase.map.marker.IconGroup
import com.zendelix.showcase.map.marker.IconGroupLookup
import com.zendelix.showcase.map.marker.MarkerFactory
import com.zendelix.showcase.overlays.AlertOverlays
import com.zendelix.showcase.overlays.AudioGuideOverlays
import com.zendelix.showcase.overlays.AvalancheOverlays
import com.zendelix.showcase.support.OaxFragment
import com.zendelix.stubs.map.PlainMapView

/**
 * A map of the app's: what a module asks it to show, and what it tells the module.
 */
open class MapFragment : OaxFragment() {

    enum class MapAction { DOWNLOAD_SHOW, DOWNLOAD_HIDE, FULLSCREEN_ENABLED, FULLSCREEN_DISABLED }

    /**
     * The snippets to show as markers, the area to show (null: the one around the markers), the
     * selected snippet and the config of the map.
     */
    class MapRequest(
        val snippets: List<OoiSnippet> = emptyList(),
        val boundingBox: BoundingBox? = null,
        val selectedId: String? = null,
        val config: MapConfig? = null,
        val lines: List<Line> = emptyList(),
        val moveCamera: Boolean = true,
    )

    /** A line drawn on the map, in its colour. */
    class Line(val points: List<LatLng>, val color: Int)

    interface MapFragmentListener {
        fun onShowMap()
        fun onHideMap()
    }
}

class MapHostFragment : Fragment()

/**
 * The map view of the app: the markers of the snippets it is handed, in the area it is told to
 * show, over the alerts, audio guides and avalanche regions of that area; a tap on a marker goes
 * to its listener.
 */
class MapBoxFragment : MapFragment() {

    class MapInteraction(val boundingBox: BoundingBox, private val map: MapBoxFragment? = null) {
        /** Where the map looks: the middle of its area. */
        class CameraState(val center: ApiLocation)

        val cameraState: CameraState
            get() = CameraState((map?.boundingBox ?: boundingBox).let { ApiLocation((it.south + it.north) / 2, (it.west + it.east) / 2) })

        /** How many meters one pixel of the map spans at the latitude. */
        fun metersPerPixel(latitude: Double): Double = map?.metersPerPixel(latitude) ?: 0.0

        fun moveTo(bounds: BoundingBox) { map?.moveCamera(bounds) }

        fun moveTo(location: ApiLocation) { map?.moveCamera(map.around(location)) }

        fun moveTo(snippet: OoiSnippet) { snippet.point?.let { moveTo(it) } }

        /* The recorder's use: following the recording, a snapshot, the places of suggestions. */
        fun getTrackingMode(): TrackingMode = map?.trackingMode ?: TrackingMode.NONE

        /** Whether the map follows the position; null for not at all. */
        fun setTrackingMode(mode: TrackingMode?) {
            map?.trackingMode = mode ?: TrackingMode.NONE
            map?.followLastFix()
        }

        /** The map follows the recorder's fixes while the owner lives and a tracking mode is set. */
        fun attach(owner: androidx.lifecycle.LifecycleOwner, controller: com.zendelix.showcase.trackrecorder.TrackingController) {
            map?.follow(owner, controller)
        }

        /** A picture of the map as it shows now; nothing while the map has no size. */
        fun takeSnapshot(callback: (android.graphics.Bitmap) -> Unit) {
            map?.view?.takeIf { it.width > 0 && it.height > 0 }?.let { view ->
                callback(android.graphics.Bitmap.createBitmap(view.width, view.height, android.graphics.Bitmap.Config.ARGB_8888).also { view.draw(android.graphics.Canvas(it)) })
            }
        }

        /** Adds the marker to those shown, in place of one with its id. */
        fun addMarker(marker: OoiSnippet) {
            val map = map ?: return
            map.applyMarkers(map.settings().markers().toBuilder().also { builder ->
                builder.snippets.removeAll { it.id.isNotEmpty() && it.id == marker.id }
                builder.snippets.add(marker)
            })
        }

        fun showCoordinate(suggestion: com.zendelix.sdk.objects.search.CoordinateSuggestion, animated: Boolean) = moveTo(suggestion.point)

        fun showLocation(suggestion: com.zendelix.sdk.objects.search.LocationSuggestion, animated: Boolean) {
            suggestion.bbox?.let { moveTo(it) } ?: moveTo(suggestion.point)
        }
    }

    /** Told of a tap on a snippet's marker. */
    fun interface MarkerListener {
        fun onMarkerClick(fragment: MapBoxFragment, snippet: OoiSnippet)
    }

    @FragmentArgument
    private var markerListener: MarkerListener? = null

    private var mapView: PlainMapView? = null
    private var overlayShapes: List<PlainMapView.Shape> = emptyList()
    private var lineShapes: List<PlainMapView.Shape> = emptyList()
    private var request = MapRequest()
    private var audioGuides: List<OoiDetailed> = emptyList()
    private val readyCallbacks = mutableListOf<(MapBoxFragment) -> Unit>()

    /** The area the map shows now. */
    val boundingBox: BoundingBox
        get() = mapView?.camera ?: BoundingBox(-90.0, -180.0, 90.0, 180.0)

    val snippets: List<OoiSnippet>
        get() = request.snippets

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = PlainMapView(requireContext())
        view.id = R.id.map_view
        // The marker is looked up before the module hears of the tap, so a point the tap adds is not also clicked.
        view.onTap = { latLng -> val marker = markerAt(latLng); val taken = onMapClick?.invoke(latLng) == true; marker?.let { markerListener?.onMarkerClick(this, it) } ?: audioGuideAt(latLng)?.takeUnless { taken }?.let { openAudioGuidesNear(it) } }
        mapView = view
        show(request)
        readyCallbacks.toList().forEach { it(this) }
        readyCallbacks.clear()
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mapView = null
    }

    /** How the map follows the position. */
    var trackingMode = TrackingMode.NONE

    private var lastFix: ApiLocation? = null
    private var following: Pair<com.zendelix.navigation.RouteCourseManager, com.zendelix.datacollector.DataCollector.DataCollectorListener>? = null
    private var followObserver: Pair<androidx.lifecycle.LifecycleOwner, androidx.lifecycle.LifecycleEventObserver>? = null

    internal fun follow(owner: androidx.lifecycle.LifecycleOwner, controller: com.zendelix.showcase.trackrecorder.TrackingController) {
        unfollow()
        val manager = controller.routeCourseManager
        val listener = object : com.zendelix.datacollector.DataCollector.DataCollectorListener {
            override fun onLocationsUpdated(locations: List<android.location.Location>) {
                locations.lastOrNull()?.let { lastFix = ApiLocation(it.latitude, it.longitude) }
                followLastFix()
            }

            override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {}
            override fun onDataUpdated(data: com.zendelix.datacollector.DataCollectorBundle) {}
            override fun onStateChanged(previous: com.zendelix.datacollector.DataCollector.DataCollectorStatus, current: com.zendelix.datacollector.DataCollector.DataCollectorStatus) {}
            override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {}
        }
        manager.registerListener(listener)
        following = manager to listener
        val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
            if (event == androidx.lifecycle.Lifecycle.Event.ON_DESTROY) unfollow()
        }
        owner.lifecycle.addObserver(observer)
        followObserver = owner to observer
    }

    private fun unfollow() {
        followObserver?.let { (owner, observer) -> owner.lifecycle.removeObserver(observer) }
        followObserver = null
        following?.let { (manager, listener) -> manager.unregisterListener(listener) }
        following = null
    }

    internal fun followLastFix() {
        if (trackingMode != TrackingMode.NONE) lastFix?.let { moveCamera(around(it)) }
    }

    /** Told of every tap on the map, with its position; true when the tap was taken (an audio guide under it then stays closed). */
    var onMapClick: ((LatLng) -> Boolean)? = null

    /** The marker settings of the map, to build a changed set of markers from. */
    fun settings() = Settings()

    inner class Settings {
        fun markers() = Markers()
    }

    /** The markers shown, each known by its content's id. */
    inner class Markers {
        fun withIds() = this
        fun toBuilder() = MarkersBuilder(request.snippets)
    }

    class MarkersBuilder internal constructor(snippets: List<OoiSnippet>) {
        internal val snippets = snippets.toMutableList()

        /** Adds the content's marker, in place of one with its id. */
        fun add(ooi: OoiDetailed) = apply {
            snippets.removeAll { it.id.isNotEmpty() && it.id == ooi.id }
            snippets.add(ooi.asSnippet())
        }
    }

    fun applyMarkers(markers: MarkersBuilder) = show(MapRequest(markers.snippets, request.boundingBox, request.selectedId, request.config, request.lines, request.moveCamera))

    /** Shows the area around the content's point, the content selected. */
    fun showOoi(ooi: OoiDetailed, animate: Boolean) {
        val point = ooi.asSnippet().point ?: return
        show(MapRequest(request.snippets, around(point), ooi.id, request.config, request.lines))
    }

    /** Shows the point as the one marker, in the area around it. */
    fun showPoint(point: ApiLocation) {
        if (request.boundingBox == null) show(MapRequest(emptyList(), around(point)))
        mapView?.markers = listOf(PlainMapView.Marker("", LatLng(point.latitude, point.longitude), true))
        mapView?.invalidate()
    }

    internal fun around(point: ApiLocation) = BoundingBox(point.latitude - 0.01, point.longitude - 0.01, point.latitude + 0.01, point.longitude + 0.01)

    /** Runs the block once the map's view is there. */
    fun whenReady(block: (MapBoxFragment) -> Unit) {
        if (mapView != null) block(this) else readyCallbacks.add(block)
    }

    /** Shows the request's markers, in its area or around them. */
    fun show(request: MapRequest) {
        this.request = request
        val view = mapView ?: return
        val located = request.snippets.filter { it.point != null }
        view.markers = located.map {
            val icon = IconGroupLookup.lookup(requireContext(), it).firstOrNull()?.mapIcons?.firstOrNull()
            PlainMapView.Marker(it.id, LatLng(it.point!!.latitude, it.point!!.longitude), it.id == request.selectedId,
                icon?.let { mapIcon -> MarkerFactory.createMarkerBitmap(requireContext(), mapIcon) })
        }
        lineShapes = request.lines.map { PlainMapView.Shape(it.points, false, it.color) }
        view.shapes = overlayShapes + lineShapes
        val camera = request.boundingBox ?: BoundingBox.builder().points(located.map { it.point!! }).build()?.takeIf { request.moveCamera } ?: return
        moveCamera(camera)
    }

    /** Shows the area, with the overlays of it. */
    fun moveCamera(camera: BoundingBox) {
        val view = mapView ?: return
        if (camera.asQueryValue() != view.camera.asQueryValue()) {
            view.camera = camera
            loadOverlays(camera)
        }
    }

    /** How many meters a pixel spans across the map at the latitude. */
    fun metersPerPixel(latitude: Double): Double {
        val view = mapView?.takeIf { it.width > 0 } ?: return 0.0
        val west = view.fromScreen(0f, 0f).longitude
        val east = view.fromScreen(view.width.toFloat(), 0f).longitude
        return ApiLocation(latitude, west).distanceTo(ApiLocation(latitude, east)) / view.width.toDouble()
    }

    /** Loads the alerts, audio guides and avalanche regions of the area and draws them. */
    private fun loadOverlays(area: BoundingBox) {
        val context = requireContext().applicationContext
        val query = MapQuery(area.south, area.west, area.north, area.east)
        val groups = mutableMapOf<String, List<IconGroup>>()
        fun draw(layer: String, layerGroups: Collection<List<IconGroup>>) {
            val view = mapView ?: return
            if (view.camera !== area) return
            groups[layer] = layerGroups.flatten()
            val all = groups.values.flatten()
            overlayShapes = all.flatMap { group ->
                val color = group.color?.let { ColorUtils.parseOrDefault(it, Color.GRAY) }
                    ?: ContextCompat.getColor(context, group.source()?.colorRes ?: android.R.color.darker_gray)
                group.area.orEmpty().map { PlainMapView.Shape(it, true, color) } + listOfNotNull(group.line?.let { PlainMapView.Shape(it, false, color) })
            }
            view.shapes = overlayShapes + lineShapes
            view.overlayMarkers = all.filter { it.position != null }.map { group ->
                PlainMapView.Marker(group.identifier.orEmpty(), group.position!!, false,
                    group.mapIcons?.firstOrNull()?.let { MarkerFactory.createMarkerBitmap(context, it) })
            }
        }
        if (MapLayerPreferences.from(context).isAlertsLayerEnabled()) {
            oa.map().loadAlerts(query).async { alerts -> draw("alerts", AlertOverlays(alerts.orEmpty(), false).getAlertFeatures(context).values) }
        }
        oa.map().loadAudioGuides(query).async { guides ->
            if (mapView?.camera === area) audioGuides = guides.orEmpty()
            draw("audio_guides", AudioGuideOverlays(guides).getAudioGuideFeatures(context).values)
        }
        oa.avalancheReport().loadAvalancheReportSnippets(AvalancheReportQuery(area = area)).pager(PAGE_SIZE).nextPage().async { reports ->
            draw("avalanche_reports", AvalancheOverlays(reports).getAvalancheFeatures(context).values)
        }
    }

    /** The audio guide of the overlay marker nearest the tap, within 24 dp, if any. */
    private fun audioGuideAt(latLng: LatLng): OoiDetailed? {
        val view = mapView ?: return null
        val tap = view.toScreen(latLng)
        fun distance(marker: PlainMapView.Marker) = view.toScreen(marker.position).let { PointF.length(it.x - tap.x, it.y - tap.y) }
        return view.overlayMarkers.filter { distance(it) <= DimensionUtils.dp(requireContext(), 24f) }.sortedBy(::distance)
            .firstNotNullOfOrNull { marker -> audioGuides.firstOrNull { marker.id.startsWith("${it.id}_") } }
    }

    /** Opens the list of the area's audio guides, the nearest to the tapped one first. */
    private fun openAudioGuidesNear(guide: OoiDetailed) {
        val point = guide.asSnippet().point ?: return
        NavigationHelper.openAudioGuides(this, audioGuides.sortedBy { it.asSnippet().point?.distanceTo(point) ?: Float.MAX_VALUE }.map { it.id })
    }

    fun hasMarkerAt(latLng: LatLng): Boolean = markerAt(latLng) != null

    private fun markerAt(latLng: LatLng): OoiSnippet? {
        val view = mapView ?: return null
        val marker = view.markerNear(latLng, DimensionUtils.dp(requireContext(), 24f)) ?: return null
        return request.snippets.firstOrNull { it.id == marker.id }
    }

    companion object {
        private const val PAGE_SIZE = 100

        @JvmStatic
        fun newInstance(): MapBoxFragment = MapBoxFragment()
    }
}

/**
 * The card of the snippet selected on the map.
 */
class MapSnippetFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_map_snippet, container, false).also {
            it.findViewById<TextView>(R.id.snippet_title).text = arguments?.getString("title")
        }

    companion object {
        @JvmStatic
        fun newInstance(snippet: OoiSnippet) = MapSnippetFragment().apply {
            arguments = Bundle().apply { putString("id", snippet.id); putString("title", snippet.title) }
        }

        /** How far the card rises above the bottom of the map. */
        @JvmStatic
        fun getPeekHeight(context: Context?): Float = context?.let { DimensionUtils.dp(it, 96f) } ?: 0f
    }
}
