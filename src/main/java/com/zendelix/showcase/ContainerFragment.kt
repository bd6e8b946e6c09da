/*
 * Inflates a layout with a toolbar, a loading state view and a container view, and passes the
 * toolbar and container to setupToolbar and markAttached. On every resume it starts the Intent
 * stored under the "intent" argument through the host activity, if there is one, and then calls
 * navigateBack.
 */
package com.zendelix.showcase

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zendelix.alpenverein.R
import com.zendelix.framework.views.ViewFinder
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.views.LoadingStateView

class ContainerFragment : ModuleFragment() {

    /**
     * Assigned in onCreateView, so reading it before the view is created throws.
     */
    private lateinit var loadingStateView: LoadingStateView

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val finder = ViewFinder.inflate(R.layout.fragment_container_module, inflater, container)

        (finder.find(R.id.toolbar) as androidx.appcompat.widget.Toolbar).also {
            setupToolbar(it)
        }
        loadingStateView = finder.find(R.id.loading_state) as LoadingStateView

        (finder.find(R.id.fragment_container) as View).also {
            markAttached(it)
        }

        return finder.getRootView()
    }

    override fun onResume() {
        super.onResume()

        // Launches the intent handed over in the arguments, if any
        val intent: Intent? = arguments?.getParcelable<Intent>("intent")
        if (intent != null) {
            activity?.startActivity(intent)
        }
        // Runs whether or not an intent was found, so resuming without arguments still calls
        // navigateBack.
        navigateBack()
    }

    companion object

}
