/*
 * Provides the editing screen for one Poi, on top of AbstractOoiEditFragment and an
 * EditPoiViewModel. User edits flow into the view model through update lambdas that change a
 * Poi.Builder, and data coming back from the view model fills the views in setDetailed. For a new
 * Poi without a point, setDetailed shows a busy state and opens the point picker once. The picked
 * geometry returns through onGeometryPicked, and a chosen category returns through
 * onCategoriesSelected. A flag kept across recreation stops the picker from opening automatically
 * more than once.
 */
package com.zendelix.showcase.modules

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.zendelix.alpenverein.R
import com.zendelix.framework.views.SelectionButton
import com.zendelix.framework.views.ViewFinder
import com.zendelix.navigation.R as NavigationR
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.ooieditor.CategoryTreeLiveData
import com.zendelix.showcase.viewmodel.EditViewModelBase
import com.zendelix.showcase.viewmodel.EditPoiViewModel
import com.zendelix.showcase.content.picker.CategoryPickerFragment
import com.zendelix.showcase.framework.ColorUtils
import com.zendelix.showcase.framework.TextChangeListener
import com.zendelix.showcase.framework.TextViewHelper
import com.zendelix.showcase.framework.icons.SafeBuilders
import com.zendelix.showcase.framework.views.LoadingStateView

/**
 * Use [AbstractOoiEditFragment] as a base class to show the respective hero image header.
 */
