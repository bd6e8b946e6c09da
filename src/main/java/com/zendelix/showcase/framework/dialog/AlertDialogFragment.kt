package com.zendelix.showcase.framework.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import com.zendelix.showcase.framework.BaseFragment

/**
 * A dialog with a title, a message and up to three buttons; the button chosen goes to the
 * ChoiceDialogListener of its parent fragment or activity.
 */
class AlertDialogFragment : BaseDialogFragment() {

    interface ChoiceDialogListener {
        /**
         * which: DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL.
         */
        fun onDialogResult(fragment: AlertDialogFragment, which: Int)
    }

    /**
     * The data the dialog was built with, handed back with the choice.
     */
    fun getChoiceData(): List<String>? = arguments?.getStringArrayList(CHOICE_DATA)

    @BaseFragment.FragmentArgument
    private var listener: ChoiceDialogListener? = null

    private var checkbox: CheckBox? = null

    /** Whether the dialog's checkbox (such as "do not show again") is ticked. */
    fun isCheckboxChecked(): Boolean = checkbox?.isChecked == true

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val arguments = requireArguments()
        val onClick = DialogInterface.OnClickListener { _, which -> listener?.onDialogResult(this, which) }
        isCancelable = arguments.getBoolean(CANCELABLE, true)
        return AlertDialog.Builder(requireContext())
            .setTitle(arguments.getString(TITLE))
            .apply { arguments.getStringArrayList(ITEMS)?.takeIf { arguments.getBoolean(ITEMS_ENABLED, true) }?.let { setItems(it.toTypedArray(), onClick) } }
            .apply {
                if (arguments.getBoolean(CHECKBOX)) setView(CheckBox(requireContext()).also { checkbox = it; it.text = arguments.getString(CHECKBOX_TEXT) })
            }
            .setMessage(arguments.getString(MESSAGE))
            .setPositiveButton(arguments.getString(POSITIVE), onClick)
            .setNegativeButton(arguments.getString(NEGATIVE), onClick)
            .setNeutralButton(arguments.getString(NEUTRAL), onClick)
            .create()
            .apply { setCanceledOnTouchOutside(arguments.getBoolean(CANCEL_ON_TOUCH_OUTSIDE, true)) }
    }

    /**
     * A button without a text is not shown.
     */
    class Builder {
        private val arguments = Bundle()

        fun title(title: String?) = apply { arguments.putString(TITLE, title) }
        fun message(message: String?) = apply { arguments.putString(MESSAGE, message) }
        fun positiveButton(text: String?) = apply { arguments.putString(POSITIVE, text) }
        fun negativeButton(text: String?) = apply { arguments.putString(NEGATIVE, text) }
        fun neutralButton(text: String?) = apply { arguments.putString(NEUTRAL, text) }
        /** A list to choose from; the choice comes back as its index. */
        fun items(items: List<String>) = apply { arguments.putStringArrayList(ITEMS, ArrayList(items)) }
        /** Whether the items can be chosen; without, the list is not shown. */
        fun itemsEnabled(enabled: Boolean) = apply { arguments.putBoolean(ITEMS_ENABLED, enabled) }
        fun checkboxEnabled(enabled: Boolean) = apply { arguments.putBoolean(CHECKBOX, enabled) }
        fun checkboxText(text: String?) = apply { arguments.putString(CHECKBOX_TEXT, text) }
        fun choiceData(data: List<String>) = apply { arguments.putStringArrayList(CHOICE_DATA, ArrayList(data)) }
        fun cancelable(cancelable: Boolean) = apply { arguments.putBoolean(CANCELABLE, cancelable) }
        fun cancelOnTouchOutside(cancel: Boolean) = apply { arguments.putBoolean(CANCEL_ON_TOUCH_OUTSIDE, cancel) }
        fun build() = AlertDialogFragment().also { it.arguments = Bundle(arguments) }
    }

    companion object {
        private const val TITLE = "title"
        private const val MESSAGE = "message"
        private const val POSITIVE = "positive"
        private const val NEGATIVE = "negative"
        private const val NEUTRAL = "neutral"
        private const val ITEMS = "items"
        private const val CHOICE_DATA = "choice_data"
        private const val ITEMS_ENABLED = "items_enabled"
        private const val CHECKBOX = "checkbox"
        private const val CHECKBOX_TEXT = "checkbox_text"
        private const val CANCELABLE = "cancelable"
        private const val CANCEL_ON_TOUCH_OUTSIDE = "cancel_on_touch_outside"

        @JvmStatic
        fun builder() = Builder()
    }
}
