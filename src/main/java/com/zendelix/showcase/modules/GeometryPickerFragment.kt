/*
 * The picked location lives in one field, seeded from the saved state or else the creation
 * arguments, and written back on save so a pick survives recreation. The map is a child fragment
 * reused by its tag. Map taps replace the pick, and once the map is ready the current pick is
 * drawn. showPicked keeps the text, the done button and the marker in step. onDone sends the point
 * as GeoJson to the target fragment and closes.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.zendelix.alpenverein.R
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.icons.toDisplayString
import com.zendelix.showcase.map.MapBoxFragment

/**
 * A map to pick a geometry on: a tap puts the point there, "done" hands it to the target
 * fragment and closes.
 */
class GeometryPickerFragment : ModuleFragment() {

    /**
     * create stores the chosen type's name under "picker_type".
     */
    enum class PickerType { POINT }

    /** Gets the geometry picked. */
    interface OnGeometryPickedListener {
        fun onGeometryPicked(fragment: GeometryPickerFragment, geoJson: GeoJson)
    }

    private var picked: ApiLocation? = null
    private var pointText: TextView? = null
    private var doneButton: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state takes precedence over the arguments, so a point tapped before a rotation is
        // kept instead of falling back to the initial location.
        picked = BundleUtils.getLocation(savedInstanceState ?: arguments, LOCATION)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_geometry_picker, container, false)
        setupToolbar(view.findViewById(R.id.toolbar))
        pointText = view.findViewById(R.id.text_point)
        doneButton = view.findViewById<Button>(R.id.button_done).apply {
            setOnClickListener { onDone() }
        }
        // Reusing the tagged map after view recreation avoids stacking a second map; commitNow
        // makes sure the map is added before its callbacks are set below.
        val map = childFragmentManager.findFragmentByTag(MAP_TAG) as? MapBoxFragment ?: MapBoxFragment.newInstance().also {
            childFragmentManager.beginTransaction().replace(R.id.map_container, it, MAP_TAG).commitNow()
        }
        // Each tap replaces any earlier pick and redraws the text, button and marker; true is
        // returned to MapBoxFragment from the handler.
        map.onMapClick = { latLng ->
            picked = ApiLocation(latLng.latitude, latLng.longitude)
            showPicked(map)
            true
        }
        // An initial or restored pick is drawn only once the map is ready.
        map.whenReady { showPicked(it) }
        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        BundleUtils.put(outState, LOCATION, picked)
    }

    private fun showPicked(map: MapBoxFragment) {
        val point = picked
        // With no pick the hint shows and done stays disabled, so onDone normally only runs with a
        // point, though it still returns early on null.
        pointText?.text = point?.toDisplayString(requireContext()) ?: getString(R.string.geometry_picker_hint)
        doneButton?.isEnabled = point != null
        if (point != null) map.showPoint(point)
    }

    @Suppress("DEPRECATION")
    private fun onDone() {
        val point = picked ?: return
        (targetFragment as? OnGeometryPickedListener)?.onGeometryPicked(this, GeoJson.point(point))
        closeFragment()
    }

    companion object {
        private const val LOCATION = "location"
        private const val MAP_TAG = "geometry_picker_map"

        @JvmStatic
        fun create(type: PickerType, location: ApiLocation?) = GeometryPickerFragment().apply {
            arguments = BundleUtils.put(Bundle(), LOCATION, location).apply {
                putString("picker_type", type.name)
                putInt("module_title_id", R.string.geometry_picker_title)
            }
        }
    }
}
