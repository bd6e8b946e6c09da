/*
 * Renders a page widget made of a static map image, an optional title and body text; tapping the
 * map opens a map and list screen for a set of items. newInstance stores the item's title, text,
 * its own id and the ids of its data items in the arguments. onCreateView loads the map image for
 * that single id and wires the image click to onMapClick only when the id list is present. The
 * header title is both shown and captured for the click, so the opened screen receives the same
 * title.
 */
package com.zendelix.showcase.content.widget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.zendelix.alpenverein.R
import com.zendelix.framework.views.ViewFinder
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.staticmap.StaticMapImage
import com.zendelix.sdk.objects.project.PageWidgetMapItem
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.TextViewHelper
import com.zendelix.showcase.modules.MapListModule
import kotlin.jvm.JvmStatic

/**
 * A fragment that shows text and a map
 *
 * @see PageWidgetMapItem
 */
class StaticMapWidgetFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val viewFinder = ViewFinder.inflate(R.layout.fragment_static_map_widget, inflater, container)

        val args = arguments

        // Map image
        viewFinder.find<ImageView>(R.id.static_map_fragment_image).also { imageView ->
            args?.getString("ooi_id")?.let { ooiId ->
                val staticMapImage = StaticMapImage.builder(ooiId).build()
                // The map image is built from the single ooi_id and is loaded only when that id
                // exists; otherwise the image view stays empty.
                OAGlide.with(this).load(staticMapImage).into(imageView)
            }
        }

        // Header title
        val headerTitle = args?.getString("header_title")?.let { headerTitle ->
            viewFinder.find<TextView>(R.id.static_map_fragment_title).apply {
                visibility = View.VISIBLE
                TextViewHelper.setText(this, headerTitle)
            }
            // Returning the title from let makes the outer value equal to the stored title, or
            // null when none was stored, for later use by onMapClick.
            headerTitle
        }

        // Listeners
        viewFinder.find<ImageView>(R.id.static_map_fragment_image).also { imageView ->
            args?.getStringArray("ooi_id_list")?.let { ooiIdList ->
                imageView.setOnClickListener { onMapClick(headerTitle, ooiIdList, it) }
            }
        }

        // Body text
        viewFinder.find<TextView>(R.id.static_map_fragment_text).also {
            TextViewHelper.setText(it, args?.getString("text"))
        }

        return viewFinder.rootView
    }

    // region Factory

    companion object Factory {

        @JvmStatic
        fun newInstance(pageWidgetButtonItem: PageWidgetMapItem): StaticMapWidgetFragment {
            val args = Bundle().apply {
                putString("header_title", pageWidgetButtonItem.title)
                putString("text", pageWidgetButtonItem.htmlText)

                putString("ooi_id", pageWidgetButtonItem.id)
                // The data items are reduced to their ids through CollectionUtils.asIdList and
                // stored as a String array, because a Bundle holds string arrays and not arbitrary
                // lists; this array is what onMapClick later receives.
                putStringArray("ooi_id_list", CollectionUtils.asIdList(pageWidgetButtonItem.dataIds).toTypedArray())
            }

            return StaticMapWidgetFragment().apply {
                arguments = args
            }
        }
    }

    // endregion

    // region Clicks

    private fun onMapClick(headerTitle: String?, ooiIdList: Array<String>, @Suppress("UNUSED_PARAMETER") view: View) {
        // Opens a module with MAP and LIST tabs titled with the header title. It passes false as
        // the second argument and a snippet list builder limited to the stored ids with the
        // bookmark menu attached. With a null navigator the tap does nothing.
        navigator?.open(
            MapListModule.createInstance(headerTitle, false, arrayOf(MapListModule.ModuleTab.MAP, MapListModule.ModuleTab.LIST), SnippetListFragment.builder().menuIds(intArrayOf(R.menu.bookmark_menu)).ids(ooiIdList.toList())),
            null
        )
    }

    // endregion
}
