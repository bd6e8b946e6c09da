/*
 * Shows the edit screen for one track, either the normal edit version or an end-of-tracking
 * version picked by the factory. User edits never touch the track directly: each change becomes an
 * update function such as ShortTextUpdate or CategoryUpdate, which is passed to viewModel.update.
 * Track state comes back through setDetailed, which fills the views and stores the track for the
 * crop editor. Converting to a route goes through the dialog result, then CUSTOM_ACTION, then
 * convertTrackToRouteViewModel.convert. Its observed state then opens the tour editor.
 * onCreateView reads editTrackViewModel, which is assigned only inside createViewModel.
 */
package com.zendelix.showcase.modules

import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.appbar.AppBarLayout
import com.zendelix.alpenverein.R
import com.zendelix.framework.util.DimensionUtils
import com.google.android.material.textfield.TextInputLayout as FloatingLabelLayout
import com.zendelix.framework.views.SelectionButton
import com.zendelix.framework.views.ViewFinder
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncUtils
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.ConsentSetting
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.ooieditor.CategoryTreeLiveData
import com.zendelix.showcase.architecture.viewmodel.ConvertTrackToRouteViewModel
import com.zendelix.showcase.architecture.viewmodel.EditTrackViewModel
import com.zendelix.showcase.viewmodel.EditViewModelBase
import com.zendelix.showcase.viewmodel.EditViewModelBase.EditorAction
import com.zendelix.showcase.content.picker.CategoryPickerFragment
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.framework.AppReviewRequestFragment
import com.zendelix.showcase.framework.ColorUtils
import com.zendelix.showcase.framework.DeviceUtils
import com.zendelix.showcase.framework.TextChangeListener
import com.zendelix.showcase.framework.TextViewHelper
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.icons.MembershipHelper
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.StandardButton
import kotlin.jvm.internal.Ref
import kotlin.jvm.JvmStatic

/**
 * As a CategoryPickerListener, it receives the picker's choice through onCategoriesSelected.
 */
class EditTrackFragment : AbstractOoiEditFragment<Track, Track.Builder>(), CategoryPickerFragment.CategoryPickerListener {
    /**
     * Stored in the arguments as a Serializable; only TRACK_RECORDER changes behaviour, and only
     * in closeSaved.
     */
    enum class Origin {
        TRACK_RECORDER, EDIT_TRACK
    }

    // ------------------------------------------------------------[ Factory ]---------------------------------------
    companion object Factory {
        /**
         * Tags under which dialogs are shown; onDialogResult tells the answers apart by comparing
         * fragment.tag with these values.
         */
        private const val CONVERT_TO_ROUTE_DIALOG = "convert_to_route_dialog"
        private const val UNDO_CROPPING_DIALOG = "undo_cropping_dialog"
        private const val ARG_ORIGIN = "arg_origin"

        @JvmStatic
        fun newInstanceForTrack(track: Track, origin: Origin): EditTrackFragment {
            // Prefers the local id over the server id, so a track not yet synced can still be
            // opened, and always selects the end-of-tracking version.
            return create(SyncUtils.getLocalId(track) ?: track.id, origin, true)
        }

        @JvmStatic
        fun newInstanceForId(trackId: String, origin: Origin): EditTrackFragment {
            // Opens the normal edit version, with the short description field and the publish
            // switch.
            return create(trackId, origin, false)
        }

        @JvmStatic
        fun create(trackId: String, origin: Origin, showEndTrackingVersion: Boolean): EditTrackFragment {
            val bundle = Bundle()
            // These literal keys are read again with the same strings in onCreate; renaming one
            // side alone makes onCreate throw or lose the flag.
            bundle.putString("ooi_id", trackId)
            bundle.putBoolean("show_end_tracking_version", showEndTrackingVersion)
            bundle.putSerializable(ARG_ORIGIN, origin)
            val editTrackFragment = EditTrackFragment()
            editTrackFragment.arguments = bundle
            return editTrackFragment
        }
    }

