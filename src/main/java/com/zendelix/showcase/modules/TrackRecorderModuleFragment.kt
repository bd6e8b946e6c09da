/*
 * Drives the track recording screen: it binds to TrackRecorderService in onStart, and once
 * connected handleIntentData applies the one-shot arguments (template, start flags), starts
 * observing the service's LiveData and registers itself as data and route listener. Track
 * snapshots arrive through onChanged into deliverTrackUpdate, which throttles them and feeds the
 * elevation profile, info cards and the map's snippets and icon groups. RouteCourse updates flow
 * to the same cards and drive the beeline and the navigation-end toast or dialog. Recorder state
 * changes rebuild the tools card's Start, Pause, Continue and Finish actions, whose tags come back
 * through onActionClicked, while getMapConfig turns snackbar and layout state into map padding and
 * button offsets.
 */
package com.zendelix.showcase.modules

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import android.speech.tts.TextToSpeech
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import com.google.android.material.snackbar.Snackbar
import com.zendelix.alpenverein.R
import com.zendelix.datacollector.DataCollector.DataCollectorListener
import com.zendelix.datacollector.DataCollector.DataCollectorStatus
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.format.DateFormatHelper
import com.zendelix.framework.PermissionUtils
import com.zendelix.framework.util.DimensionUtils
import com.zendelix.framework.views.ViewFinder
import com.zendelix.navigation.NavigationUtils
import com.zendelix.navigation.RouteCourse
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncUtils
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.snippet.WaypointSnippetData
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.objects.search.SearchSuggestion
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.announcements.NavigationEnabler
import com.zendelix.showcase.announcements.cards.RouteCourseCard
import com.zendelix.showcase.community.photo.CameraHelper
import com.zendelix.showcase.content.gallery.ImageGalleryPagerFragment
import com.zendelix.showcase.content.verbose.KnowledgePage
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.content.waypoint.ContentWaypointDetailFragment
import com.zendelix.showcase.core.UserHelper
import com.zendelix.showcase.viewmodel.MapViewModel.TrackLoadingState
import com.zendelix.showcase.framework.AppLog
import com.zendelix.showcase.framework.DeviceUtils
import com.zendelix.showcase.framework.HapticUtils
import com.zendelix.showcase.framework.HuaweiHelper
import com.zendelix.showcase.framework.OoiSnippetFactory
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.icons.toApiLocation
import com.zendelix.showcase.framework.extensions.isFragmentVisible
import com.zendelix.showcase.framework.extensions.observeOnce
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.framework.views.ToolsCardView
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapConfig
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.map.TrackingMode
import com.zendelix.showcase.map.marker.IconGroupLookup
import com.zendelix.showcase.map.marker.IconSource
import com.zendelix.showcase.project.PowerSaveChecker
import com.zendelix.showcase.search.SearchBarFragment
import com.zendelix.showcase.search.SuggestFragment
import com.zendelix.showcase.settings.SettingsStore
import com.zendelix.showcase.trackrecorder.ActiveRecording
import com.zendelix.showcase.trackrecorder.TrackRecorder
import com.zendelix.showcase.trackrecorder.TrackRecorderService
import com.zendelix.showcase.trackrecorder.cards.DataCollectorCard
import com.zendelix.showcase.trackrecorder.cards.InfoCardView
import java.io.File
import kotlin.math.max

/**
 * Records a track with the [TrackRecorderService] and optionally follows a template
 * or navigates along it, guided by [RouteCourse] updates.
 */
