/*
 * Shows one offline map as a row: it hands the arguments to its own view model to load the
 * snippet, then binds the snippet's title and teaser from the view model's data. Rename and delete
 * only call the view model; the row reacts to the view model's state, enabling the delete button
 * while idle and removing itself once the state says the map was deleted. The arguments come from
 * newInstance, which puts the snippet under "ooi_snippet".
 */
package com.zendelix.showcase.offline

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.zendelix.alpenverein.R
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.viewmodel.OfflineMapSnippetViewModel

/**
 * One of the user's offline maps in My downloads: its snippet's title and date, renamed and
 * deleted through its view model; a deleted map's row goes.
 */
class OfflineMapSnippetFragment : BaseFragment() {

    /**
     * ViewModelProvider(this) scopes the view model to this fragment, so each row has its own; it
     * is created on first use in onCreateView.
     */
    private val viewModel by lazy { ViewModelProvider(this)[OfflineMapSnippetViewModel::class.java] }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.item_offline_map, container, false)
        viewModel.loadSnippet(arguments)
        viewModel.getSnippetAndData.observe(viewLifecycleOwner) { snippetAndData ->
            view.findViewById<TextView>(R.id.snippet_title).text = snippetAndData?.first?.title
            view.findViewById<TextView>(R.id.snippet_teaser).text = snippetAndData?.first?.teaserText
        }
        // The delete button is enabled only in the IDLE state, so no second delete can be started
        // while another state is current.
        viewModel.getState.observe(viewLifecycleOwner) { state ->
            view.findViewById<View>(R.id.button_delete_offline_map).isEnabled = state == OfflineMapSnippetViewModel.LoadState.IDLE
            // On DELETED the row takes itself out of its parent's fragment manager; the commit
            // runs asynchronously, not at once.
            if (state == OfflineMapSnippetViewModel.LoadState.DELETED) parentFragmentManager.beginTransaction().remove(this).commit()
        }
        view.findViewById<View>(R.id.button_rename_offline_map).setOnClickListener { rename() }
        view.findViewById<View>(R.id.button_delete_offline_map).setOnClickListener { viewModel.deleteMap() }
        return view
    }

    /** Asks for the map's new title. */
    private fun rename() {
        // The field starts with the current title, or empty while no snippet data has arrived.
        val title = EditText(requireContext()).apply { setText(viewModel.getSnippetAndData.value?.first?.title) }
        // Only OK passes the typed text, even an empty one, to renameMap; cancel just closes the
        // dialog.
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.offline_map_rename)
            .setView(title)
            .setPositiveButton(android.R.string.ok) { _, _ -> viewModel.renameMap(title.text.toString()) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    companion object {
        @JvmStatic
        fun newInstance(snippet: OoiSnippet) = OfflineMapSnippetFragment().apply { arguments = BundleUtils.put(Bundle(), "ooi_snippet", snippet) }
    }
}
