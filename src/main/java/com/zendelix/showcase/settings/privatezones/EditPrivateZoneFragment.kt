/*
 * Lets the user set a private zone's title and shows the zone as a static map image with its
 * radius drawn over it. The fragment's own EditPrivateZoneViewModel holds the shared state. The
 * title box and the point picker, through onGeometryPicked, both write into it, and its private
 * zone LiveData flows back into showZone, which refreshes the title and reloads the map. When the
 * view model has no location, the picker opens first, and the saved showIntroduction flag decides
 * whether a later pass reopens it or leaves. Saving commits pending text, saves through the view
 * model and navigates back.
 */
package com.zendelix.showcase.settings.privatezones

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Priority
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.zendelix.alpenverein.R
import com.zendelix.framework.util.DimensionUtils
import com.zendelix.framework.views.ViewFinder
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.PrivateZone
import com.zendelix.sdk.utils.glide.PluggableBitmapData
import com.zendelix.showcase.StaticMapUriBuilder
import com.zendelix.showcase.ooieditor.UserMapsLiveData
import com.zendelix.showcase.data.viewmodels.EditPrivateZoneViewModel
import com.zendelix.showcase.framework.DeviceUtils
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.TextChangeListener
import com.zendelix.sdk.objects.project.map.MapConfiguration
import com.zendelix.showcase.modules.GeometryPickerFragment
import kotlin.math.roundToInt

/**
 * Edits the title of a private zone and shows its radius on a static map image.
 * If the view model has no location yet, the point picker is opened from [onActivityCreated].
 */
class EditPrivateZoneFragment : ModuleFragment(), GeometryPickerFragment.OnGeometryPickedListener {

    /**
     * Scoped to this fragment by ViewModelProvider(this) and set in onCreate, so it exists before
     * any view callback, observer or click handler uses it.
     */
    private lateinit var viewModel: EditPrivateZoneViewModel
    private var buttonLeft: Button? = null
    private var buttonRight: Button? = null
    var mapImage: ImageView? = null
        private set
    private var titleEdit: EditText? = null

    private var textWatcher: TextChangeListener? = null

    // true once the point picker has been opened
    private var showIntroduction: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(EditPrivateZoneViewModel::class.java)
        // Restored here so that a recreated fragment still knows the picker was already opened; a
        // fresh instance starts with false.
        showIntroduction = savedInstanceState?.getBoolean(STATE_KEY_SHOW_INTRO) ?: false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val viewFinder = ViewFinder.inflate(R.layout.fragment_edit_private_zone, inflater, container)

        setupToolbar(viewFinder.find<Toolbar>(R.id.toolbar))

        buttonLeft = viewFinder.find(R.id.button_left)
        buttonRight = viewFinder.find(R.id.button_right)

        mapImage = viewFinder.find(R.id.private_zone_map_image)
        // Sized before any zone is observed, so the first Glide load already targets the final
        // view size.
        setupMapImageSize()

        titleEdit = viewFinder.find(R.id.edit_title)
        // Each change pushes the full current title to the view model once typing pauses.
        textWatcher = object : TextChangeListener() {
            override fun onDelayedTextChanged(text: Editable) {
                val title = text.toString()
                viewModel.updateTitle(title)
            }
        }
        // Attached only after titleEdit is found; showZone later detaches and reattaches this same
        // instance.
        textWatcher?.let { titleEdit?.addTextChangedListener(it) }

        buttonRight?.setOnClickListener(this::onSaveClicked)
        buttonLeft?.setOnClickListener(this::onCancelClicked)