    // ------------------------------------------------------------[ State ]-----------------------------------------
    private lateinit var editTrackViewModel: EditTrackViewModel
    /**
     * Created in onCreate, so it exists before onActivityCreated starts observing it.
     */
    private lateinit var convertTrackToRouteViewModel: ConvertTrackToRouteViewModel

    /**
     * The last value passed to setDetailed, which may be null; openGeometryEditor takes its id
     * from here.
     */
    private var track: Track? = null
    private var origin = Origin.EDIT_TRACK
    /**
     * When true, the short description is hidden and the auto-publish consent switch is offered in
     * place of the publish switch.
     */
    private var showEndTrackingVersion = false

    // ------------------------------------------------------------[ Views ]-----------------------------------------
    private var scrollContainer: NestedScrollView? = null
    private var elevationProfileView: OoiElevationProfileView? = null

    private var shortDescriptionInput: EditText? = null
    private var shortDescriptionLayout: FloatingLabelLayout? = null

    private var categoryButton: SelectionButton? = null
    private var undoCropButton: StandardButton? = null

    private var communityHeader: TextView? = null
    private var publishSwitch: Switch? = null
    private var autoPublishSwitch: Switch? = null

    // ------------------------------------------------------------[ Lifecycle ]-------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments or a missing id both fail at once, so the fragment must be built
        // through the factory methods.
        val arguments = arguments ?: throw RuntimeException("Cant be started without id argument")
        val id = arguments.getString("ooi_id")
        if (id == null) throw RuntimeException("Cant be started without id argument")
        // Defaults to EDIT_TRACK, so the recorder follow-up in closeSaved runs only when
        // requested.
        origin = arguments.getSerializable(ARG_ORIGIN) as Origin? ?: Origin.EDIT_TRACK
        showEndTrackingVersion = arguments.getBoolean("show_end_tracking_version")
        convertTrackToRouteViewModel = ViewModelProvider(this).get(ConvertTrackToRouteViewModel::class.java)
    }

    override fun createViewModel(): EditViewModelBase<Track, Track.Builder> {
        // Keeps a typed reference for calls only EditTrackViewModel offers, such as updateUser and
        // undoCrop, while the base class gets the general type.
        return ViewModelProvider(this).get(EditTrackViewModel::class.java).also { editTrackViewModel = it }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val finder = ViewFinder(super.onCreateView(inflater, container, savedInstanceState))

        // The inherited right-hand toolbar button is not used on this screen.
        rightButton?.visibility = View.GONE

        // The elevation profile is only added when the inherited root is a CoordinatorLayout;
        // otherwise elevationProfileView stays null and bindTrack in setDetailed is skipped by the
        // safe call.
        val parent = finder.rootView as? CoordinatorLayout
        if (parent != null) {
            scrollContainer = parent.findViewById(R.id.scroll_container)
            val layoutParams = scrollContainer?.layoutParams as? ViewGroup.MarginLayoutParams
            if (layoutParams != null) {
                scrollContainer?.layoutParams = layoutParams.apply {
                    topMargin = DimensionUtils.dpToPx(requireContext(), 22f)
                }
            }
            elevationProfileView = OoiElevationProfileView(requireContext())
            DeviceUtils.hideKeyboardOn(activity, elevationProfileView)
            // Inserting at this index puts the profile just before the sub-module container in
            // child order; if the container is absent the index is -1, and addView then appends
            // the profile at the end.
            val fragmentIndex = parent.indexOfChild(parent.findViewById(R.id.fragment_container_sub_module))
            val params = CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // ScrollingViewBehavior lays the profile out below the AppBarLayout.
            params.behavior = AppBarLayout.ScrollingViewBehavior()
            parent.addView(elevationProfileView, fragmentIndex, params)
        }
        shortDescriptionInput = finder.find<EditText>(R.id.edit_track_short_description)
        // Every keystroke sends a fresh ShortTextUpdate holding the live Editable, so the model's
        // short text follows the field.
        registerTextWatcher(shortDescriptionInput, object : TextChangeListener() {
            override fun onTextChanged(text: Editable) {
                viewModel.update(ShortTextUpdate(text))
            }
        })
        shortDescriptionLayout = finder.findViewById(R.id.edit_track_short_description_layout)
        shortDescriptionLayout?.visibility = if (showEndTrackingVersion) View.GONE else View.VISIBLE
        categoryButton = finder.findViewById(R.id.selection_button_category)
        categoryButton?.setOnClickListener(View.OnClickListener { v: View -> this.onCategoryButtonClick(v) })
        val linkButtonStyle = ContextThemeWrapper(context, R.style.AppTheme_Base_LinkTextButton)
        // Built in code from the link-text theme and a borderless style. It goes at position 1 of
        // content_container, and setDetailed later decides whether it is visible.
        undoCropButton = StandardButton(linkButtonStyle, null, androidx.appcompat.R.style.Widget_AppCompat_Button_Borderless)
        undoCropButton?.text = getString(R.string.undo_crop)
        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.CENTER
        undoCropButton?.layoutParams = layoutParams
        undoCropButton?.setOnClickListener { v: View -> this.onUndoCropClick(v) }
        val contentContainer = finder.findViewById<LinearLayout>(R.id.content_container)
        contentContainer?.addView(undoCropButton, 1)
        communityHeader = finder.findViewById(R.id.header_community)
        publishSwitch = finder.findViewById(R.id.switch_publish)
        autoPublishSwitch = finder.findViewById(R.id.switch_auto_publish)
        if (showEndTrackingVersion) {
            // The user is read once, at view creation; the switch listener keeps this snapshot,
            // and each change is built from it.
            val user = editTrackViewModel.user.value
            // Shared with the switch listener, which replaces it on every change
            val consentSetting = Ref.ObjectRef<ConsentSetting?>()
            consentSetting.element = MembershipHelper.findConsentSetting(user, "privacy", "consent.privacy.autoPublishTracks")
            // The auto-publish switch is offered only while the consent is explicitly off; if
            // consent is on or no setting is found, the whole community block is hidden.
            if (consentSetting.element?.value == false) {
                autoPublishSwitch?.text = getString(R.string.tracks_auto_publish)
                autoPublishSwitch?.setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
                    onAutoPublishChanged(consentSetting, user, buttonView, isChecked)
                }
                autoPublishSwitch?.visibility = View.VISIBLE
                publishSwitch?.visibility = View.GONE
            } else {
                autoPublishSwitch?.visibility = View.GONE
                publishSwitch?.visibility = View.GONE
                communityHeader?.visibility = View.GONE
            }
        } else {
            // The lambda reads viewModel.detailed at call time and yields the warning text when
            // the short text is null, empty or blank, and null otherwise.
            registerCheckedListener(publishSwitch, createPublishSwitchListener {
                if (viewModel.detailed.value?.texts?.short.isNullOrBlank()) {
                    getString(R.string.make_public_alert_text)
                } else {
                    null
                }
            })
        }
        // With community disabled in resources, all three community views are hidden whichever
        // variant set them above.
        if (!resources.getBoolean(R.bool.community__enabled)) {
            publishSwitch?.visibility = View.GONE
            autoPublishSwitch?.visibility = View.GONE
            communityHeader?.visibility = View.GONE
        }
        return finder.rootView
    }

    private fun onCategoryButtonClick(v: View?) {
        // Holds at most one id, the current category, so the picker opens with it preselected.
        val categoryIds: MutableSet<String> = HashSet()
        val category = viewModel.detailed.value?.category
        if (category != null) {
            val id = category.id
            if (id != null) {
                categoryIds.add(id)
            }
        }
        val treePickerFragment: CategoryPickerFragment = CategoryPickerFragment.builder()
            .treeType(CategoryTreeLiveData.TreeType.ROUTING_TOUR_TREE)
            .title(resources.getString(R.string.category))
            .selectedIds(categoryIds)
            .options(true, true)
            .build()
        // The picker runs as a sub-module, and its choice comes back through onCategoriesSelected.
        openSubModule(treePickerFragment)
    }

    private fun onUndoCropClick(v: View?) {
        // Only asks for confirmation; the undo itself runs in onDialogResult once the user accepts
        // under UNDO_CROPPING_DIALOG.
        showDialog(
            AlertDialogFragment.builder()
                .title(getString(R.string.undo_crop))
                .message(getString(R.string.undo_crop_alert))
                .positiveButton(getString(R.string.button_yes))
                .negativeButton(getString(R.string.button_no))
                .build(), UNDO_CROPPING_DIALOG
        )
    }

    private fun onAutoPublishChanged(
        consentSetting: Ref.ObjectRef<ConsentSetting?>, user: User?, b: CompoundButton, isOn: Boolean
    ) {
        // Replaces the shared setting with a copy carrying the new value, so the next toggle
        // builds on this one; with no setting it stays null.
        consentSetting.element = consentSetting.element?.newBuilder()?.value(isOn)?.build()
        val newUser = user?.newBuilder()?.updateConsentSetting(consentSetting.element)?.build()
        // Nothing is sent when no user was loaded at view creation.
        if (newUser != null) {
            editTrackViewModel.updateUser(newUser)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Bound to viewLifecycleOwner, so the observer goes away with the view and is added again
        // when the view is recreated.
        convertTrackToRouteViewModel.state.observe(
            viewLifecycleOwner,
            Observer { state: ConvertTrackToRouteViewModel.ConvertState? -> onConvertStateChanged(state) })
    }

    private fun onConvertStateChanged(state: ConvertTrackToRouteViewModel.ConvertState?) {
        // BUSY shows the loading state; DONE clears it and needs a tour; any other status leaves
        // the screen unchanged.
        if (state == null) return
        when (state.status) {
            ConvertTrackToRouteViewModel.Status.BUSY -> setLoadingState(LoadingStateView.State.BUSY)
            ConvertTrackToRouteViewModel.Status.DONE -> {
                setLoadingState(LoadingStateView.State.IDLE)
                // A DONE state without a tour returns right after the loading state is cleared, so
                // nothing opens.
                val tour = state.tour ?: return
                // The back stack is cleared before the tour editor opens in IMPORT mode with the
                // converted tour.
                navigator?.clearBackStack()
                navigator?.open(TourEditorModule.newInstance(tour, TourEditorModule.TourEditorMode.IMPORT), null)
            }

            else -> {}
        }
    }

    override fun onNavigationEvent(navigationEvent: EditorAction) {
        // CUSTOM_ACTION stands for the route conversion here. It uses the id of the track in the
        // view model, and does nothing if no track is loaded yet.
        if (navigationEvent == EditorAction.CUSTOM_ACTION) {
            val trackId = viewModel.detailed.value?.id
            if (trackId != null) {
                convertTrackToRouteViewModel.convert(trackId)
            }
        } else {
            // Every other action keeps the base class handling.
            super.onNavigationEvent(navigationEvent)
        }
    }

    override fun closeSaved() {
        // The base close runs first. Only after a recording does it open MyPageModule, unless a
        // "community" module is already present, and then offer the app review dialog.
        super.closeSaved()

        if (origin == Origin.TRACK_RECORDER) {
            if (navigator?.hasModule("community") != true) {
                navigator?.open(MyPageModule.newInstance(), null)
            }
            showDialog(AppReviewRequestFragment.create(), AppReviewRequestFragment::class.java.name)
        }
    }

    /**
     * These resource getters give the base class the texts for its delete, save and reset alerts
     * and its buttons.
     */
    override fun getDeleteMessageRes(): Int {
        return R.string.delete_track_alert
    }

    override fun getSaveTextRes(): Int {
        return R.string.alert_save_text
    }

    override fun getResetMessageRes(): Int {
        return R.string.alert_reset_generic
    }

    @StringRes
    override fun getDeleteTextRes(): Int {
        return R.string.delete_track
    }

    @StringRes
    override fun getEditButtonTextRes(): Int {
        // The generic edit button is labelled as cropping, and it leads to openGeometryEditor.
        return R.string.crop_track
    }

    override fun openGeometryEditor() {
        // Uses the track last passed to setDetailed, not viewModel.detailed.
        val trackId = this.track?.let { SyncUtils.getLocalId(it) ?: it.id }
        if (trackId == null) {
            return
        }
        // A sub-module: the editor stays and takes the saved crop in.
        openSubModule(TrackDetailModule.newInstance(trackId))
    }

    // ------------------------------------------------------------[ AbstractOoiEditFragment ]-----------------------
    override fun getLayoutRes(): Int {
        // The base class inflates this layout, and onCreateView looks up its views by id.
        return R.layout.layout_edit_track
    }

    override fun setDetailed(track: Track?) {
        if (track != null) {
            TextViewHelper.setText(shortDescriptionInput, track.texts?.short)
            categoryButton?.setSubText(track.category?.title)
            // The icon colour is parsed even when no icon id exists, but it is only used once an
            // image has loaded.
            val icon = track.category.icon
            val color = ColorUtils.parseColor(icon?.color)
            if (icon != null && icon.id != null) {
                // The icon loads asynchronously and is set on the category button with the parsed
                // colour when ready.
                OAGlide.with(this)
                    .load(OAImage.builder(icon.id).build())
                    .into(object : SimpleTarget<Drawable>() {
                        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                            categoryButton?.setIcon(resource, color)
                        }
                    })
            }
            elevationProfileView?.bindTrack(profileColor, OAGlide.with(this), formatter, track)
            // The switch is checked only when the workflow state is exactly PUBLISHED.
            publishSwitch?.isChecked = track.meta?.workflow == Meta.WorkflowState.PUBLISHED
            val summary = track.path?.meta?.summary
            if (summary != null) {
                val startTime = summary.cutStartTime
                val endTime = summary.cutEndTime
                // A track counts as cropped when both cut times are set, neither is negative,
                // start is strictly before end, and the original path is kept. For example, start
                // 0 and end 1200 with an original shows the button; start 500 and end 500 hides
                // it.
                val isCropped = startTime != null && endTime != null && startTime >= 0 && endTime >= 0 && startTime < endTime && track.path?.original != null
                // With no summary, the undo button keeps whatever visibility it had before.
                undoCropButton?.visibility = if (isCropped) View.VISIBLE else View.GONE
            }
            if (resources.getBoolean(R.bool.dms__enabled)) {
                val isOurTrack =
                    RepositoryManager.instance(requireContext()).utils().isOwnedContent(
                        track
                    )
                // For content this user does not own, publishing depends on the PUBLISH
                // permission; owned tracks keep their enabled state here. applyPermissions also
                // sets this state, so whichever runs last wins.
                if (!isOurTrack) {
                    publishSwitch?.isEnabled = track.meta?.permissions?.contains(Permission.PUBLISH) == true
                }
            }
        }
        // Stored even when null, so openGeometryEditor then returns early.
        this.track = track
    }

    override fun applyPermissions(permissions: Set<Permission>) {
        super.applyPermissions(permissions)
        // This overrides the enabled state set in setDetailed, using only the given permission
        // set.
        publishSwitch?.isEnabled = permissions.contains(Permission.PUBLISH)
    }

    override fun onCategoriesSelected(selectedCategories: List<CategoryTree>) {
        // Only the first selection is used; an empty list changes nothing.
        val tree = selectedCategories.firstOrNull() ?: return
        viewModel.update(CategoryUpdate(tree))
    }

    override fun onDialogResult(fragment: AlertDialogFragment, which: Int) {
        super.onDialogResult(fragment, which)
        // Both tagged dialogs are dismissed here whatever the answer, and act only on the positive
        // button.
        if (CONVERT_TO_ROUTE_DIALOG == fragment.tag) {
            fragment.dismiss()
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // This dispatches CUSTOM_ACTION, which onNavigationEvent turns into the route
                // conversion.
                viewModel.dispatch(EditorAction.CUSTOM_ACTION)
            }
        } else if (UNDO_CROPPING_DIALOG == fragment.tag) {
            fragment.dismiss()
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Calls the typed view model, since undoCrop is not part of EditViewModelBase.
                editTrackViewModel.undoCrop()
            }
        }
    }
}
