/*
 * Renders a teaser widget: an image next to or below a content column holding a title, text and a
 * button added in code. newInstance packs the item's strings, image, light-text flag and
 * right-alignment flag into the arguments. onCreateView uses the light flag to choose the text
 * colour and button style, then adjusts ConstraintLayout constraints. A background colour moves
 * the image below the content, and on tablets a colour also puts the two side by side, with the
 * side chosen by align_right. Button clicks go to onButtonClick, which tries an Intent for the URL
 * before falling back to a module through the navigator.
 */
package com.zendelix.showcase.content.widget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.zendelix.alpenverein.R
import com.zendelix.framework.util.DimensionUtils
import com.zendelix.framework.views.ViewFinder
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.project.PageWidgetTeaserItem
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ColorUtils
import com.zendelix.showcase.framework.DeviceUtils
import com.zendelix.showcase.framework.TextViewHelper
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.modules.ModuleFactory
import com.zendelix.showcase.IntentFactory
import kotlin.jvm.JvmStatic

/**
 * A fragment that shows an image and text in a teaser style
 *
 * @see PageWidgetTeaserItem
 */
class TeaserWidgetFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val viewFinder = ViewFinder.inflate(R.layout.fragment_teaser_widget, inflater, container)

        val layout = viewFinder.find<ConstraintLayout>(R.id.teaser_widget_container)
        val layoutContent = viewFinder.find<LinearLayout>(R.id.teaser_widget_content)
        val header = viewFinder.find<TextView>(R.id.teaser_widget_title)
        val body = viewFinder.find<TextView>(R.id.teaser_widget_text)
        val image = viewFinder.find<ImageView>(R.id.teaser_widget_image)

        // BundleUtils.getImage reads the image that newInstance stored under the image key;
        // nothing is loaded when it returns null.
        BundleUtils.getImage(arguments, "image")?.let {
            OAGlide.with(this).load(OAImage.builder(it).build()).into(image)
        }
        TextViewHelper.setText(header, arguments?.getString("header_title"))
        TextViewHelper.setText(body, arguments?.getString("text"))

        // The light-text flag controls two things: white title and body text with the white button
        // style, or the layout's text colours with the gray button style.
        val buttonStyleId = if (arguments?.getBoolean("text_color_light", false) == true) {
            ContextCompat.getColor(requireContext(), com.zendelix.navigation.R.color.oa_white).let { textColor ->
                header.setTextColor(textColor)
                body.setTextColor(textColor)
            }
            R.style.AppTheme_Base_WhiteButton
        } else {
            R.style.AppTheme_Base_Gray3FButton
        }
        // The button is created in code, so its style comes from wrapping the context in a
        // ContextThemeWrapper with the chosen style before the button is constructed.
        val standardButton = StandardButton(ContextThemeWrapper(requireContext(), buttonStyleId), null).apply {
            // 12dp is converted to pixels for the current density, for example 24px at density
            // 2.0, and used as the start and end margins.
            val largeMargin = DimensionUtils.dpToPx(requireContext(), 12.0f)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                setMargins(largeMargin, 0, largeMargin, 0)
            }
        }
        val buttonUrl = arguments?.getString("button_url")
        standardButton.text = arguments?.getString("button_text")
        standardButton.setOnClickListener { onButtonClick(buttonUrl, it) }
        // The button is appended after any children the content layout already has from the layout
        // file.
        layoutContent.addView(standardButton)

        // The image params are mutated in place, and the changed constraints take effect only when
        // the params are assigned back below.
        var imageLayoutParams = image.layoutParams as ConstraintLayout.LayoutParams
        val colorString = arguments?.getString("color")
        // A stored colour paints the container and also moves the image below the content column
        // instead of its layout position.
        if (colorString != null) {
            layout.setBackgroundColor(ColorUtils.parseColor(colorString))
            // Place image below the content
            imageLayoutParams.topToBottom = R.id.teaser_widget_content
        }
        image.layoutParams = imageLayoutParams

        // Phones and teasers without a colour return here with the stacked arrangement; a tablet
        // with a colour continues, for example to the content-left branch when align_right is
        // true.
        if (!DeviceUtils.isTablet(requireContext()) || colorString == null) {
            // Don't align content differently
            return viewFinder.rootView
        }

        val contentLayoutParams = layoutContent.layoutParams as ConstraintLayout.LayoutParams
        // Each branch anchors the two views to each other and sets the old endToEnd or
        // startToStart constraint to UNSET, so only the new anchor to the neighbouring view
        // applies.
        if (arguments?.getBoolean("align_right") == true) {
            // Content on the left, align image to the right of content
            contentLayoutParams.apply {
                endToStart = R.id.teaser_widget_image
                endToEnd = ConstraintLayout.LayoutParams.UNSET
            }
            imageLayoutParams.apply {
                startToEnd = R.id.teaser_widget_content
                startToStart = ConstraintLayout.LayoutParams.UNSET
            }
        } else {
            // Image on the left, align content to the right of image
            imageLayoutParams.apply {
                endToStart = R.id.teaser_widget_content
                endToEnd = ConstraintLayout.LayoutParams.UNSET
            }
            contentLayoutParams.apply {
                startToEnd = R.id.teaser_widget_image
                startToStart = ConstraintLayout.LayoutParams.UNSET
            }
        }

        // Assigning the params again requests a new layout pass, which applies the changed
        // constraints.
        image.layoutParams = imageLayoutParams
        layoutContent.layoutParams = contentLayoutParams

        return viewFinder.rootView
    }

    // region Factory

    companion object Factory {

        @JvmStatic
        fun newInstance(pageWidgetTeaserItem: PageWidgetTeaserItem): TeaserWidgetFragment {
            // BundleUtils.put stores the image under the image key, and the bundle it returns is
            // the one that receives the two booleans and becomes the arguments.
            val args = BundleUtils.put(Bundle().apply {
                putString("header_title", pageWidgetTeaserItem.title)
                putString("text", pageWidgetTeaserItem.htmlText)
                putString("button_text", pageWidgetTeaserItem.buttonText)
                putString("button_url", pageWidgetTeaserItem.buttonUrl)
                putString("color", pageWidgetTeaserItem.backgroundColor)
            }, "image", pageWidgetTeaserItem.image).apply {
                putBoolean("text_color_light", pageWidgetTeaserItem.isTextColorLight)
                // Only the RIGHT appearance sets align_right; any other appearance leads to the
                // image-left branch on tablets.
                putBoolean("align_right", pageWidgetTeaserItem.appearance == PageWidgetTeaserItem.Appearance.RIGHT)
            }

            return TeaserWidgetFragment().apply {
                arguments = args
            }
        }
    }

    // endregion

    // region Clicks

    private fun onButtonClick(buttonUrl: String?, @Suppress("UNUSED_PARAMETER") view: View) {
        // An Intent for the URL takes priority; only when none is returned is a module created
        // from the URL, and nothing opens when navigator is null.
        val buttonIntent = IntentFactory.intentForUrl(context, buttonUrl)
        if (buttonIntent != null) {
            startActivity(buttonIntent)
        } else {
            navigator?.open(ModuleFactory.create(buttonUrl), null)
        }
    }

    // endregion
}