class TrackRecorderModuleFragment : AbstractModuleFragment(), Observer<TrackRecorder.TemplateAndTrack?>,
    DataCollectorListener, RouteCourseManager.Listener, ContentWaypointDetailFragment.ContentWaypointDetailFragmentCallback,
    AlertDialogFragment.ChoiceDialogListener, ToolsCardView.ToolsCardViewActionListener,
    EndTrackOverviewDialog.Listener, SearchBarFragment.SearchBarListener,
    SuggestFragment.SuggestListener {

    /**
     * Created in onCreate; passed to every card and the elevation profile whenever they format
     * route, data or track values.
     */
    private lateinit var formatter: DateFormatHelper

    /**
     * Set in onServiceConnected and cleared on unbind or disconnect; while it is null, recording
     * actions do nothing, intent handling returns early and captured images are queued.
     */
    private var trackRecorderService: TrackRecorderService? = null
    private var searchFragment: SearchBarFragment? = null
    /**
     * Lazy so that the same listener instance is removed and re-added in onCreateView, which keeps
     * one registration per fragment. On every back stack change, when the suggest_fragment tag no
     * longer names a visible fragment, the search bar hides its suggestions.
     */
    private val suggestionsBackStackListener by lazy {
        FragmentManager.OnBackStackChangedListener {
            if (childFragmentManager.findFragmentByTag("suggest_fragment")?.isVisible != true) {
                searchFragment?.hideSuggestions()
            }
        }
    }
    private var suggestFragment: SuggestFragment? = null

    private var toolbar: Toolbar? = null
    private var snackbar: Snackbar? = null
    private var snackbarWrapper: View? = null
    private var elevationProfileView: OoiElevationProfileView? = null
    private var toolsCardView: ToolsCardView? = null
    private var cameraFab: View? = null
    private var infoCardViewOne: InfoCardView? = null // When in navigation mode
    /**
     * Altitude, recording time and speed values; placed at index 0 of the elevation profile as
     * soon as the view is built.
     */
    private var infoCardViewTwo: InfoCardView? = null
    /**
     * Target of the pending camera capture; saved in onSaveInstanceState and restored in onCreate
     * so onActivityResult can still find the picture after the fragment is recreated.
     */
    private var imageUri: Uri? = null
    /**
     * Last track update accepted by deliverTrackUpdate's throttle; read by the template menu, the
     * image location, gallery clicks, waypoint edits and as a fallback when the recorder holds no
     * track.
     */
    private var currentTrackState: TrackRecorder.TemplateAndTrack? = null
    /**
     * Id images are attached to: the track's local id, else its remote id, while a course is
     * active; null otherwise, which makes attachImage return without adding anything. Saved with
     * the instance state.
     */
    private var ooiId: String? = null
    /**
     * Latest course from onRouteCourseUpdated, cleared by onRouteChanged; needed by the debug
     * report and to draw the beeline when the user is off the route.
     */
    private var routeCourse: RouteCourse? = null
    private var templateMode: TrackRecorder.TemplateMode? = null
    /**
     * Images captured while no service could take them; drained in capture order in
     * onServiceConnected.
     */
    private var images = ArrayList<Image>()
    /**
     * Wall-clock time in milliseconds of the last track update that deliverTrackUpdate accepted.
     */
    private var lastUpdateTime = 0L

    /**
     * Receivers of route course updates: the elevation profile and both info cards. Cleared in
     * onCreateView and onDestroyView so cards of a destroyed view are never updated.
     */
    private val cards = ArrayList<RouteCourseCard>()
    /**
     * Receivers of collector data bundles in onDataUpdated: only the two info cards, not the
     * elevation profile.
     */
    private val dataCards = ArrayList<DataCollectorCard>()

    /**
     * Elevation page to restore after recreation: a page index, -1 when no page was open, or null
     * when nothing is pending. Consumed once by restorePageIndex.
     */
    private var pendingElevationPage: Int? = null

    /**
     * Recording settings: TTS and sound switches and the stored template mode; must exist before
     * onCreateView reads the TTS switch.
     */
    private lateinit var trackingSettings: ActiveRecording

    /**
     * LiveData callback for the track data requested in handleIntentData.
     */
    override fun onChanged(value: TrackRecorder.TemplateAndTrack?) {
        deliverTrackUpdate(value)
    }

    /**
     * Builds the map padding and at the same time animates the tools card and camera button to
     * match. While the snackbar shows, the bottom padding grows by the larger of its measured
     * height and 55 dp: a 60 px snackbar on a density 2 screen adds max(60, 110) = 110 px.
     */
    override fun getMapConfig(): MapConfig {
        val builder = super.getMapConfig().toBuilder()
        if (snackbar?.view?.visibility == View.VISIBLE) {
            builder.setBottomPadding(
                builder.getBottomPadding() + max(
                    snackbar?.view?.measuredHeight ?: 0,
                    DimensionUtils.dpToPx(requireContext(), 55f),
                )
            )
        }

        builder
            .setVisibility(View.GONE)
            .setClickable(false)

        // With no search suggestions on the child back stack, the map reaches the top edge.
        if (childFragmentManager.backStackEntryCount == 0) {
            builder.setTopPadding(0)
        }

        val endAlpha: Float
        val startPadding: Float
        val endPadding: Float

        // In the main container the tools card and camera button fade out with no offset.
        // Otherwise they stay opaque (the recorder's start, pause and finish), are lifted by the bottom
        // padding (plus the status bar height with inset padding) and moved right by half the
        // right padding. Example: bottom padding 200, status bar 72, insets on: translationY =
        // -272.
        if (containerState?.isMainContainer == true) {
            endAlpha = 0f
            startPadding = 0f
            endPadding = 0f
        } else {
            endAlpha = 1f
            startPadding = if (usesInsetPadding())
                DeviceUtils.getStatusBarHeight(requireContext()).toFloat() + builder.getBottomPadding()
            else
                builder.getBottomPadding().toFloat()

            endPadding = builder.getRightPadding() / 2f
        }

        // Buttons take clicks only while fully opaque, so the faded-out buttons in the main
        // container ignore taps.
        toolsCardView?.isClickable = endAlpha == 1f
        // Cancelling first lets the new target replace an animation still running from an earlier
        // call.
        toolsCardView?.animate()?.cancel()
        toolsCardView?.animate()
            ?.alpha(endAlpha)
            ?.translationX(endPadding)
            ?.translationY(-startPadding)
            ?.start()

        cameraFab?.isClickable = endAlpha == 1f
        cameraFab?.animate()?.cancel()
        cameraFab?.animate()
            ?.alpha(endAlpha)
            ?.translationX(endPadding)
            ?.translationY(-startPadding)
            ?.start()

        return builder.build()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        formatter = DateFormatHelper.create(requireContext())

        // Restores what onSaveInstanceState wrote; the elevation page is read only when its key
        // exists, so a missing key leaves pendingElevationPage null instead of 0.
        imageUri = savedInstanceState?.getString("image_uri")?.let { Uri.parse(it) }
        ooiId = savedInstanceState?.getString("ooi_id")
        pendingElevationPage = savedInstanceState?.takeIf { it.containsKey("state_visible_elevation_profile_page_index") }?.getInt("state_visible_elevation_profile_page_index")
        trackingSettings = ActiveRecording(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val viewFinder = ViewFinder.inflate(R.layout.fragment_track_recorder_module, inflater, container)

        // The card lists are emptied first so a recreated view does not keep cards of the previous
        // one.
        cards.clear()
        dataCards.clear()

        toolbar = viewFinder.findViewById<View>(R.id.app_bar_start)?.findViewById(R.id.toolbar)
        setupToolbar(toolbar)

        toolbar?.inflateMenu(R.menu.track_recorder_menu)

        val appSettings = OAApplication.getAppSettings(context)
        toolbar?.menu?.findItem(R.id.item_group_debug_menu)?.isVisible = appSettings?.isDebug == true

        // The speaker icon mirrors the stored TTS switch; the menu click and onPreferenceChanged
        // keep it in step afterwards.
        toolbar?.menu?.findItem(R.id.item_enable_navigation_tts)?.let { item ->
            item.isChecked = trackingSettings.isNavigationTtsEnabled
            val icon =
                if (item.isChecked) R.drawable.ic_speaker_24dp else R.drawable.ic_speaker_mute_24dp
            item.icon = ContextCompat.getDrawable(requireContext(), icon)
        }

        toolbar?.menu?.findItem(R.id.item_group_debug_menu)?.isVisible = appSettings?.isDebug == true

        toolbar?.setOnMenuItemClickListener { item -> onToolbarItemClicked(item) }

        elevationProfileView = viewFinder.findViewById(R.id.elevation_profile_view)
        // The profile shows the unsimplified track with seconds in its times and is itself a route
        // course card.
        elevationProfileView?.setSimplificationEnabled(false)
        elevationProfileView?.setTimeFormatWithSecondsEnabled(true)
        elevationProfileView?.addListener(ElevationListener(this))
        elevationProfileView?.let { cards.add(it) }

        toolsCardView = viewFinder.findViewById(R.id.tools_card_view)
        toolsCardView?.setActionListener(this)
        toolsCardView?.isClickable = true

        cameraFab = viewFinder.findViewById(R.id.fab_camera)
        cameraFab?.visibility = View.GONE
        cameraFab?.setOnClickListener { view -> onCameraClick(view) }

        // Navigation card with crossings plus remaining distance and time. It is not placed here;
        // updateTemplateState adds it to the elevation profile only in navigation mode.
        InfoCardView(requireContext(), listOf(
            InfoCardView.InfoType.CROSSING_VIEW,
            null,
            InfoCardView.InfoType.REMAINING_DISTANCE_VIEW,
            InfoCardView.InfoType.REMAINING_TIME_VIEW,
        )).let {
            cards.add(it)
            dataCards.add(it)
            infoCardViewOne = it
        }
        InfoCardView(requireContext(), listOf(
            InfoCardView.InfoType.CURRENT_ALTITUDE_VIEW,
            InfoCardView.InfoType.RECORDING_TIME_VIEW,
            InfoCardView.InfoType.CURRENT_SPEED_VIEW,
            InfoCardView.InfoType.AVERAGE_SPEED_VIEW,
        )).let {
            cards.add(it)
            dataCards.add(it)
            // Besides being a data card, this one sits at index 0 of the elevation profile from
            // the start.
            elevationProfileView?.addCard(0, it)
            infoCardViewTwo = it
        }

        // Drop the search focus once the suggestions are no longer shown
        childFragmentManager.removeOnBackStackChangedListener(suggestionsBackStackListener)
        childFragmentManager.addOnBackStackChangedListener(suggestionsBackStackListener)

        setupContainer(viewFinder.findViewById<View>(R.id.fragment_container_list))

        return viewFinder.rootView
    }

    /**
     * Returns true for every item it handles and false for the rest, so other menu handlers see
     * unknown items.
     */
    private fun onToolbarItemClicked(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.item_create_waypoint -> {
                val dialog = ContentWaypointDetailFragment.newInstance(
                    ContentWaypointDetailFragment.Mode.TRACKRECORDER,
                    null, null, null, null, false
                )
                showDialog(dialog, "waypoint_bottom_sheet_dialog")
                true
            }
            R.id.item_debug_view -> {
                navigator?.open(DebugFragment(), null)
                true
            }
            R.id.item_delete_template -> {
                deleteTemplate()
                true
            }
            // The new TTS value is stored; turning it on also checks for voice data. With both
            // intents available the check activity starts under request code 2405, answered in
            // onActivityResult; with only the data intent the install dialog shows at once; with
            // neither a toast says voice output is unsupported.
            R.id.item_enable_navigation_tts -> {
                item.isChecked = !item.isChecked
                val icon =
                    if (item.isChecked) R.drawable.ic_speaker_24dp else R.drawable.ic_speaker_mute_24dp
                item.icon = ContextCompat.getDrawable(requireContext(), icon)
                trackingSettings.isNavigationTtsEnabled = item.isChecked
                if (item.isChecked) {
                    val installIntent = IntentFactory.getTtsInstallIntent(requireContext())
                    val dataIntent = IntentFactory.getTtsDataIntent(requireContext())
                    if (installIntent != null && dataIntent != null) {
                        startActivityForResult(installIntent, 2405)
                    } else if (dataIntent != null) {
                        showInstallTtsDialog()
                    } else {
                        Toast.makeText(requireContext(), R.string.voice_output_not_supported, Toast.LENGTH_LONG).show()
                    }
                }
                true
            }
            // The report needs a course; without one the item does nothing but still counts as
            // handled.
            R.id.item_send_report -> {
                routeCourse?.let { routeCourse ->
                    deliverMapResult { mapInteraction ->
                        onSendReport(routeCourse, mapInteraction)
                    }
                }
                true
            }
            else -> false
        }
    }

    /**
     * The report runs as a chain of callbacks: map snapshot, then report files, then a share
     * intent started by onDebugFilesReady.
     */
    private fun onSendReport(routeCourse: RouteCourse, mapInteraction: MapBoxFragment.MapInteraction) {
        mapInteraction.takeSnapshot { mapSnapshot: Bitmap ->
            sendDebugReport(routeCourse, mapSnapshot)
        }
    }

    private fun sendDebugReport(routeCourse: RouteCourse, mapSnapshot: Bitmap) {
        NavigationUtils.sendDebugReport(requireContext(), routeCourse, mapSnapshot) { debugFiles ->
            onDebugFilesReady(debugFiles)
        }
    }

    /**
     * No activity starts when IntentFactory returns no intent.
     */
    private fun onDebugFilesReady(debugFiles: List<File>) {
        val intent = IntentFactory.getDebugFilesIntent(requireContext(), debugFiles, "Navigation log")
        intent?.let { startActivity(it) }
    }

    /**
     * A photo needs a logged-in user and camera permission. When requestCameraPermission returns
     * false a toast names the missing permission, and onRequestPermissionsResult captures the
     * image if a later camera result is granted. Logged-out users get a dialog whose positive
     * button opens login through onDialogResult.
     */
    private fun onCameraClick(view: View) {
        com.zendelix.showcase.architecture.LoginChecker.checkLoggedIn(this) { isLoggedIn ->
            if (isLoggedIn) {
                if (PermissionUtils.requestCameraPermission(this)) {
                    captureImage()
                } else {
                    Toast.makeText(context, R.string.app_no_camera_permission_description, Toast.LENGTH_LONG).show()
                }
            } else {
                val dialog = AlertDialogFragment.builder()
                    .title(getString(R.string.alert_tracking_login_before_photo_head))
                    .message(getString(R.string.alert_tracking_login_before_photo_text))
                    .positiveButton(getString(R.string.ok))
                    .negativeButton(getString(R.string.cancel))
                    .build()
                showDialog(dialog, "camera_not_logged_in_dialog")
            }
        }
    }

    /**
     * Dropping the cards and the snackbar before the view goes keeps later route or data callbacks
     * away from detached views.
     */
    override fun onDestroyView() {
        cards.clear()
        dataCards.clear()
        dismissSnackbar()

        super.onDestroyView()
    }

    /**
     * Request code 1 is the capture started by captureImage and 2405 the voice data check from the
     * toolbar. A successful capture is attached to the track and added to the gallery; a voice
     * check that does not pass offers the install dialog.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            val imageUri = imageUri ?: return
            UserHelper.withCurrentUser(this) { user -> attachImage(user, imageUri) }
            CameraHelper.addToGallery(context, imageUri)
        } else if (requestCode == 2405) {
            if (resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                AppLog.debug("TrackRecorderModuleFragment", "TTS: check voice data fail, resultCode = $resultCode")
                showInstallTtsDialog()
            } else {
                AppLog.debug("TrackRecorderModuleFragment", "TTS: check voice data pass")
            }
        }
    }

    /**
     * Position is the last recorded coordinate while recording is STARTED, otherwise the device's
     * current location; either may be null. Author and source come from the user's meta, left null
     * without a user.
     */
    private fun attachImage(
        user: User?,
        imageUri: Uri,
    ) {
        val ooiId = ooiId ?: return

        val apiLocation = if (trackRecorderService?.trackingState == DataCollectorStatus.STARTED) {
            currentTrackState?.track?.path?.asGeoJson()?.joinedCoordinates()?.lastOrNull()
        } else {
            PermissionUtils.getCurrentLocation(requireContext())?.toApiLocation()
        }

        val newImage = RepositoryManager.instance(context).tracks.newImage(imageUri.toString(), ooiId)
            .newBuilder()
            .point(apiLocation)
            .meta(
                Meta.builder()
                    .author(user?.meta?.author)
                    .source(user?.meta?.source)
                    .build())
            .addRelation(ImageSnippet.Relation.IS_GALLERY)
            .build()

        // When the service is missing or does not accept the image it is queued and handed over on
        // the next connection; the success toast shows in both cases.
        if (trackRecorderService?.addImage(newImage) != true) {
            images.add(newImage)
        }

        Toast.makeText(context, R.string.alert_image_success_text, Toast.LENGTH_SHORT).show()
    }

    /**
     * The uri is stored before the camera starts so onActivityResult, even after recreation, can
     * find the picture.
     */
    private fun captureImage() {
        val uri = CameraHelper.newCameraImageUri(this)
        imageUri = uri
        CameraHelper.startCamera(this, uri, 1)
    }

    private fun showInstallTtsDialog() {
        val dialog = AlertDialogFragment.builder()
            .message(getString(R.string.voice_output_missing_package))
            .positiveButton(getString(R.string.yes))
            .negativeButton(getString(R.string.no))
            .build()

        dialog.show(childFragmentManager, "install_tts_data_dialog")
    }

    /**
     * The page index is saved as -1 when no page is open, so restorePageIndex can tell an open
     * first page (0) from none.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        imageUri?.let { outState.putString("image_uri", it.toString()) }

        elevationProfileView?.let {
            val value = if (it.isPageVisible()) it.getCurrentPageIndex() else -1
            outState.putInt("state_visible_elevation_profile_page_index", value)
        }

        outState.putString("ooi_id", ooiId)
    }

    /**
     * Binding lives from onStart to onStop; handleIntentData then runs from onServiceConnected or
     * onResume, whichever finds the service bound.
     */
    override fun onStart() {
        super.onStart()
        bindTrackService()
        context?.let {
            ActiveRecording.registerPreferenceListener(it.applicationContext, preferencesListener)
        }
    }

    override fun onResume() {
        super.onResume()
        handleIntentData()
    }

    /**
     * Mirrors onStart; the same preference listener instance is unregistered.
     */
    override fun onStop() {
        super.onStop()
        unbindTrackService()
        context?.let {
            ActiveRecording.unregisterPreferenceListener(it.applicationContext, preferencesListener)
        }

        // The map's tracking mode is reset only when this fragment is removed for good: not for a
        // configuration change and not while the activity itself finishes.
        if (isRemoving && activity?.isChangingConfigurations == false && activity?.isFinishing == false) {
            deliverMapResult { mapInteraction -> mapInteraction.setTrackingMode(TrackingMode.NONE) }
        }
    }

    /**
     * Kept in a field so the very instance registered in onStart is the one unregistered in
     * onStop.
     */
    private val preferencesListener =
        SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
            onPreferenceChanged(
                sharedPreferences,
                key
            )
        }

    /**
     * Keeps the TTS menu item and icon in step when the switch changes outside the menu; other
     * keys are ignored, and nothing happens before the toolbar has the item.
     */
    private fun onPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        if (key == "navigation_tts_enabled") {
            val menuItem = toolbar?.menu?.findItem(R.id.item_enable_navigation_tts)
            if (menuItem != null) {
                menuItem.isChecked = trackingSettings.isNavigationTtsEnabled
                val iconRes = if (menuItem.isChecked) R.drawable.ic_speaker_24dp else R.drawable.ic_speaker_mute_24dp
                menuItem.icon = ContextCompat.getDrawable(requireContext(), iconRes)
            }
        }
    }

    /**
     * Feeds map tracking mode changes into the service's follow mode. NONE is ignored;
     * FOLLOW_WITH_BEARING while recording is STARTED becomes FOLLOW_WITH_HEADING, while PAUSED it
     * stays as is. The observer in onFollowModeChanged applies the result to the map.
     */
    override fun onTrackingModeChanged(fragment: MapFragment, trackingMode: TrackingMode) {
        if (trackingMode == TrackingMode.NONE) {
            return
        }

        val newMode = if (trackingMode == TrackingMode.FOLLOW_WITH_BEARING) {
            if (trackRecorderService?.trackingState == DataCollectorStatus.STARTED) {
                TrackingMode.FOLLOW_WITH_HEADING
            } else {
                trackingMode
            }
        } else {
            trackingMode
        }

        trackRecorderService?.followModeData?.setValue(newMode)
    }

    /**
     * Both handlers see every result: a granted location request reruns the start checks, a
     * granted camera request captures the photo.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        if (PermissionUtils.onLocationPermissionResult(requireContext(), requestCode, permissions, grantResults)) {
            startRecordingWithPermissions()
        }

        if (PermissionUtils.requestPermissionHandler(
                requireContext(),
                requestCode,
                permissions,
                grantResults,
                R.string.app_no_camera_permission_description,
            ) && PermissionUtils.requestCameraPermission(this)
        ) {
            captureImage()
        }
    }

    /**
     * Acts only when navigation is enabled, the route course is active and the template mode is
     * NAVIGATION; the stored course is dropped since it belongs to the old route. When a route
     * ends, reaching the destination shows a toast; otherwise a non-cancelable dialog asks whether
     * to go on, and its negative button ends recording through onDialogResult.
     */
    override fun onRouteChanged(oldRoute: GeoJson?, newRoute: GeoJson?, destinationReached: Boolean) {
        val context = context ?: return
        if (!NavigationEnabler.isNavigationEnabled(context)) return
        if (trackRecorderService?.isRouteCourseActive != true || templateMode != TrackRecorder.TemplateMode.NAVIGATION) return

        this.routeCourse = null

        if (oldRoute == null && newRoute != null && trackingSettings.isNavigationSoundEnabled) {
            UserHelper.withCurrentUser(this) { }
        } else if (oldRoute != null && newRoute == null) {
            if (destinationReached) {
                showNavigationEndedToast()
            } else {
                showProceedDialog()
            }
            if (!destinationReached) {
                UserHelper.withCurrentUser(this) { }
            }
        } else if (oldRoute != null && newRoute != null && trackingSettings.isNavigationSoundEnabled) {
            UserHelper.withCurrentUser(this) { }
        } else if (oldRoute != null && newRoute != null) {
            UserHelper.withCurrentUser(this) { }
        }
    }

    /**
     * Stored for the debug report and the off-route beeline, then pushed to each route card
     * together with the image request manager from OAGlide.with.
     */
    override fun onRouteCourseUpdated(routeCourse: RouteCourse) {
        this.routeCourse = routeCourse

        val requests = OAGlide.with(this)

        cards.forEach {
            it.updateRoute(oax, requests, formatter, routeCourse)
        }
    }

    /**
     * The tag check keeps a second route loss from stacking another copy; updateStateUi dismisses
     * the dialog on every recorder state change.
     */
    private fun showProceedDialog() {
        if (childFragmentManager.findFragmentByTag("proceed_with_tracking_dialog") == null) {
            val dialog = AlertDialogFragment.builder()
                .title(getString(NavigationUtils.ENDED_NAVIGATION_HEAD_RES_ID))
                .message(getString(NavigationUtils.ENDED_NAVIGATION_TEXT_RES_ID))
                .cancelable(false)
                .positiveButton(getString(NavigationUtils.PROCEED_TEXT_RES_ID))
                .negativeButton(getString(NavigationUtils.STOP_TEXT_RES_ID))
                .build()
            showDialog(dialog, "proceed_with_tracking_dialog")
        }
    }

    private fun showNavigationEndedToast() {
        Toast.makeText(requireContext(), getString(NavigationUtils.ENDED_NAVIGATION_HEAD_RES_ID), Toast.LENGTH_LONG)
            .show()
    }

    /**
     * Runs from onResume and onServiceConnected and does nothing until the service is bound. A
     * nested intent_data bundle is flattened into the arguments first. The template and start keys
     * are removed after reading, so later calls neither restart the template nor start again;
     * ooi_id stays.
     */
    private fun handleIntentData() {
        val trackRecorderService = trackRecorderService ?: return

        arguments?.getBundle("intent_data")?.let { intentData ->
            arguments?.putAll(intentData)
            arguments?.remove("intent_data")
        }

        val ooiId = arguments?.getString("ooi_id")

        val mode = arguments?.getSerializable("template_mode") as? TrackRecorder.TemplateMode ?: TrackRecorder.TemplateMode.NONE
        val templateId = arguments?.getString("template_id")
        val deleteTemplate = arguments?.getBoolean("delete_template") ?: false
        val startDirectly = arguments?.getBoolean("start_directly") ?: false

        arguments?.remove("start_directly")
        arguments?.remove("template_mode")
        arguments?.remove("template_id")
        arguments?.remove("delete_template")

        val startNavigationDirectly = startDirectly && mode == TrackRecorder.TemplateMode.NAVIGATION

        // The map follows the service's tracking controller for this view's lifetime.
        deliverMapResult { it.attach(safeViewLifecycleOwner, trackRecorderService.trackingController) }

        // One track snapshot is requested and delivered to onChanged.
        trackRecorderService.getTrackData(ooiId, startDirectly).observeOnce(
            safeViewLifecycleOwner,
            1000L,
            this
        )

        // Only the call that still found template_id starts from the template.
        if (templateId != null) {
            trackRecorderService.startFromTemplate(mode, templateId, deleteTemplate)
        }

        // Earlier observers are removed first because this method runs more than once per view,
        // and each call would otherwise add one more observer.
        trackRecorderService.recordingStatus.removeObservers(safeViewLifecycleOwner)
        trackRecorderService.connectionState.removeObservers(safeViewLifecycleOwner)
        trackRecorderService.followModeData.removeObservers(safeViewLifecycleOwner)

        trackRecorderService.recordingStatus.observe(safeViewLifecycleOwner) { screen ->
            this.onScreenStateChanged(screen)
        }

        trackRecorderService.connectionState.observe(safeViewLifecycleOwner) { status ->
            onRecordingStateChanged(startNavigationDirectly, trackRecorderService, status)
        }

        trackRecorderService.followModeData.observe(safeViewLifecycleOwner) { followMode ->
            this.onFollowModeChanged(followMode)
        }
    }

    /**
     * Only EDIT_TRACK has an effect: it opens the track editor, and nothing opens when neither the
     * recorder nor this screen holds a track.
     */
    private fun onScreenStateChanged(screenState: TrackRecorder.RecorderScreen?) {
        when (screenState) {
            TrackRecorder.RecorderScreen.EDIT_TRACK -> {
                // The stored track: the screen's copy may lag behind, its updates being throttled.
                val track = trackRecorderService?.getTrackData()?.value?.track ?: currentTrackState?.track
                track?.let {
                    navigator?.open(EditTrackFragment.newInstanceForTrack(it, EditTrackFragment.Origin.TRACK_RECORDER), null)
                }
            }
            else -> { /* NO-OP */ }
        }
    }

    /**
     * Maps loading state to the snackbar: IDLE hides it, BUSY shows an indeterminate loading
     * message that names navigation when it was started directly, ERROR or a null state shows an
     * error with a reload action. Map config is invalidated each time because the snackbar height
     * enters the bottom padding.
     */
    private fun onRecordingStateChanged(
        isNavigationActive: Boolean, trackRecorderService: TrackRecorderService,
        recordingState: TrackLoadingState?,
    ) {
        when (recordingState) {
            TrackLoadingState.IDLE -> {
                dismissSnackbar()
                containerCallbacks?.invalidateMapConfig()
            }
            TrackLoadingState.BUSY -> {
                val message = getString(
                    if (isNavigationActive)
                        R.string.nav_loading_navigation_template
                    else
                        R.string.nav_loading_template)
                showSnackbar(message, true)
                containerCallbacks?.invalidateMapConfig()
            }
            TrackLoadingState.ERROR, null -> {
                showSnackbar(getString(R.string.nav_loading_error), false)
                containerCallbacks?.invalidateMapConfig()
                snackbar?.setAction(R.string.action_try_reload) { view ->
                    onReloadClick(
                        trackRecorderService,
                        view,
                    )
                }
            }
        }
    }

    /**
     * Reload hides the error and asks the service to reset tracking.
     */
    private fun onReloadClick(trackRecorderService: TrackRecorderService, view: View?) {
        dismissSnackbar()
        trackRecorderService.resetTracking()
    }

    /**
     * Sets the map mode only when it differs, so a value echoed from onTrackingModeChanged does
     * not set the same mode again.
     */
    private fun onFollowModeChanged(trackingMode: TrackingMode?) {
        deliverMapResult {
            if (trackingMode != it.getTrackingMode()) {
                it.setTrackingMode(trackingMode)
            }
        }
    }

    /**
     * The service is started as well as bound, so it keeps running after unbinding until
     * unbindTrackService stops it.
     */
    private fun bindTrackService() {
        val activity = activity ?: return
        val intent = Intent(activity, TrackRecorderService::class.java)

        activity.startService(intent)
        activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * The service is stopped only when no route course is active; with an active course it keeps
     * running without this screen.
     */
    private fun unbindTrackService() {
        activity?.unbindService(serviceConnection)
        trackRecorderService?.let {
            it.removeDataListener(this)
            it.removeRouteListener(this)
            if (!it.isRouteCourseActive) {
                activity?.stopService(Intent(activity, TrackRecorderService::class.java))
            }
        }
        trackRecorderService = null
    }

    /**
     * The binder is cast to TrackRecorderService.ServiceBinder, so only that service may be bound
     * with this connection.
     */
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val trackService = (service as TrackRecorderService.ServiceBinder).service
            trackService.configureNotification { }
            trackRecorderService = trackService

            // Manually trigger UI update
            trackRecorderService?.trackingState?.let { gpsTrackingState ->
                updateStateUi(gpsTrackingState, true)
            }
            // Runs after the field is set so intent handling no longer returns early; listeners
            // are added afterwards.
            handleIntentData()
            trackRecorderService?.addDataListener(this@TrackRecorderModuleFragment)
            trackRecorderService?.addRouteListener(this@TrackRecorderModuleFragment)

            // Images captured while no service was bound are handed over in capture order.
            while (images.isNotEmpty()) {
                val connectedService = trackRecorderService ?: continue
                connectedService.addImage(images.removeAt(0))
            }
        }

        // Android calls this when the service's process goes away without unbinding; listeners are
        // removed and the field cleared until the next connection.
        override fun onServiceDisconnected(className: ComponentName) {
            trackRecorderService?.removeDataListener(this@TrackRecorderModuleFragment)
            trackRecorderService?.removeRouteListener(this@TrackRecorderModuleFragment)
            trackRecorderService = null
        }
    }

    /**
     * The mode comes from the stored settings, defaulting to NONE, and drives title, menu items
     * and the elevation template together.
     */
    private fun updateTemplateMenu() {
        val mode = trackingSettings.templateMode ?: TrackRecorder.TemplateMode.NONE

        updateTitle(mode)
        updateMenuItems(mode)
        updateTemplateState(mode, currentTrackState)
    }

    /**
     * Navigation mode uses the navigation start title, every other mode the tracking title.
     */
    @Suppress("MoveVariableDeclarationIntoWhen")
    private fun updateTitle(mode: TrackRecorder.TemplateMode) {
        val titleRes = when (mode) {
            TrackRecorder.TemplateMode.NAVIGATION -> R.string.nav_start_short
            else -> R.string.notification_channel_tracking
        }

        setTitle(getString(titleRes))
    }

    /**
     * The delete item reads "remove template" in TEMPLATE mode and "end navigation" in NAVIGATION
     * mode; report and TTS items show only while navigating. Waypoints can be created only while
     * recording is STARTED.
     */
    private fun updateMenuItems(mode: TrackRecorder.TemplateMode) {
        val deleteMenuItem = toolbar?.menu?.findItem(R.id.item_delete_template)
        val sendReportMenuItem = toolbar?.menu?.findItem(R.id.item_send_report)
        val enableTtsMenuItem = toolbar?.menu?.findItem(R.id.item_enable_navigation_tts)
        val createWaypoint = toolbar?.menu?.findItem(R.id.item_create_waypoint)

        when (mode) {
            TrackRecorder.TemplateMode.TEMPLATE -> {
                deleteMenuItem?.title = getString(R.string.remove_template)
                deleteMenuItem?.isVisible = true
                sendReportMenuItem?.isVisible = false
                enableTtsMenuItem?.isVisible = false
            }
            TrackRecorder.TemplateMode.NAVIGATION -> {
                deleteMenuItem?.title = getString(R.string.nav_end)
                deleteMenuItem?.isVisible = true
                sendReportMenuItem?.isVisible = true
                enableTtsMenuItem?.isVisible = true
            }
            TrackRecorder.TemplateMode.NONE -> {
                deleteMenuItem?.isVisible = false
                sendReportMenuItem?.isVisible = false
                enableTtsMenuItem?.isVisible = false
            }
        }

        createWaypoint?.isVisible = trackRecorderService?.trackingState == DataCollectorStatus.STARTED
    }

    /**
     * In NAVIGATION mode the navigation card is added to the elevation profile; when that call
     * returns true the template is set and a saved page restored, otherwise the template is set
     * only if it changed. In other modes the template is removed while the navigation card is
     * still shown.
     */
    private fun updateTemplateState(mode: TrackRecorder.TemplateMode, template: TrackRecorder.TemplateAndTrack?) {
        if (mode == TrackRecorder.TemplateMode.NAVIGATION) {
            if (isVisibleFor(infoCardViewOne)) {
                elevationProfileView?.setTemplate(template?.template)
                restorePageIndex()
            } else if (elevationProfileView?.getTemplate() != template?.template) {
                elevationProfileView?.setTemplate(template?.template)
            }
        } else {
            if (isCardVisible(infoCardViewOne)) {
                elevationProfileView?.setTemplate(null)
            }
        }
    }

    /**
     * Clearing the arguments keeps a later handleIntentData from starting the template again while
     * the service discards the track.
     */
    private fun deleteTemplate() {
        arguments?.remove("template_id")
        arguments?.remove("delete_template")
        trackRecorderService?.discardTrack()
    }

    /**
     * Start checks run in this order and stop at the first that fails: login, the vendor help
     * page, location permission with GPS enabled, the project bounds check and power save mode.
     * Without built-in GPS a toast warns but recording still starts.
     */
    private fun startRecordingWithPermissions() {
        com.zendelix.showcase.architecture.LoginChecker.checkLoggedIn(this) { isLoggedIn ->
            if (!isLoggedIn) {
                NavigationHelper.navigateToLogin(this, true, "login_dialog")
                return@checkLoggedIn
            }

            // On devices the vendor check matches, while the stored flag is set, the knowledge
            // page for device settings opens instead of recording and setFlag is called.
            if (HuaweiHelper.isHuawei(requireContext())) {
                val settings = SettingsStore(requireContext().applicationContext)

                if (settings.getFlag("help_page_huawei_tracking")) {
                    val config = KnowledgePage.KnowledgePageConfig(
                        NavigationHelper.NavigationTarget.HUAWEI_SETTINGS,
                        KnowledgePage.KnowledgePageAction.OPEN_HUAWEI_SETTINGS
                    )
                    NavigationHelper.navigate(this, config)
                    settings.setFlag("help_page_huawei_tracking")
                    return@checkLoggedIn
                }
            }

            if (PermissionUtils.hasLocationPermission(this) && PermissionUtils.isGpsEnabled(context)) {
                if (!PermissionUtils.isGpsAvailable(context)) {
                    Toast.makeText(context, R.string.no_build_in_GPS, Toast.LENGTH_LONG).show()
                    startRecording()
                } else {
                    val lastLocation = PermissionUtils.getCurrentLocation(requireContext())
                    // An unknown last location passes the bounds check; a known one outside the
                    // project bounds blocks recording with a toast.
                    if (lastLocation == null || !PowerSaveChecker.isOutsideProjectBounds(context, lastLocation.toApiLocation())) {
                        val powerManager = activity?.getSystemService(Context.POWER_SERVICE) as PowerManager
                        // In power save mode the dialog's positive button opens the power save
                        // settings through onDialogResult; recording is not started from it.
                        if (powerManager.isPowerSaveMode) {
                            val dialog = AlertDialogFragment.builder()
                                .title(getString(R.string.alert_power_saving_head))
                                .message(getString(R.string.alert_power_saving_text))
                                .positiveButton(getString(R.string.settings))
                                .neutralButton(getString(R.string.cancel))
                                .build()
                            showDialog(dialog, "power_save_dialog")
                        } else {
                            startRecording()
                        }
                    } else {
                        Toast.makeText(context, R.string.alert_trackrecorder_not_in_project_bounds, Toast.LENGTH_LONG)
                            .show()
                    }
                }
            }
        }
    }

    private fun startRecording() {
        trackRecorderService?.startRecording()
    }

    private fun pauseRecording() {
        trackRecorderService?.pauseRecording()
    }

    /**
     * Finish shows the end overview dialog instead of stopping the service outright.
     */
    private fun stopRecording() {
        // Recording is paused, not stopped; the dialog decides what happens next. The track may be
        // null. The recorder's track as the pause stores it: the screen's copy may lag behind.
        trackRecorderService?.pauseRecording()
        val track = trackRecorderService?.getTrackData()?.value?.track ?: currentTrackState?.track

        showDialog(EndTrackOverviewDialog.newInstance(requireContext(), track), null)
    }

    /**
     * Collector state changes rebuild the tools card without opening an elevation page.
     */
    override fun onStateChanged(previous: DataCollectorStatus, current: DataCollectorStatus) {
        updateStateUi(current, false)
    }

    /**
     * Nothing changes while the fragment is not resumed, is being removed or has saved its state.
     * The action tags are NotificationAction names that onActionClicked parses back.
     * isUserVisibleHint is true only for the refresh from onServiceConnected, which also opens the
     * elevation page.
     */
    private fun updateStateUi(state: DataCollectorStatus, isUserVisibleHint: Boolean) {
        if (!isResumed || isRemoving || isStateSaved) {
            return
        }

        val toolsCardView = toolsCardView ?: return

        val context = toolsCardView.context ?: return
        toolsCardView.clear()

        dismissDialog("proceed_with_tracking_dialog")

        when (state) {
            DataCollectorStatus.STARTED -> {
                toolsCardView.addAction(context.getString(R.string.tourplanner_pause), TrackRecorderService.NotificationAction.PAUSE.name)
                toolsCardView.addAction(context.getString(R.string.finish), TrackRecorderService.NotificationAction.STOP.name)
            }
            DataCollectorStatus.PAUSED -> {
                toolsCardView.addAction(context.getString(R.string.appbuilder_modified_continue), TrackRecorderService.NotificationAction.START.name)
                toolsCardView.addAction(context.getString(R.string.finish), TrackRecorderService.NotificationAction.STOP.name)
            }
            DataCollectorStatus.STOPPED -> {
                toolsCardView.addAction(context.getString(R.string.start), TrackRecorderService.NotificationAction.START.name)
            }
            else -> { /* NO-OP */
            }
        }

        updateElevationVisibility()

        if (isUserVisibleHint) {
            elevationProfileView?.showPage(null, true)
        }
    }

    /**
     * The elevation profile shows only while a route course is active; map config is invalidated
     * only when visibility actually changes, so repeated calls in the same state leave the padding
     * alone.
     */
    private fun updateElevationVisibility() {
        if (trackRecorderService?.isRouteCourseActive == true) {
            if (elevationProfileView?.visibility != View.VISIBLE) {
                elevationProfileView?.visibility = View.VISIBLE
                containerCallbacks?.invalidateMapConfig()
            }
        } else {
            if (elevationProfileView?.visibility != View.GONE) {
                elevationProfileView?.visibility = View.GONE
                containerCallbacks?.invalidateMapConfig()
            }
        }
    }

    /**
     * Collector bundles go to the info cards only.
     */
    override fun onDataUpdated(data: DataCollectorBundle) {
        val requests = OAGlide.with(this)

        dataCards.forEach {
            it.update(oax, requests, formatter, data)
        }
    }

    /**
     * Accepts a track snapshot, throttled while a route course is active: updates closer than 5000
     * ms (bottom bar item) or 1000 ms (otherwise) to the last accepted one are dropped. Example:
     * last accepted at t=10000, now t=13000: as bottom bar item 3000 < 5000, skipped and
     * lastUpdateTime kept; otherwise 3000 >= 1000, accepted. Without an active course every update
     * is accepted.
     */
    @Suppress("ComplexCondition")
    fun deliverTrackUpdate(value: TrackRecorder.TemplateAndTrack?) {
        val isRecording = trackRecorderService?.isRouteCourseActive ?: false

        templateMode = trackingSettings.templateMode

        val isNavigationEnabled = NavigationEnabler.isNavigationEnabled(requireContext()) &&
                (templateMode == TrackRecorder.TemplateMode.NAVIGATION)

        // Limit track position updates
        val elapsed = System.currentTimeMillis() - lastUpdateTime
        val threshold = if (isBottomBarItem) 5_000 else 1_000
        if (isRecording && elapsed < threshold) {
            AppLog.debug(TrackRecorderModuleFragment::class.java.name, "Skipping track update, last update was $elapsed ago")
            return
        } else {
            lastUpdateTime = System.currentTimeMillis()
        }

        // From here on the state is the latest accepted one, so menu and elevation template follow
        // it.
        currentTrackState = value

        updateTemplateMenu()

        val templateJson = value?.template
        val track = value?.track
        if (track != null && isRecording) {
            // The image target follows the track: local id first, remote id as fallback.
            ooiId = SyncUtils.getLocalId(track) ?: track.id

            // The camera button appears once the track has some length, the device has a camera
            // and the map is not fullscreen; once visible it is left as is, and a zero-length
            // track hides it.
            if ((track.metrics?.length ?: 0) > 0) {
                if (cameraFab?.visibility != View.VISIBLE) {
                    val camera = context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_CAMERA)
                    if (camera == true) {
                        cameraFab?.visibility = if (!isMapFullscreen) View.VISIBLE else View.GONE
                    }
                }
            } else {
                cameraFab?.visibility = View.GONE
            }

            elevationProfileView?.update(oax, OAGlide.with(this), formatter, track)

            // Markers: track images with tracking image icons, then waypoints with default
            // markers, then in navigation mode template crossings with no marker. putAll replaces
            // the marker of a snippet that is already a key.
            val snippets: MutableMap<OoiSnippet, Any?> = track.images.map {
                val snippet = it.asSnippet()
                snippet to IconGroupLookup.createMarker(
                    requireContext(),
                    snippet, IconSource.GEOJSON_TRACKING_IMAGE_ICONS
                )
            }.toMap().toMutableMap()
            snippets.putAll(OoiSnippetFactory.waypointSnippets(
                requireContext(),
                track.waypoints
            ).map {
                it to IconGroupLookup.createDefaultMarker(
                    requireContext(),
                    it
                )
            }.toMap())

            // Icon groups for the track, then the template, then a beeline from the raw location
            // to its match on the route when the latest course says the user is off route.
            val trackGroups =
                (IconGroupLookup.createTrackGroups(
                    requireContext(),
                    track, IconSource.GEOJSON_TRACKING
                )?.toMutableList() ?: mutableListOf())

            if (templateJson != null) {
                trackGroups.addAll(IconGroupLookup.createTemplate(templateJson))

                if (isNavigationEnabled) {
                    val crossings = templateJson.features.filter { NavigationUtils.isCrossingFeature(it, null) }
                    snippets.putAll(OoiSnippetFactory.crossingSnippets(requireContext(), crossings)
                        .map { Pair(it, null) }.toMap())
                }

                val latestRouteCourse = routeCourse
                if (latestRouteCourse != null && !latestRouteCourse.onRoute) {
                    trackGroups.addAll(
                        IconGroupLookup.createBeeline(
                            latestRouteCourse.locationMatch.location.toApiLocation(),
                            latestRouteCourse.locationMatch.matchedLocation.toApiLocation()
                        )
                    )
                }
            }

            // All groups are keyed by the track; the cast needs the track to be an OoiDetailed.
            val groups = mapOf((track as OoiDetailed) to trackGroups.toList())

            mapDataController.setSnippets(snippets)
            mapDataController.setGroups(groups)
        } else {
            // Without a track or an active course no image can be attached, so the id and camera
            // button are dropped.
            ooiId = null

            cameraFab?.visibility = View.GONE
        }

        updateElevationVisibility()

        // Map data is cleared only when no course is active; otherwise the snippets and groups set
        // above stay.
        if (!isRecording) {
            mapDataController.clear()
        }
    }

    /**
     * Adds startCard to the elevation profile at position endCard, 0 by default, and returns what
     * addCard returns; false without a card or profile.
     */
    private fun isVisibleFor(startCard: View?, endCard: Int? = null): Boolean {
        startCard ?: return false

        return elevationProfileView?.addCard(endCard ?: 0, startCard) ?: false
    }

    /**
     * False without a card or profile.
     */
    private fun isCardVisible(startCard: View?): Boolean {
        startCard ?: return false

        return elevationProfileView?.isCardVisible(startCard) ?: false
    }

    /**
     * Consumes pendingElevationPage once. null with no page open hides the page, -1 does nothing,
     * an index >= 0 first hides the page when none is open and then selects it; e.g. 2 selects
     * page 2.
     */
    private fun restorePageIndex() {
        val pageIndex = pendingElevationPage
        pendingElevationPage = null

        if (pageIndex == null && elevationProfileView?.isPageVisible() == false) {
            elevationProfileView?.hidePage(false)
        } else if (pageIndex != null && pageIndex >= 0) {
            if (elevationProfileView?.isPageVisible() == false) {
                elevationProfileView?.hidePage(false)
            }
            elevationProfileView?.setPageIndex(pageIndex)
        }
    }

    /**
     * Creates the snackbar once and afterwards only updates its text and progress. It is anchored
     * to an empty view at the bottom of a full-size wrapper added to the fragment view's parent.
     * Returns null when the view does not exist yet.
     */
    private fun showSnackbar(message: String, indeterminate: Boolean): Snackbar? {
        val navigationHeight =
            if (containerState?.isMainContainer == true) 0 else DeviceUtils.getStatusBarHeight(requireContext())

        val currentSnackbar = snackbar
        if (currentSnackbar == null) {
            val container = view ?: return null
            val root = container.parent as ViewGroup

            val wrapper = RelativeLayout(context)
            wrapper.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            val anchor = TextView(context).apply {
                id = View.generateViewId()
                // Anchor height is the status bar height outside the main container and 0 inside
                // it, which sets how far the snackbar sits above the bottom.
                val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, navigationHeight)
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                layoutParams = params
            }

            wrapper.addView(anchor)
            root.addView(wrapper)
            snackbarWrapper = wrapper

            snackbar =
                DeviceUtils.makeSnackbar(requireContext(), anchor, message, indeterminate)
            snackbar?.setAnchorView(anchor)
            snackbar?.view?.elevation = 0f
        } else {
            DeviceUtils.updateSnackbar(currentSnackbar, message, indeterminate)
        }

        return snackbar
    }

    /**
     * Removes the wrapper too, so the next showSnackbar builds a fresh anchor.
     */
    private fun dismissSnackbar() {
        snackbar?.let {
            it.dismiss()
            snackbar = null
        }
        snackbarWrapper?.let { (it.parent as? ViewGroup)?.removeView(it) }
        snackbarWrapper = null
    }

    override fun getTitleKey(): String = "navigation_item_map"

    /**
     * Two tabs, list and map; the map tab key matches getTitleKey and is the tab the suggestion
     * handlers select.
     */
    override fun createViewModel(): AbstractModuleFragment.TabConfig {
        val outputTab =
            AbstractModuleFragment.TabItem(
                R.string.list,
                R.drawable.ic_menu_list_group_b_24dp,
                "item_list"
            )
        val locationTab =
            AbstractModuleFragment.TabItem(
                R.string.map,
                R.drawable.ic_menu_map_group_b,
                "navigation_item_map"
            )
        val modes = ArrayList<AbstractModuleFragment.TabItem>()
        modes.add(outputTab)
        modes.add(locationTab)
        return object : AbstractModuleFragment.TabConfig(modes) {}
    }

    /**
     * Location, signal and threshold callbacks have no effect on this screen.
     */
    override fun onLocationsUpdated(locations: List<Location>) {}
    override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {}
    override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {}

    override fun usesBottomBar(): Boolean {
        return true
    }

    override fun onMenuItemSelected(item: MenuItem): Boolean {
        return NavigationHelper.handleMenuItem(this, item)
    }

    override fun isLocationUpdateRequired(): Boolean {
        return false
    }

    /**
     * Tags come from updateStateUi; valueOf throws for a tag that is no NotificationAction name.
     * Finish pauses and opens the end overview through stopRecording.
     */
    override fun onActionClicked(tag: String) {
        HapticUtils.performClickFeedback(context)

        when (TrackRecorderService.NotificationAction.valueOf(tag)) {
            TrackRecorderService.NotificationAction.START -> startRecordingWithPermissions()
            TrackRecorderService.NotificationAction.PAUSE -> pauseRecording()
            TrackRecorderService.NotificationAction.STOP -> stopRecording()
            else -> { /* NO-OP */ }
        }
    }

    /**
     * Ignored while hidden. MENU opens the menu with an empty back stack, else pops the whole
     * stack. OPEN starts an empty search on first open, shows the suggest fragment and pushes the
     * entry the back stack listener watches. CLOSE removes the suggest fragment.
     */
    override fun onSearchBarAction(fragment: SearchBarFragment, action: SearchBarFragment.Action) {
        if (!isFragmentVisible()) return

        when (action) {
            SearchBarFragment.Action.MENU -> {
                if (childFragmentManager.backStackEntryCount == 0) {
                    containerCallbacks?.openMenu()
                } else {
                    childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                }
            }
            SearchBarFragment.Action.OPEN -> {
                suggestFragment?.let {
                    if (childFragmentManager.backStackEntryCount == 0) {
                        it.search("")
                    }
                    childFragmentManager.beginTransaction().show(it).addToBackStack("suggest_fragment")
                        .commit()
                }
            }
            SearchBarFragment.Action.CLOSE -> removeFragment(suggestFragment, "suggest_fragment")
        }
    }

    /**
     * Dialogs are told apart by tag: login after the camera dialog, power save settings, and Stop
     * on the proceed dialog, which ends recording through stopRecording.
     */
    override fun onDialogResult(fragment: AlertDialogFragment, which: Int) {
        super.onDialogResult(fragment, which)

        when {
            "camera_not_logged_in_dialog" == fragment.tag && which == DialogInterface.BUTTON_POSITIVE ->
                NavigationHelper.navigateToLogin(this, true, "login_dialog")
            "power_save_dialog" == fragment.tag && which == DialogInterface.BUTTON_POSITIVE ->
                startActivity(IntentFactory.getPowerSaveSettingsIntent(requireContext()))
            "proceed_with_tracking_dialog" == fragment.tag && which == DialogInterface.BUTTON_NEGATIVE ->
                stopRecording()
            else -> { /* NO-OP */
            }
        }
    }

    /**
     * Falls back to the current segment when no segment id is given; without either the waypoint
     * is dropped.
     */
    override fun onWaypointSaved(fragment: ContentWaypointDetailFragment, segmentId: String?, title: String, waypointIcon: WaypointIcon, description: String?) {
        val activeSegmentId = segmentId ?: trackRecorderService?.getCurrentSegment()?.id ?: return
        trackRecorderService?.addWaypoint(
            activeSegmentId,
            title, waypointIcon, description
        )
    }

    override fun onWaypointDeleted(fragment: ContentWaypointDetailFragment, segmentId: String) {
        trackRecorderService?.removeWaypoint(segmentId)
    }

    /**
     * Each query change runs a search.
     */
    override fun onQueryChanged(fragment: SearchBarFragment?, query: String) {
        onQuerySubmitted(fragment, query)
    }

    fun onQuerySubmitted(fragment: SearchBarFragment?, query: String) {
        suggestFragment?.search(query)
    }

    override fun onSuggestionSelected(fragment: SuggestFragment, suggestion: CoordinateSuggestion) {
        searchFragment?.hideSuggestions()
        tabHost.setTabSelected("navigation_item_map", true)
        deliverMapResult { it.showCoordinate(suggestion, true) }
    }

    override fun onSuggestionSelected(fragment: SuggestFragment, suggestion: LocationSuggestion) {
        searchFragment?.hideSuggestions()
        tabHost.setTabSelected("navigation_item_map", true)
        deliverMapResult { it.showLocation(suggestion, true) }
    }

    /**
     * A text suggestion becomes the new query.
     */
    override fun onSuggestionSelected(fragment: SuggestFragment, suggestion: SearchSuggestion) {
        onQueryChanged(searchFragment, suggestion.title)
    }

    /**
     * Places open their detail page.
     */
    override fun onSuggestionSelected(fragment: SuggestFragment, suggestion: OoiSuggestion) {
        val detailed = DetailPageFragment.newInstance(suggestion.id, null)
        navigator?.open(detailed, null)
    }

    /**
     * The camera button tint follows visibility; devices without a camera leave it unchanged.
     */
    override fun onVisibilityChanged(isVisible: Boolean) {
        super.onVisibilityChanged(isVisible)

        if (!DeviceUtils.hasCamera(requireContext())) return

        cameraFab?.backgroundTintList = ContextCompat.getColorStateList(requireContext(), if (isVisible) R.color.oa_gray_3f else R.color.oa_white)
    }

    /**
     * Image markers open the gallery at the clicked image; anything else, or an image id not in
     * the track, gets the default handling.
     */
    override fun onMapSnippetClicked(fragment: MapFragment, snippet: OoiSnippet) {
        currentTrackState?.track?.let { currentTrack ->
            if (currentTrack.images.isNotEmpty() && snippet.type == OoiType.IMAGE) {
                val index = currentTrack.images.indexOfFirst { image -> image.id == snippet.id }
                if (index != -1) {
                    navigator?.open(
                        ImageGalleryPagerFragment.newInstance(currentTrack.images, index),
                        null
                    )
                    return
                }
            }
        }

        super.onMapSnippetClicked(fragment, snippet)
    }

    /**
     * Waypoint popups get an Edit button; other snippets keep the default view.
     */
    override fun onCreateSnippetView(fragment: MapFragment, snippet: OoiSnippet): View? {
        if (snippet.type == OoiType.OTHER &&
            (snippet as? OtherSnippet)?.data?.type == OtherSnippetData.Type.WAYPOINT) {
            val layout = DeviceUtils.createLinearLayout(requireContext())
            val button = DeviceUtils.createButton(requireContext(), R.string.edit).also {
                it.setOnClickListener { view -> onWaypointEditClick(snippet, view) }
            }
            layout.addView(button)

            return layout
        }

        return super.onCreateSnippetView(fragment, snippet)
    }

    /**
     * Edit mode starts and tracking stops before the lookups. The waypoint is tied to the segment
     * whose point lies nearest to it; segments without a point rank last through Float.MAX_VALUE.
     */
    private fun onWaypointEditClick(snippet: OoiSnippet, view: View) {
        mapDataController.onEditStarted()
        stopTrackingForEdit()

        val segments = currentTrackState?.track?.path?.segments ?: return
        val waypoint = ((snippet as? OtherSnippet)?.data as? WaypointSnippetData)?.waypoint ?: return

        // We need to find the segment ID for this waypoint
        val segmentId = segments.minByOrNull { it.point?.distanceTo(waypoint.point) ?: Float.MAX_VALUE }?.id ?: return
        val dialog = ContentWaypointDetailFragment.newInstance(
            ContentWaypointDetailFragment.Mode.TRACKRECORDER,
            segmentId,
            waypoint.title,
            waypoint.description,
            waypoint.icon?.name
        )

        showDialog(dialog, "waypoint_bottom_sheet_dialog")
    }

    /**
     * The action button is enabled only while the query is visible and the suggest fragment is not
     * hidden.
     */
    override fun onQueryStateChanged(fragment: SuggestFragment, visible: Boolean) {
        searchFragment?.setActionButtonEnabled(visible && !fragment.isHidden)
    }

    /**
     * Tools card actions go straight to the service's start and stop.
     */
    override fun onPrimaryAction() {
        trackRecorderService?.startRecording()
    }

    override fun onSecondaryAction() {
        trackRecorderService?.stopRecording()
    }

    /**
     * Hides the tools card and camera button while the elevation profile is expanded and shows
     * them again when it collapses.
     */
    private class ElevationListener(fragment: TrackRecorderModuleFragment) :
        OoiElevationProfileView.DefaultListener(fragment) {

        private val fragment: TrackRecorderModuleFragment? = fragment

        override fun onExpand() {
            setToolsVisible(false)
            super.onExpand()
        }

        override fun onCollapse() {
            setToolsVisible(true)
            super.onCollapse()
        }

        /**
         * Works only on phones outside multi-window mode. Views are made visible first so a
         * fade-in can be seen, then faded over 200 ms; a fade-out ends at INVISIBLE, so the views
         * take no touches. requireNoNulls throws when either view is missing.
         */
        private fun setToolsVisible(visible: Boolean) {
            val fragment = fragment
            if (fragment != null && fragment.isFragmentVisible()) {
                if (DeviceUtils.isPhone(fragment.requireContext()) &&
                    !DeviceUtils.isInMultiWindowMode(fragment.requireActivity())) {
                    val views = arrayOf<View?>(fragment.toolsCardView, fragment.cameraFab).requireNoNulls()
                    for (view in views) {
                        view.visibility = View.VISIBLE
                        view.animate().setDuration(200L).alpha(if (visible) 1f else 0f)
                            .setListener(object : AnimatorListenerAdapter() {
                                override fun onAnimationEnd(animation: Animator) {
                                    if (!visible) {
                                        view.visibility = View.INVISIBLE
                                    }
                                }
                            })
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Plain recording without template, id or direct start.
         */
        @JvmStatic
        fun newInstance(context: Context): TrackRecorderModuleFragment =
            newInstance(context, null, TrackRecorder.TemplateMode.NONE, null, false, false)

        /**
         * Resolves the mode before storing it: without a template id it is NONE; with one, a null
         * mode means NAVIGATION, and NAVIGATION falls back to TEMPLATE when navigation is
         * disabled. Example: template id set, mode null, navigation off gives TEMPLATE.
         * delete_template is stored true only together with a template id.
         */
        @JvmStatic
        fun newInstance(
            context: Context,
            ooiId: String? = null,
            mode: TrackRecorder.TemplateMode? = TrackRecorder.TemplateMode.NONE,
            templateId: String? = null,
            deleteTemplate: Boolean = false,
            startDirectly: Boolean = false
        ): TrackRecorderModuleFragment {
            val activeTemplateMode = if (templateId == null) {
                TrackRecorder.TemplateMode.NONE
            } else {
                mode ?: TrackRecorder.TemplateMode.NAVIGATION
            }

            val navigationMode = if (!NavigationEnabler.isNavigationEnabled(context) &&
                activeTemplateMode == TrackRecorder.TemplateMode.NAVIGATION) {
                TrackRecorder.TemplateMode.TEMPLATE
            } else {
                activeTemplateMode
            }

            val args = Bundle().apply {
                putString("ooi_id", ooiId)
                putSerializable("template_mode", navigationMode)
                putString("template_id", templateId)
                putBoolean("delete_template", deleteTemplate && templateId != null)
                putBoolean("start_directly", startDirectly)
            }

            return TrackRecorderModuleFragment().apply {
                arguments = args
            }
        }
    }
}
