/*
 * Renders a divider widget that can show an upper-cased title and an icon-font icon. newInstance
 * stores the item's title and icon name in the arguments, and onCreateView reads them back. The
 * icon name, the customer link colour and the screen density name form a query that yields an
 * image URL. OAGlide, bound to this fragment, then loads that URL into the icon view.
 */
package com.zendelix.showcase.content.widget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zendelix.alpenverein.R
import com.zendelix.framework.util.DensityUtils
import com.zendelix.framework.views.ViewFinder
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.image.IconFontIconQuery
import com.zendelix.sdk.objects.project.PageWidgetDividerItem
import com.zendelix.showcase.framework.BaseFragment
import kotlin.jvm.JvmStatic

/**
 * A fragment that shows a divider with optional title (and icon).
 *
 * @see PageWidgetDividerItem
 */
class DividerWidgetFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val viewFinder = ViewFinder.inflate(R.layout.fragment_divider_widget, inflater, container)

        val args = arguments

        // The whole icon lookup is skipped when no icon_font_icon string is stored, which leaves
        // the icon view as the layout defines it.
        args?.getString("icon_font_icon")?.let { iconFontIcon ->
            val densityName = DensityUtils.from(resources).densityName()

            // Colour and density are part of the query, so the icon URL differs between screen
            // densities and customer colour settings.
            val imageUrl = OAX(requireContext())
                .platformDataX()
                .iconFontIconUrl(
                    IconFontIconQuery.builder()
                        .name(iconFontIcon)
                        .color(ContextCompat.getColor(requireContext(), com.zendelix.navigation.R.color.customer_colors__link))
                        .densityString(densityName)
                        .build()
                )

            // Binding OAGlide to this fragment ties the image request to the fragment rather than
            // to the whole activity.
            OAGlide.with(this).load(imageUrl).into(viewFinder.find<ImageView>(R.id.divider_widget_icon))
        }

        // The title is upper-cased with the device's default locale and only then made visible;
        // with no title the view keeps its layout visibility.
        viewFinder.find<TextView>(R.id.divider_widget_title).also { titleView ->
            args?.getString("header_title")?.let { headerTitle ->
                titleView.text = headerTitle.uppercase(java.util.Locale.getDefault())
                titleView.visibility = View.VISIBLE
            }
        }

        return viewFinder.rootView
    }

    // region Factory

    companion object Factory {

        @JvmStatic
        fun newInstance(pageWidgetButtonItem: PageWidgetDividerItem): DividerWidgetFragment {
            val args = Bundle().apply {
                putString("header_title", pageWidgetButtonItem.title)
                putString("icon_font_icon", pageWidgetButtonItem.icon.name)
            }

            return DividerWidgetFragment().apply {
                arguments = args
            }
        }
    }

    // endregion
}
