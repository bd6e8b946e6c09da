/*
 * Edit screen for the "getting there" details of an item, with three free-text fields and a
 * public-transport-friendly switch. The factory methods pack initial values into the fragment
 * arguments, keyed by each TextField's enum name plus a boolean key. onCreateView reads those
 * arguments back into the views and only then attaches listeners. After that, every switch toggle
 * or text edit is forwarded to the Listener held in the one field.
 */
package com.zendelix.showcase.content.edit

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import androidx.appcompat.widget.Toolbar
import com.zendelix.alpenverein.R
import com.zendelix.framework.views.ViewFinder
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.TextChangeListener
import com.zendelix.showcase.framework.TextViewHelper

class GettingThereFragment : ModuleFragment() {

    interface Listener {
        fun onTextChanged(textField: TextField, text: String)
        fun onPublicTransportFriendlyChanged(friendly: Boolean)
    }

    enum class TextField {
        PUBLIC_TRANSIT,
        GETTING_THERE,
        PARKING
    }

    /**
     * When this is null, edits are still accepted by the views but the safe calls below drop every
     * notification.
     */
    @BaseFragment.FragmentArgument
    private var listener: Listener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val viewFinder = ViewFinder.inflate(
            R.layout.fragment_edit_getting_there_module,
            inflater,
            container
        )

        setupToolbar(viewFinder.find<Toolbar>(R.id.toolbar))

        val publicTransportEditText =
            viewFinder.findFloatingEditText(R.id.edit_text_public_transport)!!
        val publicTransportFriendlySwitch =
            viewFinder.find<Switch>(R.id.switch_public_transport_friendly)!!
        val gettingThereEditText =
            viewFinder.findFloatingEditText(R.id.edit_text_getting_there)!!
        val parkingEditText =
            viewFinder.findFloatingEditText(R.id.edit_text_parking)!!

        // The views are filled before any watcher or switch listener is attached (further down),
        // so this initial fill is not reported to the listener as a user change.
        arguments?.apply {
            // Defaults to unchecked when the argument is missing.
            publicTransportFriendlySwitch.isChecked =
                getBoolean(ARG_PUBLIC_TRANSPORT_FRIENDLY, false)

            TextViewHelper.setText(
                publicTransportEditText,
                getString(TextField.PUBLIC_TRANSIT.name)
            )
            TextViewHelper.setText(
                gettingThereEditText,
                getString(TextField.GETTING_THERE.name)
            )
            TextViewHelper.setText(
                parkingEditText,
                getString(TextField.PARKING.name)
            )
        }

        publicTransportFriendlySwitch.setOnCheckedChangeListener { _, isChecked ->
            listener?.onPublicTransportFriendlyChanged(isChecked)
        }

        publicTransportEditText.addTextChangedListener(createTextWatcher(TextField.PUBLIC_TRANSIT))
        gettingThereEditText.addTextChangedListener(createTextWatcher(TextField.GETTING_THERE))
        parkingEditText.addTextChangedListener(createTextWatcher(TextField.PARKING))

        val rootView = viewFinder.root
        markAttached(rootView)
        return rootView
    }

    /**
     * Builds one watcher per field that captures the enum constant, so a single listener method
     * can tell the three fields apart; it passes the full current text after each change.
     */
    private fun createTextWatcher(textField: TextField): TextWatcher {
        return object : TextChangeListener() {
            override fun onAfterTextChanged(editable: Editable) {
                listener?.onTextChanged(textField, editable.toString())
            }
        }
    }

    companion object Factory {
        @JvmStatic
        fun newInstance(
            textValues: Map<TextField, String>,
            publicTransportFriendly: Boolean
        ): GettingThereFragment {
            return GettingThereFragment().apply {
                arguments = Bundle().apply {
                    // The title resource id travels in the same bundle as the field values.
                    putInt("module_title_id", com.zendelix.navigation.R.string.gettingThereAndApproaches)
                    putBoolean(ARG_PUBLIC_TRANSPORT_FRIENDLY, publicTransportFriendly)
                    // Each enum name becomes the bundle key that onCreateView reads back, so
                    // renaming a constant changes both sides together. A field missing from the
                    // map gets no entry.
                    textValues.forEach { entry -> putString(entry.key.name, entry.value) }
                }
            }
        }

        @JvmStatic
        fun fromOoi(ooi: OoiDetailed): GettingThereFragment {
            // The switch starts on only for a Tour carrying the label; any other item type starts
            // unchecked.
            return newInstance(
                getTextValues(ooi.texts),
                ooi is Tour && ooi.hasLabel(Label.PUBLIC_TRANSPORT_FRIENDLY)
            )
        }

        private val ARG_PUBLIC_TRANSPORT_FRIENDLY = "public_transport_friendly"

        // Only the texts that are actually set end up in the map
        private fun getTextValues(texts: Texts?): Map<TextField, String> {
            // For example, if publicTransit is "Bus 5" and the other two are null, the result is
            // {PUBLIC_TRANSIT="Bus 5"}. A null texts object yields an empty map.
            return mapOf<TextField, String?>(
                TextField.PUBLIC_TRANSIT to texts?.publicTransit,
                TextField.GETTING_THERE to texts?.gettingThere,
                TextField.PARKING to texts?.parking
            ).filterValues { it != null }.mapValues { it.value!! }
        }
    }
}
