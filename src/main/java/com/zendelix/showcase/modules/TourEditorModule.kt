/*
 * Edits a tour or a plan through a fragment-scoped EditTourViewModel. The fragment builds and
 * wires the editor views, then binds them whenever setDetailed receives a tour. The header
 * buttons, the visible route data and the delete texts depend on whether that tour carries the
 * PLAN label. Sub-editor fragments opened with openSubModule report back through the listener
 * callbacks. Each callback passes a lambda to viewModel.update that copies the affected part of
 * the current tour into the builder and changes one value. The TourEditorMode read from the
 * arguments decides where navigation goes after saving, discarding or closing.
 */
package com.zendelix.showcase.modules

import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.appbar.AppBarLayout
import com.zendelix.alpenverein.R
import com.zendelix.framework.util.DimensionUtils
import com.zendelix.framework.views.SelectionButton
import com.zendelix.framework.views.ViewFinder
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.ooi.Exposition
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.Season
import com.zendelix.sdk.objects.ooi.Tag
import com.zendelix.sdk.objects.ooi.WinterInfo
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.platformdata.ResolvableView
import com.zendelix.showcase.ooieditor.CategoryTreeLiveData
import com.zendelix.showcase.architecture.viewmodel.EditDetailsViewModel
import com.zendelix.showcase.viewmodel.EditViewModelBase
import com.zendelix.showcase.architecture.viewmodel.EditTourViewModel
import com.zendelix.showcase.content.picker.CategoryPickerFragment
import com.zendelix.showcase.content.edit.DescriptionEditFragment
import com.zendelix.showcase.content.edit.DetailsEditFragment
import com.zendelix.showcase.content.edit.ExpositionEditFragment
import com.zendelix.showcase.content.edit.GettingThereFragment
import com.zendelix.showcase.content.edit.TextKey
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.framework.AppReviewRequestFragment
import com.zendelix.showcase.framework.ColorUtils
import com.zendelix.showcase.framework.DeviceUtils
import com.zendelix.showcase.framework.TagSelection.TagItem
import com.zendelix.showcase.framework.TextChangeListener
import com.zendelix.showcase.framework.TextViewHelper
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.icons.SafeBuilders
import com.zendelix.showcase.framework.icons.getSummaryMetrics
import com.zendelix.showcase.framework.icons.withCategoryRouting

/**
 * Acts as the listener for the category picker, details, getting-there, exposition and description
 * sub-editors. None of these callbacks touch views directly; each writes only into the view
 * model's builder.
 */
