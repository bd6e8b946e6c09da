/*
 * Offers a printed-book purchase for literature that does not carry the premium label. init
 * inflates the module layout into this view, hides it, and keeps the purchase button and ISBN text
 * view. bind hides the module for any other detail type. Otherwise it shows the module, wires the
 * purchase button to OPEN_SHOP_URL when that action is available, and fills the ISBN and price
 * texts.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.alpenverein.R
import com.zendelix.format.DateFormatHelper
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.verbose.Literature
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.verbose.VerboseAction
import com.zendelix.showcase.content.verbose.VerboseActionListener
import com.zendelix.text.TextBuilder

class NonPremiumView(
        context: Context,
        attrs: AttributeSet
) : ConstraintLayout(context, attrs), DetailsModule {

    /**
     * Both views come from the inflated layout and are nullable, so every later use goes through a
     * safe call.
     */
    private var purchaseButton: Button? = null
    private var isbnView: TextView? = null

    private var literature: Literature? = null

    private var listener: VerboseActionListener? = null

    init {
        inflateLayout(context)
    }

    private fun inflateLayout(context: Context) {
        // The layout is inflated with this view as its root, so its children become direct content
        // of the ConstraintLayout.
        inflate(context, R.layout.ooi_details_module_non_premium, this)

        visibility = View.GONE

        purchaseButton = findViewById(R.id.description_button_purchase)
        isbnView = findViewById(R.id.text_ISBN)
    }

    override fun setListener(newListener: VerboseActionListener) {
        this.listener = newListener
    }

    override fun bind(oax: OAX, glideRequests: GlideRequests, formatter: DateFormatHelper, detailed: OoiDetailed) {
        // A premium title or a non-literature detail hides the module, even if an earlier bind
        // showed it.
        if (detailed !is Literature || detailed.hasLabel(Label.PREMIUM)) {
            visibility = View.GONE
            return
        }

        // The click handler is attached only when the shop action is available for this
        // literature.
        if (VerboseAction.OPEN_SHOP_URL.isAvailable(context, detailed)) {
            purchaseButton?.let {
                it.setOnClickListener {
                    listener?.onAction(VerboseAction.OPEN_SHOP_URL)
                }
            }
        }

        visibility = View.VISIBLE

        literature = detailed

        // ISBN

        if (detailed.isbn != null) {
            isbnView?.let {
                it.text = TextBuilder
                        .create(context, com.zendelix.navigation.R.string.isbn_label)
                        .withFirst(detailed.isbn)
                        .build()
            }
        }

        // Price

        purchaseButton?.let {
            // The price text fills the first placeholder of the price string; without price info
            // the plain buy string is used instead.
            it.text = TextBuilder
                    .create(context, com.zendelix.navigation.R.string.printed_book_price)
                    .withFirst(detailed.priceInfo?.priceText ?: context.getString(com.zendelix.navigation.R.string.buy))
                    .build()
        }
    }

}