        markAttached(viewFinder.rootView)
        return viewFinder.rootView
    }

    /**
     * Gives the map image the width and height from PrivateZonesAdapter.calculateItemSize, using a
     * 4 dp padding that also becomes every margin.
     */
    private fun setupMapImageSize() {
        val isTablet = DeviceUtils.isTablet(requireActivity()) || DeviceUtils.isLandscape(requireActivity())
        val maxSize: Int = if (isTablet) {
            val int400dp = DimensionUtils.dp(requireActivity(), 400f)
            val displayWidth = requireActivity().resources.displayMetrics.widthPixels // comparing with pixel to always fill half of the screen
            int400dp.coerceAtMost(displayWidth / 2f).roundToInt()
        } else {
            val displayWidth = requireActivity().resources.displayMetrics.widthPixels
            displayWidth
        }

        val padding = DimensionUtils.dpToPx(requireActivity(), 4f)
        val zoneSizes = PrivateZonesAdapter.calculateItemSize(requireActivity(), padding)

        (mapImage?.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
            // Element 1 of the returned sizes is the width and element 2 the height; the params
            // are assigned back to the view afterwards so the new size takes effect.
            width = zoneSizes[1]
            height = zoneSizes[2]
            setMargins(padding, padding, padding, padding)
        }.also { mapImage?.layoutParams = it }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Bound to viewLifecycleOwner, so the observer is dropped with the view and added again
        // when the view is recreated.
        viewModel.getPrivateZone().observe(viewLifecycleOwner, Observer(this::showZone))

        // The first pass with no location sets the flag and opens the picker. Any later pass that
        // finds the flag set and still no location closes the editor instead of reopening the
        // picker.
        if (!viewModel.hasLocation()) {
            if (showIntroduction) {
                navigateBack()
            } else {
                showIntroduction = true
                openPointPicker(savedInstanceState?.getBoolean(STATE_KEY_SHOW_INTRO) ?: true)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored so the check in onActivityCreated survives recreation.
        outState.putBoolean(STATE_KEY_SHOW_INTRO, showIntroduction)
    }

    /**
     * Only a POINT is picked; the picker shows no introduction, so withIntroduction is not passed on.
     */
    private fun openPointPicker(withIntroduction: Boolean, point: ApiLocation? = null) {
        val fragment = GeometryPickerFragment.create(GeometryPickerFragment.PickerType.POINT, point)
        // The target fragment is how the picker reaches onGeometryPicked on this instance; the
        // request code is unused here.
        fragment.setTargetFragment(this, 0)
        navigator?.open(fragment, null)
    }

    override fun onGeometryPicked(callingModule: GeometryPickerFragment, geoJson: GeoJson) {
        // The picked GeoJson becomes the zone's geometry in the view model.
        viewModel.updateGeometry(geoJson)
    }

    private fun showZone(privateZone: PrivateZone?) {
        if (privateZone == null) {
            return
        }

        // remove change listener to prevent loop
        textWatcher?.let { titleEdit?.removeTextChangedListener(it) }
        titleEdit?.setText(privateZone.title)
        textWatcher?.let { titleEdit?.addTextChangedListener(it) }

        // The title is shown even when the zone has no distance yet. A missing distance, map style
        // or image view only skips the map.
        val distance = privateZone.distance ?: return

        // If the user's map list has not loaded, or it yields no style, no map image is requested.
        val mapStyle: MapConfiguration.BaseMap = UserMapsLiveData.get(requireActivity().application).value?.getMapStyle(requireActivity()) ?: return

        val target = mapImage ?: return
        // The first corner is moved north then west, the second east then south, each by 1.1 times
        // the radius. Their latitudes and longitudes become the north, east, south and west edges.
        // For example, a 1000 m radius puts each edge 1100 m from the point, so the circle fills
        // about 91 % of the half-height.
        val topRight = privateZone.point.destinationPoint(distance * 1.1, 0.0).destinationPoint(distance * 1.1, 270.0)
        val bottomLeft = privateZone.point.destinationPoint(distance * 1.1, 90.0).destinationPoint(distance * 1.1, 180.0)
        val bounds = LatLngBounds.from(topRight.latitude, bottomLeft.longitude, bottomLeft.latitude, topRight.longitude)

        // Loads the static map for these bounds at low priority, then MarkerRadiusTransformation
        // draws the radius and marker using the same bounds and distance.
        OAGlide.with(this)
                .load(
                        PluggableBitmapData.builder()
                                .uri(StaticMapUriBuilder.buildUri(requireContext(), mapStyle, bounds).toString())
                                .build())
                .priority(Priority.LOW)
                .transform(MarkerRadiusTransformation(requireContext(), bounds, distance.toFloat()))
                .placeholder(R.drawable.ic_image_24dp)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(target)
    }

    private fun onSaveClicked(view: View) {
        // Committing the watcher first lets a title still held back by the typing delay reach the
        // view model before save.
        textWatcher?.commit()
        viewModel.save()

        navigateBack()
    }

    private fun onCancelClicked(view: View) {
        navigateBack()
    }

    companion object {
        private const val STATE_KEY_SHOW_INTRO = "show_introduction_tag"

        @JvmStatic
        fun newInstance(): EditPrivateZoneFragment {
            val fragment = EditPrivateZoneFragment()
            fragment.arguments = Bundle().apply {
                // The module reads this title resource id for its toolbar.
                putInt("module_title_id", com.zendelix.navigation.R.string.add_privacyZone)
            }
            return fragment
        }
    }
}
