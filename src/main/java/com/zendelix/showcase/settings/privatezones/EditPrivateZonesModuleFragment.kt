/*
 * Lists the user's private zones in a grid and lets each one be deleted after a confirmation
 * dialog. The fragment observes the user from its own EditPrivateZoneViewModel and hands the
 * account's zones to PrivateZonesAdapter on every change. On the first load of a fresh instance
 * with no zones, it opens EditPrivateZoneFragment at once. A delete tap opens a dialog that
 * carries the zone's index, and onDialogResult reads that index back to call deletePrivateZone.
 */
package com.zendelix.showcase.settings.privatezones

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.alpenverein.R
import com.zendelix.framework.views.ViewFinder
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.data.viewmodels.EditPrivateZoneViewModel
import com.zendelix.showcase.framework.DividerConfiguration
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.decoration.DividerDecoration
import com.zendelix.showcase.framework.dialog.AlertDialogFragment

class EditPrivateZonesModuleFragment : ModuleFragment(), Observer<User>, AlertDialogFragment.ChoiceDialogListener {

    private var recyclerView: RecyclerView? = null
    private var adapter: PrivateZonesAdapter? = null
    private lateinit var viewModel: EditPrivateZoneViewModel

    /**
     * True only for an instance created without saved state, and cleared after the first user
     * update, so the editor is opened automatically at most once.
     */
    private var firstLoad = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(EditPrivateZoneViewModel::class.java)
        firstLoad = savedInstanceState == null
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel.getUser().observe(viewLifecycleOwner, this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val viewFinder = ViewFinder.inflate(R.layout.fragment_edit_private_zones_module, inflater, container)
        setupToolbar(viewFinder.find<Toolbar>(R.id.toolbar))

        recyclerView = viewFinder.find(com.zendelix.skyline.R.id.recycler_view)
        adapter = PrivateZonesAdapter(requireActivity()).apply {
            setOnDeleteListener(this@EditPrivateZonesModuleFragment::showDeleteDialog)
        }
        // The adapter decides the column count; 1 is only used if the adapter is missing.
        recyclerView?.layoutManager = GridLayoutManager(requireContext(), adapter?.getSpanCount() ?: 1)
        recyclerView?.addItemDecoration(DividerDecoration(DividerConfiguration.builder().spacing(4).build(requireContext())))

        recyclerView?.adapter = adapter

        markAttached(viewFinder.rootView)
        return viewFinder.rootView
    }

    /**
     * The index travels as a string in the dialog's choice data, and the dialog is tagged
     * DELETE_ZONE_BY_INDEX, so onDialogResult can match the result and recover which zone to
     * delete.
     */
    private fun showDeleteDialog(index: Int) {
        val dialog = AlertDialogFragment.builder()
                .title(getString(com.zendelix.navigation.R.string.delete_from_account))
                .message(getString(com.zendelix.navigation.R.string.delete_privacy_zone))
                .positiveButton(getString(com.zendelix.navigation.R.string.ok))
                .negativeButton(getString(com.zendelix.navigation.R.string.cancel))
                .choiceData(listOf(index.toString()))
                .build()
        showDialog(dialog, DELETE_ZONE_BY_INDEX)
    }

    override fun onChanged(user: User?) {
        updateZones(user)
    }

    fun updateZones(user: User?) {
        // A null user or null settings shows an empty grid rather than keeping old items.
        adapter?.setPrivateZones(user?.accountSettings?.privateZones ?: listOf())

        // open the editor directly when there is no zone yet on the first load
        if (firstLoad && user?.accountSettings?.privateZones?.isEmpty() != false) {
            navigator?.open(EditPrivateZoneFragment.newInstance(), null)
        }
        firstLoad = false
    }

    override fun onDialogResult(fragment: AlertDialogFragment, which: Int) {
        // Results from dialogs with other tags are ignored. For this one, the dialog is dismissed
        // whichever button was pressed.
        if (DELETE_ZONE_BY_INDEX == fragment.tag) {
            fragment.dismiss()
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Takes the single stored string, for example "3", and parses it back to index 3.
                // No stored data means nothing is deleted.
                val index = fragment.getChoiceData()
                        ?.firstOrNull()
                        ?.let { Integer.parseInt(it) }
                if (index != null)
                    viewModel.deletePrivateZone(index)
            }
        }
    }

    companion object {

        private const val DELETE_ZONE_BY_INDEX = "delete_private_zone_tag"

        @JvmStatic
        fun newInstance(): EditPrivateZonesModuleFragment {
            val fragment = EditPrivateZonesModuleFragment()
            fragment.arguments = Bundle().apply {
                putInt("module_title_id", com.zendelix.navigation.R.string.title_privacy_privacyZones)
                // Adds the create-zone menu to this module's toolbar.
                putInt("module_toolbar_menu_id", R.menu.create_private_zone_menu)
            }
            return fragment
        }
    }
}
