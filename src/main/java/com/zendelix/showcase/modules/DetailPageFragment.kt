package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import com.zendelix.alpenverein.R
import com.zendelix.format.DateFormatHelper
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.verbose.VerboseAction
import com.zendelix.showcase.content.verbose.VerboseActionListener
import com.zendelix.showcase.content.verbose.views.DetailsModule
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.views.LoadingStateView

/**
 * The page of one content: it loads the content through the SDK and binds it to the module views
 * of its layout, which tell the page of the actions the user asks for.
 */
class DetailPageFragment : ModuleFragment(), VerboseActionListener {

    var ooiDetailed: OoiDetailed? = null
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_detail_page, container, false)
        setupToolbar(view.findViewById(R.id.toolbar))
        view.findViewById<LoadingStateView>(R.id.loading_state).setOnReloadClickListener { load() }
        ooiDetailed?.let { show(view, it) } ?: load()
        return view
    }

    private fun load() {
        val loadingState = view?.findViewById<LoadingStateView>(R.id.loading_state)
        loadingState?.setState(LoadingStateView.State.BUSY)
        oa.contents().loadOois(listOf(requireArguments().getString("ooi_id").orEmpty()), null).async { oois ->
            val view = view ?: return@async
            val ooi = oois?.firstOrNull()
            view.findViewById<LoadingStateView>(R.id.loading_state).setState(if (ooi == null) LoadingStateView.State.ERRONEOUS else LoadingStateView.State.IDLE)
            ooi?.let { show(view, it) }
        }
    }

    private fun show(view: View, ooi: OoiDetailed) {
        ooiDetailed = ooi
        title = ooi.title
        val glideRequests = OAGlide.with(this)
        val formatter = DateFormatHelper.getFormatter(requireContext())
        view.findViewById<ViewGroup>(R.id.detail_modules).children.filterIsInstance<DetailsModule>().forEach {
            it.bind(oa, glideRequests, formatter, ooi)
            it.setListener(this)
        }
    }

    override fun onAction(action: VerboseAction) {}

    companion object {
        @JvmStatic
        fun newInstance(id: String, type: OoiType) = DetailPageFragment().apply {
            arguments = Bundle().apply {
                putString("ooi_id", id)
                putString("ooi_type", type.mRawValue)
            }
        }
    }
}