class EditPoiFragment :
    AbstractOoiEditFragment<Poi, Poi.Builder>(),
    CategoryPickerFragment.CategoryPickerListener,
    GeometryPickerFragment.OnGeometryPickedListener {
    @LayoutRes
    override fun getLayoutRes(): Int {
        return R.layout.layout_edit_poi
    }

    @StringRes
    override fun getResetMessageRes(): Int {
        return NavigationR.string.alert_reset_generic
    }

    @StringRes
    override fun getDeleteMessageRes(): Int {
        return NavigationR.string.alert_delete_text
    }

    private var descriptionEdit: EditText? = null

    private var categoryButton: SelectionButton? = null

    private var publishSwitch: Switch? = null

    /**
     * One-shot flag for opening the point picker automatically. It is cleared after the first
     * automatic open, saved in onSaveInstanceState and restored in onCreate.
     */
    private var forwardToGeometryPicker = true

    /**
     * Without saved state the screen is fresh, so the flag starts as true. After recreation the
     * saved value is used, and Bundle.getBoolean gives false if the key is absent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // It would be better to save the current geometry and skip
        // geometry picking in case of a reconfiguration
        forwardToGeometryPicker =
            if (savedInstanceState == null) true else savedInstanceState.getBoolean("forward_to_geometry_picker")
    }

    override fun createViewModel(): EditViewModelBase<Poi, Poi.Builder> {
        return ViewModelProvider(this).get(EditPoiViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val layout = ViewFinder(super.onCreateView(inflater, container, savedInstanceState))

        headerButton?.visibility = View.GONE

        descriptionEdit = layout.find<EditText>(R.id.edit_text_poi)
        registerTextWatcher(
            descriptionEdit,
            object : TextChangeListener() {
                override fun onTextChanged(editable: Editable) {
                    // Each text change writes the same string into both the long text and the
                    // teaser text. The texts builder is seeded from the current texts rather than
                    // built empty.
                    viewModel.update { builder, currentData: Poi ->
                        builder.texts(
                            SafeBuilders.textsBuilder(currentData.texts)
                                .longText(editable.toString())
                                .build()
                        ).teaserText(editable.toString())
                    }
                }
            })

        categoryButton = layout.find<SelectionButton>(R.id.button_poi_category)
        categoryButton?.setOnClickListener {
            // The picker allows multiple selection, but onCategoriesSelected only applies a result
            // with exactly one category.
            val builder = CategoryPickerFragment.builder()
                .treeType(CategoryTreeLiveData.TreeType.POI_TREE)
                .title(resources.getString(NavigationR.string.choose_category))
                .multiSelect(true)
                .options(true, true)

            // Add ids for selected categories
            viewModel.detailed.value?.category?.let { category ->
                builder.selectedIds(CollectionUtils.wrapInSet(category.id))
            }

            val categoryPickerFragment: CategoryPickerFragment = builder.build()
            openSubModule(categoryPickerFragment)
        }

        publishSwitch = layout.find<Switch>(R.id.switch_publish)
        // Publish switch changes go through the inherited registerCheckedListener.
        registerCheckedListener(publishSwitch, createPublishSwitchListener())

        // The publish switch and the community header are only shown if both community and DMS are enabled.
        if (!resources.getBoolean(NavigationR.bool.community__enabled) || !resources.getBoolean(NavigationR.bool.dms__enabled)) {
            publishSwitch?.visibility = View.GONE
            layout.find<View>(R.id.header_community)?.visibility = View.GONE
        }

        return layout.rootView
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The key must match the one read in onCreate, or the flag falls back to false after
        // recreation.
        outState.putBoolean("forward_to_geometry_picker", forwardToGeometryPicker)
        super.onSaveInstanceState(outState)
    }

    override fun openGeometryEditor() {
        // Always reference the object from the viewModel!
        val poi: Poi = viewModel.detailed.value ?: return

        // Opens the picker in point mode, seeded with the current point, which is null for a new
        // Poi. The target fragment lets the picker deliver its result to this fragment's
        // onGeometryPicked. If navigator is null, nothing is opened.
        GeometryPickerFragment.create(
            GeometryPickerFragment.PickerType.POINT,
            poi.point
        ).apply {
            setTargetFragment(this@EditPoiFragment, 0)
        }.also {
            navigator?.open(it, null)
        }
    }

    override fun applyPermissions(permissions: Set<Permission>) {
        super.applyPermissions(permissions)
        // The switch is enabled only when PUBLISH is among the granted permissions. For content
        // that is not owned, setDetailed may later override this state.
        publishSwitch?.isEnabled = permissions.contains(Permission.PUBLISH)
    }

    /**
     * A null Poi leaves every view untouched. The local forwardToGeometryPicker shadows the field.
     * It is true only for a new Poi with no point whose picker has not already been opened
     * automatically.
     */
    override fun setDetailed(poi: Poi?) {
        poi?.let {
            // Check if we editing a new POI that does not have a geometry yet
            val forwardToGeometryPicker =
                it.point == null && viewModel.isNew && this.forwardToGeometryPicker

            if (forwardToGeometryPicker) {
                // Busy state signals that the picker is about to open. Nothing in this method
                // resets it.
                setLoadingState(LoadingStateView.State.BUSY)
            }

            TextViewHelper.setText(descriptionEdit, poi.texts?.`long`)

            categoryButton?.setSubText(poi.category?.title)

            // Update the button icon
            val icon = poi.category?.icon
            // The color is parsed even when the icon is null. The icon image loads asynchronously
            // and is applied with this color when ready. Without an icon id the button keeps its
            // previous icon.
            val color: Int = ColorUtils.parseColor(icon?.color)
            icon?.let {
                icon.id?.let { iconId ->
                    OAGlide.with(this)
                        .load(OAImage.builder(iconId).build())
                        .into(object : SimpleTarget<Drawable>() {
                            override fun onResourceReady(
                                resource: Drawable,
                                transition: Transition<in Drawable>?
                            ) {
                                categoryButton?.setIcon(resource, color)
                            }
                        })
                }
            }

            // Checked only when the workflow is PUBLISHED. A missing meta leaves the switch
            // unchecked.
            publishSwitch?.isChecked = it.meta?.workflow == Meta.WorkflowState.PUBLISHED

            // With DMS enabled, a Poi that is not owned content takes the switch's enabled state
            // from the Poi's own meta permissions. This replaces what applyPermissions set. A
            // missing permissions set disables the switch.
            if (resources.getBoolean(NavigationR.bool.dms__enabled) && !RepositoryManager.instance(requireContext())
                    .utils().isOwnedContent(it)
            ) {
                // A subscribed POI may not be edited, but it should be top published.
                // TODO: check what the actual right thing to do here is ...
                publishSwitch?.isEnabled = it.meta?.permissions?.contains(Permission.PUBLISH) == true
            }

            // The field is cleared before opening the picker, so a later setDetailed call for the
            // same still-pointless Poi does not open it again.
            if (forwardToGeometryPicker) {
                this.forwardToGeometryPicker = false
                openGeometryEditor()
            }
        }
    }

    override fun onGeometryPicked(fragment: GeometryPickerFragment, geoJson: GeoJson) {
        // Only the point is replaced. All other builder fields stay as they are.
        viewModel.update { builder, _ ->
            builder.point(
                geoJson.point
            )
        }
    }

    override fun onCategoriesSelected(selectedCategories: List<CategoryTree>) {
        // Picking two categories, or none, changes nothing, so the current category stays. Picking
        // exactly one replaces it.
        if (selectedCategories.size == 1) { // multiple not supported
            viewModel.update { builder, _ -> builder.category(selectedCategories[0]) }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(ooiId: String?): EditPoiFragment {
            // Same as create with no initial location.
            return create(ooiId)
        }

        @JvmStatic
        fun create(ooiId: String?, location: ApiLocation? = null): EditPoiFragment {
            val args = Bundle()
            args.putInt(
                "module_title_id",
                if (ooiId != null) NavigationR.string.poi else NavigationR.string.poi_create
            )
            if (ooiId != null) {
                args.putString("ooi_id", ooiId)
            }
            if (location != null) {
                args.putBundle("initial_args", BundleUtils.put(Bundle(), "location", location))
            }
            return EditPoiFragment().apply {
                arguments = args
            }
        }
    }
}
