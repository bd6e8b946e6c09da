/*
 * Base screen for creating or editing an OoiDetailed of type T through an EditViewModelBase<T, V>.
 * onCreate builds the view model with createViewModel and initialises it from the "ooi_id" and
 * "initial_args" arguments; onCreateView inflates a shared layout (toolbar, optional static map,
 * title field, delete/left/right buttons, image child fragment) and puts the subclass layout into
 * it. Every emission of viewModel.detailed detaches all registered listeners, fills the views,
 * then re-attaches them, so filling the views programmatically is not written back. Buttons commit
 * pending text first, then dispatch an EditorAction. The view model answers through
 * navigationEvents, which onNavigationEvent turns into close, preview or geometry-editor calls.
 */
package com.zendelix.showcase.modules

import android.content.DialogInterface
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Toast
import androidx.annotation.CallSuper
import androidx.annotation.LayoutRes
import androidx.annotation.Nullable
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.zendelix.alpenverein.R as AppR
import com.zendelix.format.DateFormatHelper
import com.zendelix.framework.views.ViewFinder
import com.zendelix.navigation.R
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.showcase.viewmodel.EditViewModelBase
import com.zendelix.showcase.viewmodel.EditViewModelBase.EditorAction
import com.zendelix.showcase.support.viewmodel.UserViewModel
import com.zendelix.showcase.content.edit.EditImagesFragment
import com.zendelix.showcase.content.edit.EditImagesFragment.ImageAction
import com.zendelix.showcase.content.gallery.ImageGalleryFragment
import com.zendelix.showcase.content.gallery.ImageGalleryPagerFragment
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.MainLog
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.TextChangeListener
import com.zendelix.showcase.framework.TextViewHelper
import com.zendelix.showcase.framework.animation.TranslateBottomBehavior
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.icons.FragmentUtils
import com.zendelix.showcase.framework.icons.LiveDataUtils
import com.zendelix.showcase.framework.icons.toApiLocation
import com.zendelix.showcase.framework.icons.safeBuilder
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.LoadingStateView.State as LoadingState
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.marker.IconGroupLookup

/**
 * Abstract fragment for editing and creating [OoiDetailed]s.
 *
 * @param T The type of [OoiDetailed]
 * @param V The type of [OoiDetailedBuilder]
 */
