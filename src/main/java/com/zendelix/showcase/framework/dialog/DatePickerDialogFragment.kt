package com.zendelix.showcase.framework.dialog

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import com.zendelix.showcase.framework.BaseFragment
import java.util.Calendar

/**
 * A calendar to pick a day between a first and a last one; the day picked (at the time of day of
 * the preselected one) goes to the [DatePickerListener] of the parent fragment or activity.
 */
class DatePickerDialogFragment : BaseDialogFragment() {

    interface DatePickerListener {
        fun onDateSelected(fragment: DatePickerDialogFragment, date: Long)
    }

    @BaseFragment.FragmentArgument
    private var listener: DatePickerListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val arguments = requireArguments()
        val calendar = Calendar.getInstance().apply { timeInMillis = arguments.getLong(SELECTED) }
        return DatePickerDialog(
            requireContext(),
            { _, year, month, day ->
                calendar.set(year, month, day)
                listener?.onDateSelected(this, calendar.timeInMillis)
            },
            calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)
        ).apply {
            datePicker.minDate = arguments.getLong(MIN)
            datePicker.maxDate = arguments.getLong(MAX)
        }
    }

    companion object {
        private const val SELECTED = "selected"
        private const val MIN = "min"
        private const val MAX = "max"

        /** All in milliseconds since the epoch. */
        @JvmStatic
        fun newInstance(selected: Long, min: Long, max: Long) = DatePickerDialogFragment().apply {
            arguments = Bundle().apply {
                putLong(SELECTED, selected)
                putLong(MIN, min)
                putLong(MAX, max)
            }
        }
    }
}
