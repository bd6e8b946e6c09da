/*
 * Shows an edit screen for ten free-text description fields and reports every change to a
 * listener, tagged with which field it came from. newInstance turns the object's texts into a
 * bundle with one string per present field, keyed by the TextKey name, plus the title resource.
 * onCreateView reads the same keys back, fills each field, and only then attaches a watcher per
 * field. If no listener is set, edits stay in the fields and are not reported.
 */
package com.zendelix.showcase.content.edit

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zendelix.alpenverein.R
import com.zendelix.framework.views.ViewFinder
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.SimpleTextWatcher
import com.zendelix.showcase.framework.TextViewHelper

class DescriptionEditFragment : ModuleFragment() {

    /**
     * May stay null; every watcher checks it on each change, so edits are simply not forwarded
     * when it is absent.
     */
    @BaseFragment.FragmentArgument
    private var listener: TextChangeListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val dataBinder = ViewFinder.inflate(R.layout.fragment_edit_tour_description_module, inflater, container)

        setupToolbar(dataBinder.findViewById(R.id.toolbar))

        val shortTextEditText = dataBinder.findFloatingEditText(R.id.edit_text_short)
        val longTextEditText = dataBinder.findFloatingEditText(R.id.edit_text_long)
        val directionsEditText = dataBinder.findFloatingEditText(R.id.edit_text_directions)
        val startingPointEditText = dataBinder.findFloatingEditText(R.id.edit_text_starting_point)
        val destinationEditText = dataBinder.findFloatingEditText(R.id.edit_text_destination)
        val termsEditText = dataBinder.findFloatingEditText(R.id.edit_text_terms)
        val tipEditText = dataBinder.findFloatingEditText(R.id.edit_text_tip)
        val safetyGuidelinesEditText = dataBinder.findFloatingEditText(R.id.edit_text_safety_guidelines)
        val equipmentEditText = dataBinder.findFloatingEditText(R.id.edit_text_equipment)
        val additionalInfoEditText = dataBinder.findFloatingEditText(R.id.edit_text_additional_info)

        // Keys must match the TextKey names written by newInstance; a field that had no text has
        // no bundle entry, so null is passed here.
        TextViewHelper.bindText(shortTextEditText, arguments?.getString(TextKey.SHORT.name))
        TextViewHelper.bindText(longTextEditText, arguments?.getString(TextKey.LONG.name))
        TextViewHelper.bindText(directionsEditText, arguments?.getString(TextKey.DIRECTIONS.name))
        TextViewHelper.bindText(startingPointEditText, arguments?.getString(TextKey.STARTING_POINT.name))
        TextViewHelper.bindText(destinationEditText, arguments?.getString(TextKey.DESTINATION.name))
        TextViewHelper.bindText(termsEditText, arguments?.getString(TextKey.TERMS.name))
        TextViewHelper.bindText(tipEditText, arguments?.getString(TextKey.TIP.name))
        TextViewHelper.bindText(safetyGuidelinesEditText, arguments?.getString(TextKey.SAFETY_GUIDELINES.name))
        TextViewHelper.bindText(equipmentEditText, arguments?.getString(TextKey.EQUIPMENT.name))
        TextViewHelper.bindText(additionalInfoEditText, arguments?.getString(TextKey.ADDITIONAL_INFO.name))

        // Watchers are attached after all fields have been filled. Each watcher closes over its
        // own key, so the listener can tell the ten fields apart.
        shortTextEditText.addTextChangedListener(createTextWatcher(TextKey.SHORT))
        longTextEditText.addTextChangedListener(createTextWatcher(TextKey.LONG))
        directionsEditText.addTextChangedListener(createTextWatcher(TextKey.DIRECTIONS))
        startingPointEditText.addTextChangedListener(createTextWatcher(TextKey.STARTING_POINT))
        destinationEditText.addTextChangedListener(createTextWatcher(TextKey.DESTINATION))
        termsEditText.addTextChangedListener(createTextWatcher(TextKey.TERMS))
        tipEditText.addTextChangedListener(createTextWatcher(TextKey.TIP))
        safetyGuidelinesEditText.addTextChangedListener(createTextWatcher(TextKey.SAFETY_GUIDELINES))
        equipmentEditText.addTextChangedListener(createTextWatcher(TextKey.EQUIPMENT))
        additionalInfoEditText.addTextChangedListener(createTextWatcher(TextKey.ADDITIONAL_INFO))

        return dataBinder.root.also { mBaseView = it }
    }

    /**
     * Sends the whole current text of the field, not the changed part, on every edit. Typing "ab"
     * into the tip field gives two calls: (TIP, "a"), then (TIP, "ab").
     */
    private fun createTextWatcher(key: TextKey): TextWatcher {
        return object : SimpleTextWatcher() {

            override fun onAfterTextChanged(editable: Editable) {
                listener?.onTextChanged(key, editable.toString())
            }
        }
    }

    interface TextChangeListener {
        fun onTextChanged(key: TextKey, text: String)
    }

    companion object {

        @JvmStatic
        fun newInstance(ooi: OoiDetailed): DescriptionEditFragment {
            // Texts may be null; buildTextValues then yields an empty map and every field starts
            // empty.
            return newInstance(buildTextValues(ooi.texts))
        }

        @JvmStatic
        fun newInstance(textValues: Map<TextKey, String>): DescriptionEditFragment {
            val bundle = Bundle().apply {
                putInt("module_title_id", com.zendelix.navigation.R.string.description)
                textValues.forEach { putString(it.key.name, it.value) }
            }
            val fragment = DescriptionEditFragment()
            fragment.arguments = bundle
            return fragment
        }

        /**
         * Fields that are null are left out entirely rather than stored as null. For example, if
         * only short and tip are set, the map has two entries and the other eight fields get no
         * bundle key.
         */
        private fun buildTextValues(texts: Texts?): Map<TextKey, String> {
            val result = mutableMapOf<TextKey, String?>()
            texts?.run {
                result[TextKey.SHORT] = short
                result[TextKey.LONG] = long
                result[TextKey.DIRECTIONS] = directions
                result[TextKey.STARTING_POINT] = startingPoint
                result[TextKey.DESTINATION] = destination
                result[TextKey.TERMS] = terms
                result[TextKey.TIP] = tip
                result[TextKey.SAFETY_GUIDELINES] = safetyGuidelines
                result[TextKey.EQUIPMENT] = equipment
                result[TextKey.ADDITIONAL_INFO] = additionalInformation
            }
            // The filter removes every null value first, so the non-null assertion cannot fail
            // here.
            return result.filter { it.value != null }.mapValues { it.value!! }
        }
    }
}