class TourEditorModule : AbstractOoiEditFragment<Tour, Tour.Builder>(),
    CategoryPickerFragment.CategoryPickerListener,
    DetailsEditFragment.DetailsListener,
    GettingThereFragment.Listener,
    ExpositionEditFragment.ExpositionListener,
    DescriptionEditFragment.TextChangeListener {

    /**
     * Passed in the arguments under "arg_origin". Only TOUR_PLANNER and CONVERT_TRACK change
     * behaviour here: both after saving, and TOUR_PLANNER also after discarding or closing.
     * EDIT_TOUR and IMPORT take the base class behaviour.
     */
    enum class TourEditorMode {
        /**
         * Editor mode to convert a track into a tour.
         */
        CONVERT_TRACK,

        /**
         * Default editor mode for editing an already existing tour.
         */
        EDIT_TOUR,

        /**
         * Editor mode for importing a tour.
         */
        IMPORT,

        /**
         * Editor mode for working with plans.
         */
        TOUR_PLANNER,
    }

    companion object {
        @JvmStatic
        fun newInstance(tour: Tour, origin: TourEditorMode): TourEditorModule {
            // Only the tour's id goes into the arguments, not the tour object itself.
            return newInstance(tour.id, origin)
        }

        @JvmStatic
        fun newInstance(tourId: String, origin: TourEditorMode): TourEditorModule {
            // The keys "ooi_id" and "arg_origin" must match the ones onCreate reads back.
            val args = Bundle()
            args.putString("ooi_id", tourId)
            args.putSerializable("arg_origin", origin)

            return TourEditorModule().apply {
                arguments = args
            }
        }
    }

    // region Views
    private var scrollContainer: NestedScrollView? = null
    private var elevationProfileView: OoiElevationProfileView? = null
    private var shortDescriptionEdit: EditText? = null
    private var categoryButton: SelectionButton? = null
    private var routeDataLayout: ViewGroup? = null
    private var gettingThereButton: SelectionButton? = null
    private var specificDetailsButton: SelectionButton? = null
    private var detailsButton: SelectionButton? = null
    private var descriptionButton: SelectionButton? = null
    private var publishSwitch: Switch? = null
    // endregion

    private lateinit var editDetailsViewModel: EditDetailsViewModel

    /**
     * Holds the default until onCreate replaces it from the arguments.
     */
    private var origin: TourEditorMode = TourEditorMode.EDIT_TOUR

    override fun getLayoutRes() = R.layout.layout_edit_tour
    /**
     * Chooses plan or tour wording from the last tour passed to setDetailed, and falls back to tour
     * wording before the first bind.
     */
    override fun getDeleteTextRes() =
        if (tour?.labels?.contains(Label.PLAN) == true) R.string.alert_delete_plan_head else R.string.alert_delete_tour_head

    /**
     * Uses the same plan test as getDeleteTextRes, with the same fallback to tour wording.
     */
    override fun getDeleteMessageRes() =
        if (tour?.labels?.contains(Label.PLAN) == true) R.string.alert_delete_plan_text else R.string.alert_delete_tour_text

    override fun getSaveTextRes(): Int {
        // Unlike the delete texts, this reads the view model's current detailed value rather than
        // the cached tour field. A null value gives tour wording.
        return if (viewModel.detailed.value?.hasLabel(Label.PLAN) == true)
            R.string.tourplanner_saveDialog_title_plan
        else
            R.string.alert_save_tour_text
    }

    override fun getResetMessageRes(): Int {
        return R.string.alert_reset_tour
    }

    override fun createViewModel(): EditViewModelBase<Tour, Tour.Builder> {
        // Scoped to this fragment, so every ViewModelProvider(this) lookup of EditTourViewModel
        // from this fragment returns the same instance.
        return ViewModelProvider(this).get(EditTourViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fails fast when there is no "ooi_id" string, as happens when the fragment is created
        // without going through newInstance.
        if (arguments?.getString("ooi_id") == null) throw RuntimeException("Cant be started without id argument")
        // A missing value falls back to EDIT_TOUR. A stored value of another type would throw on
        // the cast.
        origin = arguments?.getSerializable("arg_origin") as TourEditorMode? ?: TourEditorMode.EDIT_TOUR

        // A second fragment-scoped view model. setDetailed uses it to look up the resolvable views
        // for the tour's category.
        editDetailsViewModel = ViewModelProvider(this).get(EditDetailsViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // super.onCreateView inflates getLayoutRes, and the ViewFinder wraps its root for the find
        // calls below.
        val finder = ViewFinder(super.onCreateView(inflater, container, savedInstanceState))

        // Hidden until setDetailed decides whether this button means "complete tour" or "preview".
        rightButton?.visibility = View.GONE

        (finder.rootView as? CoordinatorLayout)?.run {
            scrollContainer = (findViewById(R.id.scroll_container) as NestedScrollView?)?.also {
                (it.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                    // Writing layoutParams back after changing the margin makes the new 22 dp top
                    // margin take effect.
                    topMargin = DimensionUtils.dpToPx(requireContext(), 22f)
                    it.layoutParams = this
                }
            }

            elevationProfileView = OoiElevationProfileView(requireContext()).also {
                DeviceUtils.applyInsets(activity, it)
                // Inserting the profile at the sub-module container's index places it before that
                // container in child order, so sub-module fragments draw on top of it. If the
                // container is absent, indexOfChild returns -1 and addView appends at the end.
                val index = indexOfChild(findViewById(R.id.fragment_container_sub_module))
                addView(
                    it,
                    index,
                    CoordinatorLayout.LayoutParams(
                        CoordinatorLayout.LayoutParams.MATCH_PARENT,
                        CoordinatorLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        // ScrollingViewBehavior lays the profile out below the AppBarLayout
                        // sibling and lets it follow app bar scrolling.
                        behavior = AppBarLayout.ScrollingViewBehavior()
                    })
            }
        }

        shortDescriptionEdit = finder.find<EditText>(R.id.edit_tour_short_description).apply {
            registerTextWatcher(this, object : TextChangeListener() {
                override fun onTextChanged(newText: Editable) {
                    // Rebuilds texts from the current state and replaces only the short text, so
                    // the long text, directions and other fields are kept.
                    viewModel.update { builder, tour ->
                        builder.texts(
                            SafeBuilders.textsBuilder(tour.texts).shortText(newText.toString())
                                .build()
                        )
                    }
                }
            })
        }

        routeDataLayout = finder.find<ViewGroup>(R.id.layout_edit_route_data).also {
            // Stays hidden until setDetailed receives a non-plan tour.
            it?.visibility = View.GONE
        }

        categoryButton = finder.find<SelectionButton>(R.id.selection_button_category)
            ?.apply {
                setOnClickListener(::onCategoryClicked)
            }

        gettingThereButton = finder.find<SelectionButton>(R.id.selection_button_getting_there)
            ?.apply {
                setOnClickListener(::onGettingThereClicked)
            }

        specificDetailsButton =
            finder.find<SelectionButton>(R.id.selection_button_specific_details)
                ?.apply {
                    // Gets no click listener here. onResolvableViewsChanged shows it and wires it
                    // only when the category supports an exposition or belay editor.
                    visibility = View.GONE
                }

        detailsButton = finder.find<SelectionButton>(R.id.selection_button_details)
            ?.apply {
                setOnClickListener(::onDetailsClicked)
            }

        descriptionButton =
            finder.find<SelectionButton>(R.id.selection_button_description)
                ?.apply {
                    setOnClickListener(::onDescriptionClicked)
                }

        publishSwitch = finder.find<Switch>(R.id.switch_publish).also {
            // The lambda hands createPublishSwitchListener an alert text when the current short
            // text is null or blank, and null otherwise.
            registerCheckedListener(it, createPublishSwitchListener {
                if (viewModel.detailed.value?.texts?.short.isNullOrBlank())
                    getString(R.string.make_public_alert_text)
                else
                    null
            })
        }

        // With the community feature off, both the publish switch and its header are hidden.
        if (!resources.getBoolean(R.bool.community__enabled)) {
            publishSwitch?.visibility = View.GONE
            finder.find<View>(R.id.header_community)?.visibility = View.GONE
        }

        return finder.rootView
    }

    private fun onCategoryClicked(view: View) {
        // Holds at most one id, the current category's. The set is empty when no tour or category
        // is loaded.
        val preselected = HashSet<String>().apply {
            viewModel.detailed.value?.category?.id?.also(::add)
        }

        val picker = CategoryPickerFragment.builder()
            .treeType(CategoryTreeLiveData.TreeType.ROUTING_TOUR_TREE)
            .title(resources.getString(R.string.category))
            .selectedIds(preselected)
            .options(true, true)
            .build()

        openSubModule(picker)
    }

    private fun onGettingThereClicked(view: View) {
        // Like the details and description handlers, this does nothing until a detailed tour has
        // been loaded.
        viewModel.detailed.value?.also {
            val fragment = GettingThereFragment.fromOoi(it)
            openSubModule(fragment)
        }
    }

    private fun onDetailsClicked(view: View) {
        viewModel.detailed.value?.also {
            val fragment = DetailsEditFragment.newInstance(it)
            openSubModule(fragment)
        }
    }

    private fun onDescriptionClicked(view: View) {
        viewModel.detailed.value?.also {
            val fragment = DescriptionEditFragment.newInstance(it)
            openSubModule(fragment)
        }
    }

    override fun closeSaved() {
        super.closeSaved()

        // After a save from the planner or from a track conversion, MyPageModule opens unless the
        // navigator already holds a "community" module. The review request dialog is shown in both
        // cases.
        if (origin == TourEditorMode.TOUR_PLANNER || origin == TourEditorMode.CONVERT_TRACK) {
            if (navigator?.hasModule("community") != true) {
                navigator?.open(MyPageModule.newInstance(), null)
            }

            AppReviewRequestFragment.create().also {
                showDialog(it, AppReviewRequestFragment::class.java.name)
            }
        }
    }

    override fun discardAndClose() {
        super.discardAndClose()
        // Returns to the planner with the plan, which is kept (the planner deletes none). Nothing is
        // pushed if no tour data is loaded.
        if (origin == TourEditorMode.TOUR_PLANNER) {
            val tourData = viewModel.detailed.value ?: return

            navigator?.open(
                TourPlannerFragment.newInstance(tourData.id),
                null
            )
        }
    }

    /**
     * Navigates back to the planner with the same rule as discardAndClose, again only when the
     * tour planner opened this editor.
     */
    override fun closeEditor() {
        super.closeEditor()
        if (origin == TourEditorMode.TOUR_PLANNER) {
            val tourData = viewModel.detailed.value ?: return

            navigator?.open(
                TourPlannerFragment.newInstance(tourData.id),
                null
            )
        }
    }

    /**
     * Geometry editing is handed to the planner with the tour's id. Nothing happens while no tour
     * is loaded.
     */
    override fun openGeometryEditor() {
        viewModel.detailed.value?.also {
            navigator?.open(TourPlannerFragment.newInstance(it.id), null)
        }
    }

    /**
     * The last tour passed to setDetailed. It selects the delete texts and detects the plan-to-tour
     * transition.
     */
    private var tour: Tour? = null

    /**
     * A null tour skips all view binding but still clears the cached tour below. For a plan, the
     * right button offers "complete tour" and the route data stays hidden. For any other tour, it
     * offers a preview and the route data is shown.
     */
    override fun setDetailed(tour: Tour?) {
        if (tour != null) {
            if (tour.hasLabel(Label.PLAN)) {
                routeDataLayout?.visibility = View.GONE
                leftButton?.setText(R.string.save)
                rightButton?.visibility = View.VISIBLE
                rightButton?.setText(R.string.complete_tour)
                rightButton?.setOnClickListener(::onCompleteTourClicked)
            } else {
                routeDataLayout?.visibility = View.VISIBLE
                leftButton?.setText(R.string.save)
                rightButton?.visibility = View.VISIBLE
                rightButton?.setText(R.string.preview)
                rightButton?.setOnClickListener(::onPreviewClicked)
            }

            TextViewHelper.setText(this@TourEditorModule.shortDescriptionEdit, tour.texts?.short)

            this@TourEditorModule.categoryButton?.setSubText(tour.category?.title)
            val icon = tour.category.icon
            // Parsed before the async load starts, so the callback tints the icon with this tour's
            // colour.
            val categoryColor = ColorUtils.parseColor(icon?.color)

            // Loads the icon only when the category icon has an id. The SimpleTarget is not tied
            // to a view, so the result is applied to whatever categoryButton holds when the load
            // finishes.
            icon?.id?.also { imageId ->
                OAGlide.with(this@TourEditorModule)
                    .load(OAImage.builder(imageId).build())
                    .into(object : SimpleTarget<Drawable>() {
                        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                            this@TourEditorModule.categoryButton?.setIcon(resource, categoryColor)
                        }
                    })
            }

            elevationProfileView?.bind(tour.id, OAGlide.with(this), formatter, tour)

            // The switch is checked only when the workflow state is PUBLISHED. A missing meta
            // leaves it unchecked.
            publishSwitch?.isChecked = tour.meta?.workflow == Meta.WorkflowState.PUBLISHED

            // When DMS is enabled and the tour is not owned content, the switch is enabled only if
            // the tour's permissions include PUBLISH. Otherwise its enabled state is left to
            // applyPermissions.
            if (resources.getBoolean(R.bool.dms__enabled) && !RepositoryManager.instance(requireContext()).utils().isOwnedContent(tour)) {
                publishSwitch?.isEnabled = tour.meta?.permissions?.contains(Permission.PUBLISH) == true
            }

            // Observes for the view's lifecycle and passes this tour along, so the
            // specific-details button follows the category's resolvable views.
            editDetailsViewModel.resolvableViewsFor(tour.category.id).observe(viewLifecycleOwner) { resolvedViews ->
                onResolvableViewsChanged(tour, resolvedViews)
            }

            // Blink route data if tour got converted from a plan
            if (this.tour?.hasLabel(Label.PLAN) == true && !tour.hasLabel(Label.PLAN)) {
                // Compares the previously cached tour with the new one, so this check must run
                // before this.tour is reassigned below. The 200 ms delay runs through handler, and
                // blinkRouteData guards against the fragment having gone by then.
                handler.postDelayed({
                    blinkRouteData()
                }, 200L)
            }
        }

        // Must stay after the plan-to-tour check, which relies on the previous value.
        this.tour = tour
    }

    private fun onCompleteTourClicked(view: View) {
        // The tag "convert_to_route_dialog" is how onDialogResult recognises the answer. Its
        // positive button removes the PLAN label.
        AlertDialogFragment.builder()
            .message(getString(R.string.complete_tour_text))
            .positiveButton(getString(R.string.complete_tour))
            .negativeButton(getString(R.string.cancel))
            .build().also {
                showDialog(it, "convert_to_route_dialog")
            }
    }

    private fun onPreviewClicked(view: View) {
        // Commits the registered text watchers first, so typed text is in the builder before
        // PREVIEW is dispatched.
        commitTextWatchers()
        viewModel.dispatch(EditViewModelBase.EditorAction.PREVIEW)
    }

    private fun onResolvableViewsChanged(tour: Tour, resolvableViews: List<ResolvableView>?) {
        // Shows the button when either EXPOSITION_AND_RISK_POTENTIAL_EDIT or BELAY_BLOCK_EDIT is
        // resolvable. A null list hides it. The click handler captures this tour and this list.
        if (resolvableViews != null && (resolvableViews.contains(ResolvableView.EXPOSITION_AND_RISK_POTENTIAL_EDIT)
                || resolvableViews.contains(ResolvableView.BELAY_BLOCK_EDIT))
        ) {
            specificDetailsButton?.visibility = View.VISIBLE
            specificDetailsButton?.setOnClickListener {
                onExpositionEditClicked(tour, resolvableViews, it)
            }
        } else {
            specificDetailsButton?.visibility = View.GONE
        }
    }

    private fun onExpositionEditClicked(tour: Tour, resolvableViews: List<ResolvableView>, view: View) {
        // The exposition editor receives the tour and list as they were when the views resolved,
        // not the latest view model value.
        openSubModule(ExpositionEditFragment.newInstance(tour, resolvableViews))
    }

    private fun blinkRouteData() {
        // The call arrives 200 ms late through the handler, so it stops if the fragment is
        // detached, not added, or has saved its state.
        if (isDetached || !isAdded || isStateSaved) return

        // Scroll to route data
        scrollContainer?.smoothScrollTo(0, routeDataLayout?.top ?: 0)

        // Aah, some neat animations
        (ContextCompat.getDrawable(
            requireContext(),
            R.drawable.background_blink_transition
        ) as TransitionDrawable).apply {
            // Replaces the route data background for good. The cast throws if the drawable
            // resource is not a TransitionDrawable. startTransition(1000) cross-fades from the
            // first layer to the second over one second.
            routeDataLayout?.background = this
            startTransition(1000)
        }
    }

    /**
     * The base handler runs first for its own dialogs. Only the complete-tour dialog is handled
     * here, and it is dismissed whatever button was pressed.
     */
    override fun onDialogResult(fragment: AlertDialogFragment, buttonIndex: Int) {
        super.onDialogResult(fragment, buttonIndex)
        if ("convert_to_route_dialog" == fragment.tag) {
            fragment.dismiss()
            if (buttonIndex == DialogInterface.BUTTON_POSITIVE) {
                // Copies the labels so the current state is not mutated, treating missing labels
                // as an empty set. Removing PLAN makes the next setDetailed take the non-plan branch
                // and blink the route data.
                val builder = viewModel.detailed.value?.labels?.toMutableSet() ?: mutableSetOf()
                builder.remove(Label.PLAN)
                // Writes the whole copied label set, so every other label is kept.
                viewModel.update { b, _ ->
                    b.labels(builder)
                }
            }
        }
    }

    /**
     * Enables the publish switch exactly when PUBLISH is in the set. This overrides any state
     * setDetailed gave it, so whichever of the two runs last decides.
     */
    override fun applyPermissions(permissions: Set<Permission>) {
        super.applyPermissions(permissions)
        publishSwitch?.isEnabled = permissions.contains(Permission.PUBLISH)
    }

    /**
     * Uses only the first selected category; an empty list changes nothing. For any path whose
     * input type is neither GPX nor RECORDED, the path goes through withCategoryRouting. The
     * summary metrics are recomputed from the new path and stored both as the tour metrics and in
     * clientEdit. An imported or recorded path keeps its geometry and metrics.
     */
    override fun onCategoriesSelected(selectedCategories: List<CategoryTree>) {
        selectedCategories.firstOrNull()?.also { category ->
            viewModel.update { builder, currentState ->
                builder.category(category)

                if (currentState.path.meta?.inputType != InputType.GPX && currentState.path.meta?.inputType != InputType.RECORDED) {
                    var path = currentState.path
                    path = path.withCategoryRouting(category)
                    builder.path(path)
                    val metrics = path.getSummaryMetrics()
                    builder.metrics(metrics)

                    builder.clientEdit(
                        SafeBuilders.clientEdit(currentState.clientEdit).metrics(metrics)
                            .build()
                    )
                }
            }
        }
    }

    /**
     * Each branch copies the current texts and replaces one field. For example, PARKING with "Lot
     * B" changes only parking and keeps the public transit and getting-there texts.
     */
    override fun onTextChanged(key: GettingThereFragment.TextField, text: String) {
        viewModel.update { builder: Tour.Builder, currentState: Tour ->
            when (key) {
                GettingThereFragment.TextField.PUBLIC_TRANSIT -> builder.texts(
                    SafeBuilders.textsBuilder(
                        currentState.texts
                    ).publicTransit(text).build()
                )
                GettingThereFragment.TextField.GETTING_THERE -> builder.texts(
                    SafeBuilders.textsBuilder(
                        currentState.texts
                    ).gettingThere(text).build()
                )
                GettingThereFragment.TextField.PARKING -> builder.texts(
                    SafeBuilders.textsBuilder(
                        currentState.texts
                    ).parking(text).build()
                )
            }
        }
    }

    /**
     * Adds or removes only PUBLIC_TRANSPORT_FRIENDLY; all other labels stay.
     */
    override fun onPublicTransportFriendlyChanged(checked: Boolean) {
        viewModel.update { builder, _ ->
            if (checked) builder.addLabel(Label.PUBLIC_TRANSPORT_FRIENDLY) else builder.removeLabel(
                Label.PUBLIC_TRANSPORT_FRIENDLY
            )
        }
    }

    /**
     * Uses the same copy-and-replace pattern for the description fields. SHORT is also written by
     * the short description field's watcher, and the later write wins.
     */
    override fun onTextChanged(key: TextKey, text: String) {
        viewModel.update { builder: Tour.Builder, currentState: Tour ->
            when (key) {
                TextKey.SHORT -> builder.texts(
                    SafeBuilders.textsBuilder(
                        currentState.texts
                    ).shortText(text).build()
                )
                TextKey.LONG -> builder.texts(
                    SafeBuilders.textsBuilder(
                        currentState.texts
                    ).longText(text).build()
                )
                TextKey.DIRECTIONS -> builder.texts(
                    SafeBuilders.textsBuilder(
                        currentState.texts
                    ).directions(text).build()
                )
                TextKey.STARTING_POINT -> builder.texts(
                    SafeBuilders.textsBuilder(
                        currentState.texts
                    ).startingPoint(text).build()
                )
                TextKey.DESTINATION -> builder.texts(
                    SafeBuilders.textsBuilder(
                        currentState.texts
                    ).destination(text).build()
                )
                TextKey.TERMS -> builder.texts(
                    SafeBuilders.textsBuilder(
                        currentState.texts
                    ).terms(text).build()
                )
                TextKey.TIP -> builder.texts(
                    SafeBuilders.textsBuilder(
                        currentState.texts
                    ).tip(text).build()
                )
                TextKey.SAFETY_GUIDELINES -> builder.texts(
                    SafeBuilders.textsBuilder(
                        currentState.texts
                    ).safetyGuidelines(text).build()
                )
                TextKey.EQUIPMENT -> builder.texts(
                    SafeBuilders.textsBuilder(
                        currentState.texts
                    ).equipment(text).build()
                )
                TextKey.ADDITIONAL_INFO -> builder.texts(
                    SafeBuilders.textsBuilder(
                        currentState.texts
                    ).additionalInformation(text).build()
                )
            }
        }
    }

    /**
     * Copies the current rating info and changes one rating. A technique change to 4, for example,
     * leaves experience, landscape and stamina as they were.
     */
    override fun onRatingChanged(key: DetailsEditFragment.RatingType, rating: Int) {
        viewModel.update { builder: Tour.Builder, currentState: Tour ->
            when (key) {
                DetailsEditFragment.RatingType.EXPERIENCE -> builder.ratingInfo(
                    SafeBuilders.ratingInfoBuilder(currentState.ratingInfo).experience(rating).build()
                )
                DetailsEditFragment.RatingType.LANDSCAPE -> builder.ratingInfo(
                    SafeBuilders.ratingInfoBuilder(currentState.ratingInfo).landscape(rating).build()
                )
                DetailsEditFragment.RatingType.STAMINA -> builder.ratingInfo(
                    SafeBuilders.ratingInfoBuilder(currentState.ratingInfo).stamina(rating).build()
                )
                DetailsEditFragment.RatingType.TECHNIQUE -> builder.ratingInfo(
                    SafeBuilders.ratingInfoBuilder(currentState.ratingInfo).technique(rating).build()
                )
            }
        }
    }

    /**
     * Replaces the whole season; nothing from the current state is merged in.
     */
    override fun setSeason(season: Season) {
        viewModel.update { builder: Tour.Builder, currentState: Tour -> builder.season(season) }
    }

    /**
     * When checked, a new Tag built from the item's name and title is appended to a copy of the
     * properties. When unchecked, every tag whose name equals the item's name is removed, so a
     * null item removes the tags that have a null name.
     */
    override fun onTagToggled(tagItem: TagItem?, checked: Boolean) {
        viewModel.update { builder: Tour.Builder, currentState: Tour ->
            val newProperties =
                if (checked) {
                    // Copies the list so the current state's properties are not mutated.
                    val newProperties: MutableList<Tag> = currentState.properties.toMutableList()
                    newProperties.add(
                        Tag.builder()
                            .name(tagItem?.name)
                            .title(tagItem?.title)
                            .build()
                    )
                    newProperties
                } else {
                    currentState.properties.filter { tag: Tag? -> tag?.name != tagItem?.name }
                        .toMutableList()
                }
            builder.properties(newProperties)
        }
    }

    /**
     * Replaces the whole winter info with the value the details editor passed in.
     */
    override fun setWinterInfo(winterInfo: WinterInfo) {
        viewModel.update { builder: Tour.Builder, currentState: Tour -> builder.winterInfo(winterInfo) }
    }

    override fun onExpositionsSelected(expositions: Set<Exposition>) {
        // Replaces the whole exposition set, so an empty set clears every exposition.
        viewModel.update { builder: Tour.Builder, currentState: Tour -> builder.exposition(expositions) }
    }
}
