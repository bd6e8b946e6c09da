/*
 * Edits a Task in one of two modes picked by the "is_inspection" argument: inspection mode shows
 * only a date-of-inspection picker, and task mode shows a done switch, an assignee picker and a
 * due-date picker. Each edit (typing, switch, date pickers, user picker callback) goes into
 * viewModel.update on the Task builder, and setDetailed writes the current Task back into
 * whichever views exist. The companion create methods build the arguments bundle, including a
 * nested "initial_args" bundle. onCreate requires that both bundles carry a valid first related
 * ooi, so the fragment must be built through create.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.ViewModelProvider
import com.zendelix.alpenverein.R
import com.zendelix.format.DateFormatHelper
import com.zendelix.format.DateFormatter
import com.zendelix.framework.views.SelectionButton
import com.zendelix.framework.views.ViewFinder
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.showcase.viewmodel.EditViewModelBase
import com.zendelix.showcase.viewmodel.EditTaskViewModel
import com.zendelix.showcase.content.picker.UserPickerFactory
import com.zendelix.showcase.framework.TextChangeListener
import com.zendelix.showcase.framework.TextViewHelper
import com.zendelix.showcase.framework.dialog.DatePickerDialogFragment
import com.zendelix.showcase.framework.icons.FragmentUtils
import com.zendelix.showcase.framework.icons.SafeBuilders
import com.zendelix.showcase.framework.icons.hasDateOfInspection
import java.util.concurrent.TimeUnit
import com.zendelix.navigation.R as NavigationR

class EditTaskFragment : AbstractOoiEditFragment<Task, Task.Builder>(), UserPickerFactory.UserSelectionListener, DatePickerDialogFragment.DatePickerListener {

    /**
     * Set in onCreate from the first related ooi; being lateinit, reading it before onCreate
     * throws.
     */
    private lateinit var relatedOoi: RelatedOoi
    private lateinit var dateFormatter: DateFormatter
    /**
     * Nullable because it is only found in onCreateView and may be absent from the layout.
     */
    private var editText: EditText? = null

    private var inspectionDateButton: SelectionButton? = null

    private var assigneesButton: SelectionButton? = null
    private var dueDateButton: SelectionButton? = null
    private var taskDoneSwitch: SwitchCompat? = null

    override fun getLayoutRes(): Int = R.layout.layout_edit_task

    override fun isMainContainer(): Boolean = false

    /**
     * True when the flag is false or missing, so only inspection mode is not an overlay.
     */
    override fun isOverlayContainer(): Boolean = arguments?.getBoolean("is_inspection") != true

    override fun isDeleteVisible(): Boolean = false

    override fun isRecentlyViewedEnabled(): Boolean = false

    override fun setupCustomContent(view: View?) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built here because setDetailed and onDateSelected both format and parse dates with
        // it.
        dateFormatter = DateFormatHelper.create(requireContext()).build()

        val relatedOois = arguments?.let { BundleUtils.getRelatedOois(it, "relatedOois") }
        // Throws if arguments are missing, the list is null or empty, or its first entry is
        // invalid; after this check, first() below cannot fail.
        require(relatedOois?.firstOrNull()?.isValid == true) {
            "Must not be started without relatedOois argument"
        }
        relatedOoi = relatedOois.first()

        validateInitialArgs()
    }

    private fun validateInitialArgs() {
        // Checks the nested bundle that create writes, so a fragment built without create fails
        // here too.
        val relatedOois = arguments?.getBundle("initial_args")?.let { BundleUtils.getRelatedOois(it, "relatedOois") }
        require(relatedOois?.firstOrNull()?.isValid == true) {
            "Invalid InitialArgs provided"
        }
    }

    override fun createViewModel(): EditViewModelBase<Task, Task.Builder> {
        // Scoped to this fragment, so the model and its pending edits outlive a configuration
        // change.
        return ViewModelProvider(this)[EditTaskViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = ViewFinder(super.onCreateView(inflater, container, savedInstanceState))

        rightButton?.visibility = View.GONE

        editText = view.find(R.id.edit_text_task)
        registerTextWatcher(editText, object : TextChangeListener() {
            override fun onTextChanged(editable: Editable) {
                // Every text change writes the whole text into both the long text and the teaser
                // text; the texts builder is given the current texts before longText is replaced.
                viewModel.update { builder, data ->
                    builder.texts(
                        SafeBuilders.textsBuilder(data.texts)
                            .longText(editable.toString())
                            .build()
                    )
                    builder.teaserText(editable.toString())
                }
            }
        })

        // Only the views of the active mode are looked up. The other mode's buttons stay null, and
        // the null-safe calls in setDetailed skip them.
        val isInspection = arguments?.getBoolean("is_inspection") == true
        if (isInspection) {
            view.find<View>(R.id.layout_inspection_details)?.visibility = View.VISIBLE
            view.find<View>(R.id.layout_task_details)?.visibility = View.GONE

            inspectionDateButton = view.find(R.id.btn_date_of_inspection)
            inspectionDateButton?.setStartImage(R.drawable.ic_date_range_24dp)
            inspectionDateButton?.setOnClickListener { this.onInspectionClick(it) }
        } else {
            view.find<View>(R.id.layout_task_details)?.visibility = View.VISIBLE
            view.find<View>(R.id.layout_inspection_details)?.visibility = View.GONE

            taskDoneSwitch = view.find(R.id.switch_task_done)
            registerCheckedListener(taskDoneSwitch) { compoundButton, checked ->
                onTaskDoneChanged(compoundButton, checked)
            }

            assigneesButton = view.find(R.id.btn_assignees)
            assigneesButton?.setStartImage(R.drawable.ic_user_24dp)
            assigneesButton?.setOnClickListener { this.onAssigneesClick(it) }

            dueDateButton = view.find(R.id.btn_due_date)
            dueDateButton?.setStartImage(R.drawable.ic_date_range_24dp)
            dueDateButton?.setOnClickListener { this.onDueDateClick(it) }
        }

        return view.root
    }

    private fun onInspectionClick(view: View) {
        // Starts on today and allows dates from 365 days ago up to now, a span of 31,536,000,000
        // ms.
        val picker = DatePickerDialogFragment.newInstance(
            System.currentTimeMillis(),
            System.currentTimeMillis() - TimeUnit.DAYS.toMillis(365L),
            System.currentTimeMillis()
        )
        showDialog(picker, PICKER_TAG_INSPECTION)
    }

    private fun onTaskDoneChanged(compoundButton: CompoundButton, checked: Boolean) {
        // The switch shows "done" while the model stores "open", so the value is inverted here and
        // in setDetailed.
        viewModel.update { builder, _ -> builder.isOpen(!checked) }
    }

    private fun onAssigneesClick(view: View) {
        // Skips the picker when the fragment cannot safely run a transaction.
        if (!FragmentUtils.canUse(this)) return

        hideKeyboard()

        val userSelection = UserPickerFactory.newBuilder()
            .title(resources.getString(NavigationR.string.assigned_persons))
            .multiSelect(true)
            .allowClear(false)
            .selectedIds(viewModel.detailed.value?.assignees?.mapNotNull { it.id }?.toSet())
            .build()

        // Adding to the back stack lets Back close the picker and return to this editor.
        childFragmentManager.beginTransaction()
            .replace(R.id.fragment_container_sub_module, userSelection)
            .addToBackStack(null)
            .commit()
    }

    private fun onDueDateClick(view: View) {
        // Starts on today and allows dates from now up to 365 days ahead.
        val picker = DatePickerDialogFragment.newInstance(
            System.currentTimeMillis(),
            System.currentTimeMillis(),
            System.currentTimeMillis() + TimeUnit.DAYS.toMillis(365L)
        )
        showDialog(picker, PICKER_TAG_DUE_DATE)
    }

    override fun setDetailed(task: Task?) {
        if (task != null) {
            // A missing date gives a null sub text instead of a formatted one.
            inspectionDateButton?.setSubText(task.dateOfInspection?.let { dateFormatter.format(it).beautify(131092) })

            // Titles are joined with the default ", " separator, and a null title shows as empty.
            assigneesButton?.setSubText(task.assignees?.joinToString { it.title.orEmpty() })
            dueDateButton?.setSubText(task.dueAt?.let { dateFormatter.format(it).beautify(131092) })
            taskDoneSwitch?.isChecked = !task.isOpen
            TextViewHelper.setText(editText, task.texts?.long)
        }
    }

    override fun onDateSelected(fragment: DatePickerDialogFragment, date: Long) {
        // The dialog tag tells the two pickers apart; a tag matching neither is ignored. The
        // chosen millis are stored as an ISO string.
        when (fragment.tag) {
            PICKER_TAG_INSPECTION -> viewModel.update { builder, _ ->
                builder.dateOfInspection(dateFormatter.fromMillis(date).toIsoString())
            }

            PICKER_TAG_DUE_DATE -> viewModel.update { builder, _ ->
                builder.dueAt(dateFormatter.fromMillis(date).toIsoString())
            }
        }
    }

    /**
     * Called by the user picker; it replaces the whole assignee list, not adds to it.
     */
    override fun onResponsiblesChanged(responsibles: List<UserSnippet>) {
        viewModel.update { builder, _ -> builder.assignees(responsibles) }
    }

    companion object {
        private const val PICKER_TAG_INSPECTION = "date_picker_date_of_inspection"
        private const val PICKER_TAG_DUE_DATE = "date_picker_due_date"

        @JvmStatic
        fun create(gastronomyId: String?, isInspection: Boolean, relatedOoi: RelatedOoi): EditTaskFragment {
            return create(gastronomyId, isInspection, listOf(relatedOoi))
        }

        // Creates the module for a new or an existing task or inspection.
        @JvmStatic
        fun create(gastronomyId: String?, isInspection: Boolean, relatedOois: List<RelatedOoi>): EditTaskFragment {
            val fragment = EditTaskFragment()
            val arguments = Bundle()
            val oid = gastronomyId
            // A non-null id means an existing item: it is stored as "ooi_id" and an edit title is
            // used, while a null id gets a new-item title.
            if (oid != null) {
                arguments.putString("ooi_id", oid)
                arguments.putInt(
                    "module_title_id",
                    if (isInspection) NavigationR.string.edit_inspection else NavigationR.string.edit_task
                )
            } else {
                arguments.putInt(
                    "module_title_id",
                    if (isInspection) NavigationR.string.new_inspection else NavigationR.string.new_task
                )
            }
            BundleUtils.putRelatedOois(arguments, "relatedOois", relatedOois)
            arguments.putBoolean("is_inspection", isInspection)

            val initialArgs = Bundle()
            // New and edited inspections both get a preset inspection date of the current time.
            if (isInspection) {
                initialArgs.putString("dateOfInspection", TimestampUtils.iso8601Timestamp())
            }
            BundleUtils.putRelatedOois(initialArgs, "relatedOois", relatedOois)
            // Tasks start open and inspections start closed.
            initialArgs.putBoolean("is_open", !isInspection)
            arguments.putBundle("initial_args", initialArgs)

            fragment.arguments = arguments
            return fragment
        }

        @JvmStatic
        fun create(task: TaskSnippet): EditTaskFragment {
            // The snippet is opened in inspection mode when it has a date of inspection.
            return create(task.id, task.hasDateOfInspection(), task.forContentList)
        }
    }
}
