/*
 * Shows a progress dialog that can't be cancelled while a view model copies files from source URIs
 * to target URIs, then reports the results to a listener. Callers build it through newInstance,
 * which stores sources and targets as two parallel lists in the arguments bundle.
 * onActivityCreated pairs them back by index into a map and passes it to the view model. The
 * returned observable is watched with the view lifecycle, and each emission goes to the listener
 * before the dialog dismisses itself.
 */
package com.zendelix.showcase

import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zendelix.alpenverein.R
import com.zendelix.framework.views.ViewFinder
import com.zendelix.showcase.viewmodel.CopyFileViewModel
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.dialog.BaseDialogFragment

class CopyFileDialogFragment : BaseDialogFragment() {

    private lateinit var viewModel: CopyFileViewModel
    private lateinit var messageView: TextView

    @BaseFragment.FragmentArgument
    private var listener: OnUriSelectedListener? = null

    companion object {

        /**
         * Wraps the single pair in a one-entry map so both factories share one argument layout.
         */
        @JvmStatic
        fun newInstance(
            fromUri: Uri,
            toUri: Uri
        ): CopyFileDialogFragment =
            newInstance(mapOf(fromUri to toUri))

        @JvmStatic
        fun newInstance(
            uris: Map<Uri, Uri>
        ): CopyFileDialogFragment {
            // Both lists come from the same map, so position i in the sources matches position i
            // in the targets, which onActivityCreated relies on. A source given twice keeps only
            // one target.
            val arguments = Bundle()
            arguments.putParcelableArrayList(
                "argument_from_multiple_uri",
                ArrayList(uris.keys)
            )
            arguments.putParcelableArrayList(
                "argument_to_multiple_uri",
                ArrayList(uris.values)
            )
            val fragment = CopyFileDialogFragment()
            fragment.arguments = arguments
            return fragment
        }

    }

    interface OnUriSelectedListener {
        fun onUriSelected(dialogFragment: CopyFileDialogFragment, uri: Uri?)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is scoped to this fragment, so the copy state belongs to the dialog.
        viewModel = ViewModelProvider(this).get(CopyFileViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val viewFinder = ViewFinder.inflate(
            R.layout.fragment_progress_dialog,
            inflater,
            container
        )

        messageView = viewFinder.find(com.zendelix.skyline.R.id.message)

        return viewFinder.rootView
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        // The user can't close the dialog mid-copy; it closes through the dismiss() call in the
        // observer.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        return dialog
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Missing lists mean the fragment was built without newInstance, so it fails at once
        // instead of copying nothing.
        val fromUri: List<Uri> =
            arguments?.getParcelableArrayList<Uri>("argument_from_multiple_uri") as? ArrayList<Uri>
                ?: throw IllegalArgumentException("missing fromUri: CopyFileDialogFragment should be created via one of the newInstance() methods")

        val toUri: List<Uri> =
            arguments?.getParcelableArrayList<Uri>("argument_to_multiple_uri") as? ArrayList<Uri>
                ?: throw IllegalArgumentException("missing toUri: CopyFileDialogFragment should be created via one of the newInstance() methods")

        // For example, sources [a, b] and targets [x, y] rebuild the map {a=x, b=y}.
        viewModel.copyFiles(
            fromUri.mapIndexed { index, uri -> uri to toUri[index] }.toMap()
        ).observe(viewLifecycleOwner, Observer { uris ->
            // No copied files reports a single null result
            if (uris.isNullOrEmpty()) {
                listener?.onUriSelected(this@CopyFileDialogFragment, null)
            } else {
                uris.forEach {
                    listener?.onUriSelected(this@CopyFileDialogFragment, it)
                }
            }

            // This runs after every emission, so the listener has received all of that emission's
            // results before the dialog closes.
            dismiss()
        })
    }

}