abstract class AbstractOoiEditFragment<T : OoiDetailed, V : OoiDetailedBuilder<V, T>> : ModuleFragment(),
        EditImagesFragment.EditImagesListener, BaseFragment.FragmentListener,
        AlertDialogFragment.ChoiceDialogListener, EditLicenseFragment.EditLicenseListener {

    /**
     * Assigned in onCreate by createViewModel; as a lateinit it throws if read before onCreate has
     * run.
     */
    protected lateinit var viewModel: EditViewModelBase<T, V>

    /**
     * Created in onCreate from the fragment's context, so it is usable from onCreateView onwards.
     */
    protected lateinit var formatter: DateFormatHelper

    /**
     * Only set in onCreateView when isMainContainer() is true and the fragment is alive, so
     * subclasses must expect null.
     */
    protected var mapFragment: MapBoxFragment? = null
        private set

    /**
     * Any [EditText] used in the derived fragment including the title
     * field.
     */
    private lateinit var textWatchers: MutableMap<EditText, TextChangeListener>

    /**
     * Keyed by button, so registering the same button twice keeps only the later listener;
     * attached and detached together with textWatchers.
     */
    private lateinit var compoundButtonListeners: MutableMap<CompoundButton, CompoundButton.OnCheckedChangeListener>

    private var loadingStateView: LoadingStateView? = null

    private var toolbar: Toolbar? = null
    private var contentContainer: ViewGroup? = null
    private var buttonLayoutBottom: ViewGroup? = null

    /**
     * Only looked up when the map is shown; otherwise it stays null and applyPermissions skips it.
     */
    private var staticMapEditButton: Button? = null

    private var titleEdit: EditText? = null

    private var deleteButton: Button? = null
    /**
     * Saves and closes by dispatching CLOSE_SAVED; its enabled state is set by the detailed
     * observer and may be overridden by applyPermissions.
     */
    protected var leftButton: Button? = null
        private set
    /**
     * Dispatches PREVIEW, which onNavigationEvent routes to openPreview.
     */
    protected var rightButton: Button? = null
        private set

    /**
     * Reused from the child fragment manager by tag after recreation, or created in onCreateView.
     */
    private var imagesFragment: EditImagesFragment? = null

    /**
     * Looked up in onCreateView and exposed read-only to subclasses.
     */
    protected var headerButton: View? = null
        private set

    /** The colour of the elevation profile's line. */
    protected val profileColor: Int
        get() = androidx.core.content.ContextCompat.getColor(requireContext(), com.zendelix.alpenverein.R.color.colorAccent)

    /**
     * Decide if the UI should have a map on top
     *
     * @return `true` if the map should be shown
     */
    protected open fun isMainContainer(): Boolean {
        // When false, onCreateView hides the static map layout and never creates mapFragment or
        // the geometry edit button.
        return true
    }

    /**
     * Decide if the correspondent delete button should be visible.
     *
     * @return `true` if delete button is visible. `false` otherwise.
     */
    protected open fun isDeleteVisible(): Boolean {
        // Only consulted when an "ooi_id" argument exists; for new content the button stays
        // visible and reads "discard".
        return true
    }

    /**
     * Decide if the detailed title should be shown
     *
     * @return `true` if title related views should be shown
     */
    protected open fun isOverlayContainer(): Boolean {
        // When false, the title field is hidden with its top margin zeroed and no title watcher is
        // registered.
        return true
    }

    /**
     * Decide if the detailed should be added to the list of recently viewed items
     *
     * @return `true` if detailed should be added to "recently viewed"
     */
    protected open fun isRecentlyViewedEnabled(): Boolean {
        // Read only in onCreate, on first creation of an existing item.
        return true
    }

    /**
     * See [.setupCustomContent].
     */
    @LayoutRes
    protected abstract fun getLayoutRes(): Int

    /**
     * Sets up the views of the custom content layout.
     */
    protected open fun setupCustomContent(@Nullable view: View?) {}

    /**
     * Shows the loaded detailed in the custom content views.
     */
    protected abstract fun setDetailed(detailed: T?)

    //<editor-fold desc="Navigation">

    protected open fun openGeometryEditor() {}

    //</editor-fold>

    @StringRes
    protected open fun getDeleteTextRes(): Int {
        // Title of the confirmation dialog shown before deleting existing content.
        return R.string.delete
    }

    /**
     * Message of that delete dialog when an "ooi_id" is present.
     */
    @StringRes
    protected open fun getDeleteMessageRes(): Int {
        return R.string.alert_delete_text
    }

    /**
     * Message used instead when there is no "ooi_id", where the button resets unsaved changes of
     * new content.
     */
    @StringRes
    protected open fun getResetMessageRes(): Int {
        return R.string.alert_reset_generic
    }

    /**
     * Text of the toast shown by closeSaved.
     */
    @StringRes
    protected open fun getSaveTextRes(): Int {
        return R.string.alert_save_text
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A null id means new content is being created; onCreateView checks the same argument to
        // choose delete versus discard behaviour.
        val ooiId = arguments?.getString("ooi_id")

        // The savedInstanceState check keeps the basket update to the first creation, so
        // recreating the fragment does not add the id again.
        if (ooiId != null && savedInstanceState == null && isRecentlyViewedEnabled()) {
            // Add the current Id to the "recently viewed" basket
            RepositoryManager.instance(requireContext()).baskets
                    .updateItems(BasketsRepository.BasketId.RECENTLY_VIEWED.localId, BasketsRepository.Utils.BasketOp.ADD, ooiId)
                    .async(null)
        }

        // The view model must exist before init and before onCreateView installs click handlers
        // that dispatch to it.
        viewModel = createViewModel()

        viewModel.init(ooiId, arguments?.getBundle("initial_args"))

        // Fresh maps per instance; onDestroyView empties them so entries for destroyed views are
        // not re-attached to a new view hierarchy.
        textWatchers = HashMap()
        compoundButtonListeners = HashMap()

        formatter = DateFormatHelper.create(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val viewFinder = ViewFinder.inflate(AppR.layout.fragment_edit_ooi_module, inflater, container)

        toolbar = viewFinder.find(AppR.id.toolbar)
        setupToolbar(toolbar)

        // hasUnsavedChanges shows the discard dialog and returns true when there are changes, so
        // the editor closes directly only when nothing changed; otherwise onDialogResult decides.
        toolbar?.setNavigationOnClickListener {
            if (!hasUnsavedChanges()) {
                closeEditor()
            }
        }

        // The liveness check guards the child fragment transaction, which cannot be committed on a
        // fragment that is no longer alive.
        if (isMainContainer() && FragmentUtils.isAlive(this)) {
            mapFragment = MapBoxFragment.newInstance()
            mapFragment?.let {
                childFragmentManager.beginTransaction()
                        .replace(AppR.id.static_map_fragment_container, it, "map_box_fragment")
                        .commit()
            }

            staticMapEditButton = viewFinder.find(AppR.id.static_map_button_edit)
            staticMapEditButton?.text = requireContext().getString(getEditButtonTextRes())
            // Committing the delayed text first makes typed but not yet delivered input reach the
            // view model before the geometry editor opens.
            staticMapEditButton?.setOnClickListener {
                commitTextWatchers()
                viewModel.dispatch(EditorAction.EDIT_GEOMETRY)
            }
        } else {
            viewFinder.find<View>(AppR.id.static_map_layout)?.visibility = View.GONE
        }

        loadingStateView = viewFinder.find(AppR.id.loading_state)
        contentContainer = viewFinder.find(AppR.id.content_container)
        // Content and bottom bar stay invisible until setLoadingState(IDLE) runs on the first
        // non-null detailed.
        contentContainer?.visibility = View.INVISIBLE
        buttonLayoutBottom = viewFinder.find(AppR.id.button_layout_bottom)
        buttonLayoutBottom?.visibility = View.INVISIBLE

        titleEdit = viewFinder.find(AppR.id.edit_title)
        headerButton = viewFinder.find(AppR.id.header_button)

        // This finds the same view id as titleEdit, so the visibility and margin changes below act
        // on the title EditText itself.
        val titleCont = viewFinder.find<View>(AppR.id.edit_title)
        if (isOverlayContainer()) {
            titleCont?.visibility = View.VISIBLE

            // Only recorded here; the watcher is attached in registerListeners after the first
            // detailed has filled the field.
            registerTextWatcher(titleEdit, object : TextChangeListener() {
                override fun onDelayedTextChanged(text: Editable) {
                    viewModel.update { builder, _ ->
                        builder.title(text.toString())
                    }
                }
            })
        } else {
            // The top margin is zeroed before hiding, so any layout that still measures the view
            // gets no leftover gap.
            val params = titleCont?.layoutParams
            if (params is ViewGroup.MarginLayoutParams) {
                params.topMargin = 0
                titleCont?.layoutParams = params
            }

            titleCont?.visibility = View.GONE
        }

        // Same test as in onCreate: an existing item gets a delete button, new content gets a
        // discard button.
        val hasOoiId = arguments?.getString("ooi_id") != null

        deleteButton = viewFinder.find(AppR.id.button_delete)
        deleteButton?.setOnClickListener {
            // Three cases: with an id, a titled delete confirmation; without an id but with
            // changes, an untitled reset confirmation; without an id and without changes,
            // discardAndClose runs at once. Both dialogs use the "delete_dialog" tag, so a
            // positive answer to either reaches viewModel.delete() in onDialogResult.
            if (hasOoiId || viewModel.hasChanges()) {
                val builder = AlertDialogFragment.builder()
                        .message(getString(if (hasOoiId) {
                            getDeleteMessageRes()
                        } else {
                            getResetMessageRes()
                        }))
                        .positiveButton(getString(R.string.yes))
                        .negativeButton(getString(R.string.no))

                if (hasOoiId) {
                    builder.title(getString(getDeleteTextRes()))
                }

                showDialog(builder.build(), "delete_dialog")
            } else {
                discardAndClose()
            }
        }

        // isDeleteVisible only affects existing items; new content relabels the same button as
        // discard.
        if (hasOoiId) {
            deleteButton?.visibility = if (isDeleteVisible()) View.VISIBLE else View.GONE
        } else {
            deleteButton?.setText(R.string.discard)
        }

        leftButton = viewFinder.find(AppR.id.button_left)
        // Pending text is committed before CLOSE_SAVED so the save sees the latest field values.
        leftButton?.setOnClickListener {
            commitTextWatchers()
            viewModel.dispatch(EditorAction.CLOSE_SAVED)
        }

        rightButton = viewFinder.find(AppR.id.button_right)
        rightButton?.setOnClickListener {
            commitTextWatchers()
            viewModel.dispatch(EditorAction.PREVIEW)
        }

        if (!resources.getBoolean(R.bool.community__enabled)) {
            // Hide the images if community is not enabled
            viewFinder.find<View>(AppR.id.edit_images_fragment_container)?.visibility = View.GONE
        }

        // The subclass layout is inflated and attached into the custom content container before
        // setupCustomContent looks at it.
        inflater.inflate(getLayoutRes(), viewFinder.find<ViewGroup>(AppR.id.custom_content_container))

        // Looking up by tag first stops a restored child fragment from being replaced by a second
        // instance after recreation.
        imagesFragment = childFragmentManager.findFragmentByTag("edit_images_fragment") as? EditImagesFragment
        if (FragmentUtils.isAlive(this) && imagesFragment == null) {
            val imageContainer = viewFinder.find<View>(AppR.id.edit_images_fragment_container)

            if (imageContainer != null) {
                // newInstance may return null; the transaction runs only for a non-null fragment.
                imagesFragment = EditImagesFragment.newInstance(getString(R.string.media))?.also {
                    childFragmentManager.beginTransaction()
                            .replace(AppR.id.edit_images_fragment_container, it, "edit_images_fragment")
                            .commit()
                }
            }
        }

        // Called last so subclasses can find their views and register watchers and checked
        // listeners, which are attached later by the observer.
        setupCustomContent(viewFinder.find(AppR.id.custom_content_container))

        return viewFinder.rootView
    }

    override fun onDestroyView() {
        // Listeners are detached from the views before the maps are cleared; clearing first would
        // leave them attached with no way to reach them.
        unregisterListeners()
        textWatchers.clear()
        compoundButtonListeners.clear()
        super.onDestroyView()
    }

    protected fun setBottomBarAnimated(animatedBottomBar: Boolean) {
        // Only works when the bottom bar's parent is a CoordinatorLayout; otherwise the call does
        // nothing. Passing false removes any behaviour.
        val params = buttonLayoutBottom?.layoutParams as? CoordinatorLayout.LayoutParams ?: return
        params.behavior = if (animatedBottomBar) TranslateBottomBehavior() else null
    }

    /**
     * IDLE states show the content and buttons, BUSY states hide them, and ERRONEOUS states hide
     * them and turn the loading view into a retry prompt that calls viewModel.reload().
     */
    protected fun setLoadingState(loadingState: LoadingState) {
        loadingStateView?.setState(loadingState)

        when (loadingState) {
            LoadingState.IDLE, LoadingState.IDLE_MESSAGE -> {
                contentContainer?.visibility = View.VISIBLE
                buttonLayoutBottom?.visibility = View.VISIBLE
            }

            LoadingState.BUSY, LoadingState.BUSY_MESSAGE -> {
                contentContainer?.visibility = View.INVISIBLE
                buttonLayoutBottom?.visibility = View.INVISIBLE
            }

            LoadingState.ERRONEOUS, LoadingState.ERRONEOUS_MESSAGE -> {
                contentContainer?.visibility = View.INVISIBLE
                buttonLayoutBottom?.visibility = View.INVISIBLE

                loadingStateView?.setMessage(context?.getString(R.string.action_try_reload))
                loadingStateView?.setOnReloadClickListener { viewModel.reload() }
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Starts busy so the content stays hidden until the first detailed arrives.
        setLoadingState(LoadingState.BUSY)

        viewModel.detailed.observe(safeViewLifecycleOwner) { detailed ->
            // Clear the previous setup
            unregisterListeners()

            // A null value while loading is still running keeps the busy state; a null after
            // loading is done shows the error state.
            if (detailed != null) {
                setLoadingState(LoadingState.IDLE)
                // Make sure we have a title at all time
                toolbar?.title = if (detailed.title.isNullOrBlank()) title else detailed.title

                TextViewHelper.setText(titleEdit, detailed.title)

                mapFragment?.whenReady { mapBox ->
                    val markerOptions = mapBox.settings().markers().withIds().toBuilder()
                    // The item is added to the map markers only when an icon group is found for
                    // it; the map is then moved to show it.
                    if (IconGroupLookup.lookup(requireContext(), detailed) != null) {
                        mapBox.applyMarkers(markerOptions.add(detailed))
                    }
                    mapBox.applyMarkers(markerOptions)
                    mapBox.showOoi(detailed, false)
                }

                // A null image list is shown as empty.
                imagesFragment?.setImages(detailed.images.orEmpty())

                // Saving is enabled when there are edits or when the view model reports it can
                // save, e.g. a new item that is still unchanged.
                leftButton?.isEnabled = viewModel.hasChanges() || viewModel.canSave()
            } else if (viewModel.isLoadingDone()) {
                setLoadingState(LoadingState.ERRONEOUS)
            }

            // Also called with null, so subclass implementations must handle a missing detailed.
            setDetailed(detailed)

            // Runs after the enable logic above, so for content not owned by the user the
            // permissions have the last word. Missing meta or permissions give an empty set, which
            // disables delete, save and geometry editing.
            if (detailed != null &&
                    resources.getBoolean(R.bool.dms__enabled) &&
                    !RepositoryManager.instance(requireContext()).utils().isOwnedContent(detailed)) {
                applyPermissions(detailed.meta?.permissions ?: setOf())
            }

            // Wait with registering the listeners until we have set the text fields.
            registerListeners()
        }

        // Null events are ignored; every other action goes to onNavigationEvent.
        viewModel.navigationEvents.observe(safeViewLifecycleOwner) { action ->
            action?.let {
                onNavigationEvent(it)
            }
        }
    }

    protected open fun onNavigationEvent(navigationEvent: EditorAction) {
        // The keyboard is hidden for every event, including ones that are only logged.
        hideKeyboard()
        when (navigationEvent) {
            EditorAction.CLOSE_SAVED -> closeSaved()
            EditorAction.CLOSE_DELETED -> closeAfterDelete()
            EditorAction.PREVIEW -> openPreview()
            EditorAction.EDIT_GEOMETRY -> openGeometryEditor()
            else -> MainLog.debug(javaClass.name, "Skip navigation event: $navigationEvent")
        }
    }

    /**
     * Register a [EditText] with the delayedTextWatcher.
     */
    protected fun registerTextWatcher(@Nullable text: EditText?, delayedTextWatcher: TextChangeListener) {
        // A null view is ignored, so optional layout views can be passed straight in. This only
        // records the pair; the watcher is attached on the next detailed emission.
        if (text != null) {
            textWatchers[text] = delayedTextWatcher
        }
    }

    /**
     * Register a [CompoundButton] with a [CompoundButton.OnCheckedChangeListener].
     */
    protected fun registerCheckedListener(button: CompoundButton?, listener: CompoundButton.OnCheckedChangeListener) {
        // Null buttons are ignored; like text watchers, the listener is attached only by
        // registerListeners.
        if (button != null) {
            compoundButtonListeners[button] = listener
        }
    }

    /**
     * Enable or disable the buttons depending on whether the detailed has the right permissions
     */
    protected open fun applyPermissions(permissions: Set<Permission>) {
        // DELETE permission controls the delete button; UPDATE controls both saving and geometry
        // editing.
        deleteButton?.isEnabled = permissions.contains(Permission.DELETE)

        leftButton?.isEnabled = permissions.contains(Permission.UPDATE)

        staticMapEditButton?.isEnabled = permissions.contains(Permission.UPDATE)
    }

    /**
     * Subclasses must call super, which shows the save toast and closes the fragment.
     */
    @CallSuper
    protected open fun closeSaved() {
        Toast.makeText(context, getSaveTextRes(), Toast.LENGTH_SHORT).show()
        closeFragment()
    }

    /**
     * Default close paths all end in closeFragment; subclasses override them to tell discard,
     * plain close and delete apart.
     */
    protected open fun discardAndClose() {
        closeFragment()
    }

    protected open fun closeEditor() {
        closeFragment()
    }

    protected open fun closeAfterDelete() {
        closeFragment()
    }

    /**
     * Show the preview for the current detailed - switch to "view" mode
     */
    protected open fun openPreview() {
        // Does nothing until a detailed has loaded.
        val detailed = viewModel.detailed.value ?: return

        hideKeyboard()

        // Opens the detail page for the same id and type; a null navigator skips it silently.
        val instance = DetailPageFragment.newInstance(detailed.id, detailed.type)
        navigator?.open(instance, null)
    }

    /**
     * Sub-modules opened by openSubModule sit on the child back stack, so closing one pops it.
     */
    override fun onFragmentClosed(subFragment: BaseFragment) {
        if (!FragmentUtils.isAlive(this)) {
            return
        }

        childFragmentManager.popBackStack()
    }

    override fun onBackPressed(): Boolean {
        // A handled back press in super, for example an open sub-module, takes precedence over the
        // editor logic.
        if (super.onBackPressed()) return true

        // Back is always consumed: either the discard dialog is shown or the editor closes.
        if (hasUnsavedChanges()) {
            return true
        }

        closeEditor()
        return true
    }

    /**
     * Has a side effect: when there are changes it shows the discard dialog and returns true, and
     * callers then wait for onDialogResult.
     */
    private fun hasUnsavedChanges(): Boolean {
        if (viewModel.hasChanges()) {
            val dialog = AlertDialogFragment.builder()
            showDialog(dialog
                    .message(context?.getString(R.string.alert_discard_changes))
                    .positiveButton(getString(R.string.yes))
                    .neutralButton(getString(R.string.cancel))
                    .negativeButton(getString(R.string.no))
                    .build(), "discard_dialog")
            return true
        }
        return false
    }

    //<editor-fold desc="AlertDialogFragment.ChoiceDialogListener">
    override fun onDialogResult(fragment: AlertDialogFragment, which: Int) {
        // The two tag checks are independent, and each dismisses its dialog before acting.
        if (fragment.tag == "delete_dialog") {
            fragment.dismiss()
            // Only a positive answer deletes; dismissing or answering no leaves the content
            // untouched.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                viewModel.delete()
            }
        }
        if (fragment.tag == "discard_dialog") {
            fragment.dismiss()

            // "no" discards and closes, "yes" saves and closes, and the neutral cancel button
            // matches no branch, so the editor stays open.
            when (which) {
                DialogInterface.BUTTON_NEGATIVE -> discardAndClose()
                DialogInterface.BUTTON_POSITIVE -> {
                    // Pending delayed text is committed so the save includes it.
                    commitTextWatchers()
                    viewModel.dispatch(EditorAction.CLOSE_SAVED)
                }
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="EditImagesFragment.EditImagesListener">
    override fun onSeeAllRequested(fragment: EditImagesFragment) {
        // Not used
    }

    override fun onImageSelected(fragment: EditImagesFragment, uri: Uri, location: Location?) {
        // The current user is read once; the image is then created from the URI, given the device
        // location, the user's author and source, and the gallery relation, and saved. A null
        // image from applyImage stops the flow; a null user gives empty meta fields.
        LiveDataUtils.observeOnce(UserViewModel.userOf(this), safeViewLifecycleOwner) { user ->
            viewModel.applyImage(uri.toString()) { image ->
                image ?: return@applyImage

                // Update the received image and add relation
                val newImage = image.newBuilder()
                        .point(location?.toApiLocation())
                        .meta(Meta.builder()
                                .author(user?.meta?.author)
                                .source(user?.meta?.source)
                                .build())
                        .addRelation(ImageSnippet.Relation.IS_GALLERY)
                        .build()

                viewModel.saveImage(newImage)
            }
        }
    }

    override fun onImageAction(fragment: EditImagesFragment, imageId: String, action: ImageAction) {
        // Returns silently when nothing has loaded or the image id is not found among the
        // detailed's images.
        val detailed = viewModel.detailed.value ?: return
        // Find the image with the specified ID
        val image = detailed.images?.firstOrNull { it.id == imageId } ?: return

        when (action) {
            ImageAction.VIEW -> {
                val images = detailed.images ?: return

                // One image opens the pager directly; several open the gallery overview.
                val viewFragment = if (images.size == 1) {
                    ImageGalleryPagerFragment.newInstance(images)
                } else {
                    ImageGalleryFragment.newInstance(images)
                }
                navigator?.open(viewFragment, null)
            }

            ImageAction.SET_PRIMARY -> {
                // Marking an image as primary adds the IS_PRIMARY relation to a copy and saves it
                // through the view model.
                val newImage = image.newBuilder()
                        .addRelation(ImageSnippet.Relation.IS_PRIMARY)
                        .build()

                viewModel.saveImage(newImage)
            }

            ImageAction.REMOVE -> {
                viewModel.removeImage(image)
            }

            ImageAction.EDIT -> {
                // The license editor needs the current user, so it opens as a sub-module once the
                // user has been read.
                LiveDataUtils.observeOnce(UserViewModel.userOf(this), safeViewLifecycleOwner) { user ->
                    val fragment = EditLicenseFragment.newInstance(user, getString(R.string.edit_image), image)
                    openSubModule(fragment)
                }
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="EditLicenseFragment.EditLicenseListener">
    override fun onImageChanged(image: Image) {
        // Receives the result of the license editor opened by onImageAction EDIT.
        viewModel.updateImage(image)
    }
    //</editor-fold>

    private fun unregisterListeners() {
        // Pending delayed callbacks are cancelled before detaching, so a late callback cannot
        // apply stale text after the fields are refilled.
        flushTextWatchers()

        for ((key, value) in textWatchers) {
            key.removeTextChangedListener(value)
        }
        for ((key) in compoundButtonListeners) {
            key.setOnCheckedChangeListener(null)
        }
    }

    private fun registerListeners() {
        // Flushing again drops any callback queued while the fields were being set.
        flushTextWatchers()

        for ((key, value) in textWatchers) {
            key.addTextChangedListener(value)
        }
        for ((key, value) in compoundButtonListeners) {
            key.setOnCheckedChangeListener(value)
        }
    }

    private fun flushTextWatchers() {
        // Discards queued delayed changes, unlike commitTextWatchers, which delivers them
        // immediately.
        for (watcher in textWatchers.values) {
            watcher.cancelPending()
        }
    }

    protected fun commitTextWatchers() {
        // Called before every action that reads view model state (save, preview, geometry edit),
        // because text changes are delivered with a delay.
        for (watcher in textWatchers.values) {
            watcher.commit()
        }
    }

    protected fun openSubModule(fragment: BaseFragment) {
        // Skips the transaction on a fragment that is no longer alive.
        if (!FragmentUtils.isAlive(this)) {
            return
        }

        hideKeyboard()
        // Added to the back stack so onBackPressed or onFragmentClosed can pop it.
        childFragmentManager.beginTransaction()
                .replace(AppR.id.fragment_container_sub_module, fragment, "submodule_fragment")
                .addToBackStack("submodule_fragment")
                .commit()
    }

    /**
     * Creates a [CompoundButton.OnCheckedChangeListener] for the "publish" switch which:
     * - Checks if the user is logged in and opens the login page if not
     * - Checks if the content can be published and returns NULL there is no limit or an alert text when the limit has been reached
     *   - If the limit has been reached, shows the alert and resets the switch to unpublished
     *   - If the content can be published, sets the state to "PUBLISHED" and updates the [OoiDetailed]
     */
    protected fun createPublishSwitchListener(publishLimitAlertString: (() -> String?)? = null): CompoundButton.OnCheckedChangeListener {
        return object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                // Unchecking maps to NEW, not to the state the content had before.
                val workflowState = if (isChecked) Meta.WorkflowState.PUBLISHED else Meta.WorkflowState.NEW

                LiveDataUtils.observeOnce(UserViewModel.userOf(this@AbstractOoiEditFragment), safeViewLifecycleOwner) { user ->
                    if (user != null) {
                        val errorString = publishLimitAlertString?.invoke()
                        if (errorString != null) {
                            // The listener is removed while the switch is reverted, so the revert
                            // does not call this listener again, and is then restored.
                            buttonView?.setOnCheckedChangeListener(null)
                            buttonView?.isChecked = !isChecked
                            buttonView?.setOnCheckedChangeListener(this)

                            Toast.makeText(requireContext(), errorString, Toast.LENGTH_LONG).show()
                        } else {
                            // The workflow state is merged into a builder made from the current
                            // meta, so other meta fields are kept.
                            viewModel.update { builder, currentData ->
                                builder.meta(currentData.meta.safeBuilder()
                                        .workflow(workflowState)
                                        .build())
                            }
                        }
                    } else {
                        // Without a logged-in user the switch is reverted the same way and the
                        // login screen opens.
                        buttonView?.setOnCheckedChangeListener(null)
                        buttonView?.isChecked = !isChecked
                        buttonView?.setOnCheckedChangeListener(this)
                        NavigationHelper.openLogin(this@AbstractOoiEditFragment)
                    }
                }
            }
        }
    }

    /**
     * Returns the string resource id of the edit button on the static map
     */
    @StringRes
    protected open fun getEditButtonTextRes(): Int {
        // Label of the static map's edit button; only used when the map is shown.
        return R.string.edit_btn
    }

    /**
     * Called once per onCreate; its result becomes viewModel.
     */
    protected abstract fun createViewModel(): EditViewModelBase<T, V>

}
