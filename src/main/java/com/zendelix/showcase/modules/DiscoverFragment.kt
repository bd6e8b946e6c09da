/*
 * Builds the home screen from the project's page widgets: onCreateView starts an asynchronous load
 * only when no child fragments exist yet, and show turns each widget into its matching widget
 * fragment and adds them all to one container in a single transaction, in the list's order.
 * Widgets of any other type are skipped. Child fragments outlive the view, so a returning view
 * shows them again instead of loading anew.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zendelix.alpenverein.R
import com.zendelix.sdk.objects.project.PageWidgetButtonItem
import com.zendelix.sdk.objects.project.PageWidgetDividerItem
import com.zendelix.sdk.objects.project.PageWidgetItem
import com.zendelix.sdk.objects.project.PageWidgetMapItem
import com.zendelix.sdk.objects.project.PageWidgetTeaserItem
import com.zendelix.showcase.content.widget.ButtonWidgetFragment
import com.zendelix.showcase.content.widget.DividerWidgetFragment
import com.zendelix.showcase.content.widget.StaticMapWidgetFragment
import com.zendelix.showcase.content.widget.TeaserWidgetFragment
import com.zendelix.showcase.framework.ModuleFragment

/**
 * The discover (home) screen: the project's page widgets, loaded from the server and shown in its
 * order, one below the other.
 */
class DiscoverFragment : ModuleFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_discover, container, false)
        setupToolbar(view.findViewById(R.id.toolbar))
        // Coming back from a widget's page, its widgets are still there.
        if (childFragmentManager.fragments.isEmpty()) oa.projectX().loadPageWidgets(null).async { show(it.orEmpty()) }
        return view
    }

    private fun show(widgets: List<PageWidgetItem>) {
        // The load can return after the view is gone, after the state is saved, when a commit
        // would throw, or after widgets were already added; in each case the result is dropped.
        if (view == null || isStateSaved || childFragmentManager.fragments.isNotEmpty()) return
        childFragmentManager.beginTransaction().apply {
            // Order follows the loaded list, e.g. button, map, teaser become three fragments in
            // that order; an unknown item type adds nothing, and a null result adds none.
            widgets.mapNotNull {
                when (it) {
                    is PageWidgetButtonItem -> ButtonWidgetFragment.newInstance(it)
                    is PageWidgetDividerItem -> DividerWidgetFragment.newInstance(it)
                    is PageWidgetMapItem -> StaticMapWidgetFragment.newInstance(it)
                    is PageWidgetTeaserItem -> TeaserWidgetFragment.newInstance(it)
                    else -> null
                }
            }.forEach { add(R.id.discover_widgets, it) }
        }.commit()
    }

    companion object {
        @JvmStatic
        fun newInstance() = DiscoverFragment().apply { arguments = Bundle().apply { putInt("module_title_id", R.string.discover) } }
    }
}
