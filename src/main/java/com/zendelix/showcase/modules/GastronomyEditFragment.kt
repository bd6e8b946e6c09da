/*
 * Edits one gastronomy entry. It binds a text field, a category selection button and a publish
 * switch to the view model, and turns each user input into a builder action passed to
 * viewModel.update. setDetailed writes the current Gastronomy back into those views. For a new
 * entry that has no point yet, setDetailed also opens the point geometry picker one time. The
 * forwardToGeometryPicker flag is stored in the saved state, so a recreated fragment does not open
 * the picker again. Picker results come back through the two listener callbacks, and the companion
 * builds the argument bundle.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import androidx.lifecycle.ViewModelProvider
import com.zendelix.alpenverein.R
import com.zendelix.framework.views.SelectionButton
import com.zendelix.framework.views.ViewFinder
import com.zendelix.navigation.R as NavigationR
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.ooieditor.CategoryTreeLiveData
import com.zendelix.showcase.viewmodel.EditGastronomyViewModel
import com.zendelix.showcase.viewmodel.EditViewModelBase
import com.zendelix.showcase.content.picker.CategoryPickerFragment
import com.zendelix.showcase.framework.TextChangeListener
import com.zendelix.showcase.framework.TextViewHelper
import com.zendelix.showcase.framework.views.LoadingStateView

internal class GastronomyEditFragment :
    AbstractOoiEditFragment<Gastronomy, Gastronomy.Builder>(),
    CategoryPickerFragment.CategoryPickerListener,
    GeometryPickerFragment.OnGeometryPickedListener {

    override fun getLayoutRes(): Int = R.layout.layout_edit_gastronomy

    override fun getDeleteMessageRes(): Int = NavigationR.string.alert_delete_text

    override fun getResetMessageRes(): Int = NavigationR.string.alert_reset_generic

    private var editText: EditText? = null
    private var categoryButton: SelectionButton? = null
    private var publishSwitch: Switch? = null

    /**
     * Stays true until the geometry picker has been opened automatically, and is false after that.
     */
    private var forwardToGeometryPicker = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Defaults to true on first creation. After recreation it takes the saved value, and a
        // missing key reads as false.
        forwardToGeometryPicker = savedInstanceState == null ||
                savedInstanceState.getBoolean(KEY_FORWARD_TO_GEOMETRY_PICKER)
    }

    override fun createViewModel(): EditViewModelBase<Gastronomy, Gastronomy.Builder> {
        return ViewModelProvider(this).get(EditGastronomyViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val layout = super.onCreateView(inflater, container, savedInstanceState)
        val f = ViewFinder(layout)

        rightButton?.visibility = View.GONE

        editText = f.find<EditText>(R.id.edit_text_gastronomy)
        // Every text change sends a SetTextAction built from the current Editable.
        registerTextWatcher(editText, object : TextChangeListener() {
            override fun onTextChanged(s: Editable) {
                viewModel.update(SetTextAction(s))
            }
        })

        categoryButton = f.find<SelectionButton>(R.id.button_gastronomy_category)
        categoryButton?.setOnClickListener {
            openCategoryPicker(it)
        }

        publishSwitch = f.find<Switch>(R.id.switch_publish)
        registerCheckedListener(publishSwitch, createPublishSwitchListener())

        // The publish switch and community header stay visible only when both the community and
        // dms flags are true. If either flag is false, both views are hidden.
        val enabled: Boolean =
            resources.getBoolean(NavigationR.bool.community__enabled) && resources.getBoolean(NavigationR.bool.dms__enabled)
        if (!enabled) {
            publishSwitch?.visibility = View.GONE
            f.find<View>(R.id.header_community)?.visibility = View.GONE
        }

        return f.root
    }

    private fun openCategoryPicker(view: View) {
        val builder =
            CategoryPickerFragment.builder()
                .treeType(CategoryTreeLiveData.TreeType.GASTRONOMY_TREE)
                .title(resources.getString(NavigationR.string.choose_category))
                .multiSelect(true)
                .options(true, true)

        // The picker is multi-select, but only the single current category id is preselected. If
        // the entry has no category, nothing is preselected.
        viewModel.detailed.value?.category?.let {
            builder.selectedIds(CollectionUtils.wrapInSet(it.id))
        }

        openSubModule(builder.build())
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saving the cleared flag keeps a recreated fragment from pushing the picker a second
        // time.
        outState.putBoolean(KEY_FORWARD_TO_GEOMETRY_PICKER, forwardToGeometryPicker)

        super.onSaveInstanceState(outState)
    }

    override fun openGeometryEditor() {
        // Does nothing until detailed data has loaded. The target fragment set below lets the
        // picker report back through onGeometryPicked.
        val gastronomy = viewModel.detailed.value ?: return

        val fragment = GeometryPickerFragment.create(GeometryPickerFragment.PickerType.POINT, gastronomy.point)
        fragment.setTargetFragment(this, 0)
        navigator?.open(fragment, null)
    }

    override fun applyPermissions(permissions: Set<Permission>) {
        super.applyPermissions(permissions)

        // setDetailed may later override this for content the user does not own.
        publishSwitch?.isEnabled = permissions.contains(Permission.PUBLISH)
    }

    override fun setDetailed(detailed: Gastronomy?) {
        val gastronomy = detailed ?: return

        // Opens the geometry picker once if the new entry has no point yet
        val forwardToGeometryPicker =
            gastronomy.point == null && viewModel.isNew &&
                    this.forwardToGeometryPicker

        if (forwardToGeometryPicker) {
            // Marks the view busy because the picker is opened right after the fields are filled.
            setLoadingState(LoadingStateView.State.BUSY)
        }

        TextViewHelper.setText(editText, gastronomy.texts?.long)
        categoryButton?.setSubText(gastronomy.category?.title)
        // The switch is checked only for PUBLISHED. A null meta or any other workflow state leaves
        // it unchecked.
        publishSwitch?.isChecked = gastronomy.meta?.workflow == Meta.WorkflowState.PUBLISHED

        // When dms is enabled and the entry is not owned, the entry's own permissions decide. For
        // example, if meta or permissions is null, the switch is disabled.
        if (resources.getBoolean(NavigationR.bool.dms__enabled) &&
            !RepositoryManager.instance(requireContext()).utils().isOwnedContent(gastronomy)
        ) {
            publishSwitch?.isEnabled = gastronomy.meta?.permissions?.contains(Permission.PUBLISH) ?: false
        }

        // The flag is cleared before the picker opens, so a later setDetailed call for the same
        // fragment does not push a second picker.
        if (forwardToGeometryPicker) {
            this.forwardToGeometryPicker = false
            openGeometryEditor()
        }
    }

    override fun onGeometryPicked(fragment: GeometryPickerFragment, geoJson: GeoJson) {
        // Only the point inside the picked GeoJson ends up in the entry.
        viewModel.update(SetPointAction(geoJson))
    }

    override fun onCategoriesSelected(selectedCategories: List<CategoryTree>) {
        // Selections of zero or several categories are ignored. For example, picking two
        // categories keeps the current one unchanged.
        if (selectedCategories.size == 1) {
            viewModel.update(SetCategoryAction(selectedCategories))
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(ooiId: String?): GastronomyEditFragment {
            // Same as create with no point location.
            return GastronomyEditFragment.create(ooiId)
        }

        @JvmStatic
        fun create(ooiId: String? = null, pointLocation: ApiLocation? = null): GastronomyEditFragment {
            val arguments = Bundle()
            // Uses the poi title when an id is given and poi_create when it is null. The location
            // is nested under initial_args only if one is passed.
            arguments.putInt("module_title_id",
                    if (ooiId != null) NavigationR.string.poi else NavigationR.string.poi_create)
            if (ooiId != null) {
                arguments.putString("ooi_id", ooiId)
            }
            if (pointLocation != null) {
                val initialArguments = BundleUtils.put(Bundle(), "location", pointLocation)
                arguments.putBundle("initial_args", initialArguments)
            }
            val fragment = GastronomyEditFragment()
            fragment.arguments = arguments
            return fragment
        }

        private const val KEY_FORWARD_TO_GEOMETRY_PICKER =
            "forward_to_geometry_picker"
    }
}
