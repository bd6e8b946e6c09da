/*
 * Shows a purchase panel on a details screen for a tour or a premium-labelled literature item the
 * user has no access to, and keeps itself hidden in every other case. The host must call provide
 * with a fragment and billing view model before bind, because both bind and updateViews throw
 * without them. bind stores the item, and updateViews builds the panel from the item type and the
 * digital/print toggle. updatePurchaseButton either wires a shop link for a printed book or
 * observes SKU availability on the fragment's view lifecycle. onProductLoaded sets the button from
 * that result, and onPurchaseClicked sends the user to login, a subscription screen or an in-app
 * purchase.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import com.zendelix.alpenverein.R
import com.zendelix.format.DateFormatHelper
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Literature
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.support.MembershipGuard
import com.zendelix.showcase.billing.BillingView
import com.zendelix.showcase.billing.BillingViewModel
import com.zendelix.showcase.billing.ConnectivityChecker
import com.zendelix.showcase.billing.ProductId as ProductIdentifier
import com.zendelix.showcase.content.verbose.VerboseAction
import com.zendelix.showcase.content.verbose.VerboseActionListener
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.text.TextBuilder

class PremiumView constructor(context: Context, attrs: AttributeSet) :
    ConstraintLayout(context, attrs),
    DetailsModule,
    BillingView {

    /**
     * Set only through provide, setListener and bind; each is null until its setter has run.
     */
    private var viewModel: BillingViewModel? = null
    private var fragment: BaseFragment? = null
    private var detailed: OoiDetailed? = null
    private var listener: VerboseActionListener? = null

    private var switchLayout: ConstraintLayout? = null
    private var purchaseButton: Button? = null
    private var tourText: TextView? = null
    private var switch1Layout: LinearLayout? = null
    private var switch2Layout: LinearLayout? = null
    private var checkmark1: ImageView? = null
    private var checkmark2: ImageView? = null
    private var bulletPoint0: TextView? = null
    private var bulletPoint1: TextView? = null
    private var bulletPoint2: TextView? = null
    private var bulletPoint3: TextView? = null
    private var bulletPoint4: TextView? = null
    private var unlockedText: TextView? = null
    private var printText: TextView? = null
    /**
     * Starts on the digital option and is changed only by the two switch layouts; it affects only
     * the literature branch and the printed-book check in updatePurchaseButton.
     */
    private var digitalSelected = true

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        inflate(context, R.layout.ooi_details_module_premium, this)
        // Hidden from the start; updateViews and onProductLoaded are the only places that make it
        // visible.
        isVisible = false

        switchLayout = findViewById(R.id.premium_switch_layout)
        purchaseButton = findViewById(R.id.description_button_purchase)
        tourText = findViewById(R.id.premium_tour_text)
        bulletPoint0 = findViewById(R.id.premium_bulletpoint_0)
        bulletPoint1 = findViewById(R.id.premium_bulletpoint_1)
        bulletPoint2 = findViewById(R.id.premium_bulletpoint_2)
        bulletPoint3 = findViewById(R.id.premium_bulletpoint_3)
        bulletPoint4 = findViewById(R.id.premium_bulletpoint_4)
        unlockedText = findViewById(R.id.premium_unlocked)
        printText = findViewById(R.id.premium_print_text)
        checkmark1 = findViewById(R.id.checkmark1)
        checkmark2 = findViewById(R.id.checkmark2)

        // One oval instance is shared as the background of both checkmarks and takes its intrinsic
        // size from checkmark1's maximum height and width.
        val drawable = ShapeDrawable(OvalShape())
        checkmark1?.maxHeight?.let { drawable.intrinsicHeight = it }
        checkmark1?.maxWidth?.let { drawable.intrinsicWidth = it }
        drawable.paint.color = ContextCompat.getColor(context, com.zendelix.navigation.R.color.customer_colors__group_b)
        checkmark1?.background = drawable
        checkmark2?.background = drawable
        // Tints the check icon with the group's text colour so it stands out against the oval
        // filled with the group colour.
        checkmark1?.setColorFilter(ContextCompat.getColor(context, com.zendelix.navigation.R.color.customer_colors__group_b_text))
        checkmark2?.setColorFilter(ContextCompat.getColor(context, com.zendelix.navigation.R.color.customer_colors__group_b_text))

        switch1Layout = findViewById(R.id.premium_switch_1)
        // Each switch click only flips digitalSelected and re-runs updateViews, so the bullets,
        // checkmarks and button are rebuilt for the new option.
        switch1Layout?.setOnClickListener { onDigitalSwitchClicked(it) }
        switch2Layout = findViewById(R.id.premium_switch_2)
        switch2Layout?.setOnClickListener { onPrintSwitchClicked(it) }
    }

    private fun onDigitalSwitchClicked(it: View) {
        selectDigital()
    }

    private fun onPrintSwitchClicked(it: View) {
        selectPrint()
    }

    private fun selectPrint() {
        digitalSelected = false
        updateViews()
    }

    private fun selectDigital() {
        digitalSelected = true
        updateViews()
    }

    /**
     * Must run right after the view is created and before bind, or bind throws an
     * IllegalStateException.
     */
    override fun provide(fragment: BaseFragment, viewModel: BillingViewModel) {
        this.fragment = fragment
        this.viewModel = viewModel
    }

    override fun setListener(newListener: VerboseActionListener) {
        this.listener = newListener
    }

    override fun bind(oax: OAX, glideRequests: GlideRequests, formatter: DateFormatHelper, detailed: OoiDetailed) {
        if (viewModel == null || fragment == null) error("BillingView#provide() not called. Should be called directly after the view is created")

        this.detailed = detailed
        updateViews()
    }

    private fun updateViews() {
        if (viewModel == null || fragment == null) error("BillingView#provide() not called. Should be called directly after the view is created")

        // Hides the panel first so that each early return below leaves it hidden, for example when
        // a switch is clicked before bind has run.
        isVisible = false

        val detailed = detailed ?: return

        // A boolean resource turns the whole panel off; when it is false the view stays hidden for
        // every item.
        val allowPurchases = resources
            .getBoolean(com.zendelix.navigation.R.bool.in_app_purchases__enabled)
        if (!allowPurchases) {
            return
        }

        // Compares with false, so a tour whose meta or premium is null counts as not locked and
        // the panel stays hidden. Tours get no digital/print switch and no first or last bullet.
        if (detailed is Tour && detailed.meta?.premium?.isUserAccess == false) {
            isVisible = true
            switchLayout?.isVisible = false
            bulletPoint0?.isVisible = false
            bulletPoint4?.isVisible = false
            updatePurchaseButton(detailed)
        } else if (detailed is Literature && detailed.hasLabel(Label.PREMIUM) && detailed.meta?.premium?.isUserAccess == false) {
            isVisible = true
            tourText?.isVisible = false
            if (digitalSelected) {
                // The first bullet states how many items the book contains, taken from the size of
                // detailed.oois.
                bulletPoint0?.text = TextBuilder.create(context, com.zendelix.navigation.R.string.purchase_online_tourAmount)
                    .withFirst(detailed.oois.size.toString()).build()
                bulletPoint0?.isVisible = true
                bulletPoint1?.isVisible = true
                bulletPoint2?.isVisible = true
                bulletPoint3?.isVisible = true

                val premiumPrice = detailed.meta?.premium?.price
                val retailPrice = detailed.priceInfo?.price
                if (premiumPrice != null && retailPrice != null) {
                    // Percentage saved by the premium price compared to the retail price
                    val discount = ((1.0 - premiumPrice.toDouble() / retailPrice) * 100).toInt()
                    bulletPoint4?.text = TextBuilder.create(context, com.zendelix.navigation.R.string.purchase_online_saving)
                        .withFirst(discount.toString()).build()
                    bulletPoint4?.isVisible = true
                } else {
                    bulletPoint4?.isVisible = false
                }

                // INVISIBLE rather than GONE keeps the space of the unselected checkmark, so the
                // switch layout does not shift when toggling.
                checkmark1?.visibility = View.VISIBLE
                checkmark2?.visibility = View.INVISIBLE
                printText?.isVisible = false
            } else {
                bulletPoint0?.isVisible = false
                bulletPoint1?.isVisible = false
                bulletPoint2?.isVisible = false
                bulletPoint3?.isVisible = false
                bulletPoint4?.isVisible = false

                checkmark1?.visibility = View.INVISIBLE
                checkmark2?.visibility = View.VISIBLE
                val isbn = detailed.isbn
                // The ISBN line is only shown when the item has an ISBN.
                if (isbn != null) {
                    printText?.text = TextBuilder.create(context, com.zendelix.navigation.R.string.isbn_label)
                        .withFirst(isbn).build()
                    printText?.isVisible = true
                }
            }
            updatePurchaseButton(detailed)
        }
    }

    private fun updatePurchaseButton(ooiDetailed: OoiDetailed) {
        // Starts disabled with the error-price text; only the shop branch or a later
        // onProductLoaded call changes it.
        purchaseButton?.text = context.getString(com.zendelix.navigation.R.string.error_price)
        purchaseButton?.isEnabled = false

        // Counts as a book only when both the type enum and the runtime class say literature.
        val isBook = ooiDetailed.type === OoiType.LITERATURE &&
                ooiDetailed is Literature

        if (isBook && !digitalSelected) {
            // Printed book: offered through the shop instead of in-app billing
            val price = (ooiDetailed as Literature).priceInfo?.priceText
            // The shop button is enabled only when a price text exists and the open-shop action
            // reports itself available for this item.
            purchaseButton?.isEnabled = price != null && VerboseAction.OPEN_SHOP_URL.isAvailable(context, ooiDetailed)
            purchaseButton?.text = if (price != null)
                TextBuilder.create(context, com.zendelix.navigation.R.string.printed_book_price).withFirst(price).build()
            else
                context.getString(com.zendelix.navigation.R.string.error_price)

            purchaseButton?.setOnClickListener { onOpenShopClicked(it) }
        } else {
            // Without a product identifier for the item's premium info, the method returns and the
            // button keeps its disabled error-price state.
            val productIdentifier = ProductIdentifier.fromPriceInfo(ooiDetailed.meta?.premium) ?: return
            val skuId = productIdentifier.skuFor(context)
            val skuType = productIdentifier.type(context)

            // Needs the fragment's view to exist; calling this before the view is created or after
            // it is destroyed throws.
            val fragmentLifecycleOwner = fragment?.viewLifecycleOwner
                ?: error("apply(OoiDetailed) called although Fragment viewLifecycle is null")

            // Observing on the view lifecycle stops updates when the fragment's view is destroyed;
            // each result is passed to onProductLoaded with the values worked out here.
            viewModel?.getSkuAvailability(skuId, skuType)?.observe(
                fragmentLifecycleOwner,
                Observer { offer -> onProductLoaded(ooiDetailed, productIdentifier, isBook, offer) }
            )

            // The click handler keeps the SKU id and type worked out above, so the purchase uses
            // the same product whose availability was observed.
            purchaseButton?.setOnClickListener {
                onPurchaseClicked(
                    productIdentifier, skuId, skuType, ooiDetailed, it
                )
            }
        }
    }

    private fun onOpenShopClicked(it: View) {
        listener?.onAction(VerboseAction.OPEN_SHOP_URL)
    }

    private fun onProductLoaded(
        ooiDetailed: OoiDetailed,
        productIdentifier: ProductIdentifier,
        isBook: Boolean,
        offer: BillingViewModel.ProductOffer?
    ) {
        // Without a network connection the whole panel is hidden, whatever the offer says.
        if (!ConnectivityChecker.isConnected(context)) {
            isVisible = false
            return
        }

        isVisible = true

        // A missing offer is handled like a temporary outage, so the button shows the error-price
        // text and stays disabled.
        val billingAvailability = offer?.availability() ?: BillingViewModel.Availability.CURRENTLY_NOT_AVAILABLE
        // Uses the store's price text when there is an offer, otherwise the price text from the
        // item's premium meta.
        val priceText = offer?.priceText() ?: ooiDetailed.meta?.premium?.priceText
        // Subscription products get a fixed label without a price. Otherwise a missing price shows
        // an unknown text, a book shows the unlock-all-tours price and a tour shows the
        // single-tour price.
        val buttonText = when {
            productIdentifier == ProductIdentifier.SUBSCRIPTION_PRO -> context.getString(
                if (isBook) com.zendelix.navigation.R.string.buyLiterature_pro else com.zendelix.navigation.R.string.buyTour_pro
            )

            productIdentifier == ProductIdentifier.SUBSCRIPTION_PRO_PLUS -> context.getString(
                if (isBook) com.zendelix.navigation.R.string.buyLiterature_proPlus else com.zendelix.navigation.R.string.buyTour_proPlus
            )

            priceText == null -> TextBuilder.create(context, com.zendelix.skyline.R.string.unknown).build()
            isBook -> TextBuilder.create(context, com.zendelix.navigation.R.string.unlock_all_tours_price).withFirst(priceText).build()
            else -> TextBuilder.create(context, com.zendelix.navigation.R.string.unlock_tour_price).withFirst(priceText).build()
        }

        when (billingAvailability) {
            BillingViewModel.Availability.AVAILABLE -> {
                purchaseButton?.isEnabled = true
                purchaseButton?.text = buttonText
            }

            BillingViewModel.Availability.NOT_SUPPORTED -> {
                purchaseButton?.text = context.getString(com.zendelix.navigation.R.string.not_available)
                purchaseButton?.isEnabled = false
            }

            BillingViewModel.Availability.CURRENTLY_NOT_AVAILABLE -> {
                purchaseButton?.text = context.getString(com.zendelix.navigation.R.string.error_price)
                purchaseButton?.isEnabled = false
            }

            // Kept enabled so the user can tap it; onPurchaseClicked then goes through
            // MembershipGuard, which can send them to login.
            BillingViewModel.Availability.USER_NOT_LOGGED_IN -> {
                purchaseButton?.isEnabled = true
                purchaseButton?.text = buttonText
            }
        }
    }

    private fun onPurchaseClicked(
        productIdentifier: ProductIdentifier,
        skuId: String,
        skuType: BillingViewModel.SkuType,
        ooiDetailed: OoiDetailed,
        it: View
    ) {
        // Does nothing if the fragment is gone or has no activity, since both navigation and
        // purchase need them.
        val fragment = fragment ?: return
        val activity = fragment.activity ?: return
        // The callback's flag chooses the path: on success the product is opened or bought,
        // otherwise the login screen opens.
        MembershipGuard.whenUserPresent(fragment) { success ->
            if (success) {
                when (productIdentifier) {
                    // Both subscription tiers open the product screen, with the second tier
                    // passing true; any other product starts a purchase for this item's id.
                    ProductIdentifier.SUBSCRIPTION_PRO -> NavigationHelper.showProduct(fragment)
                    ProductIdentifier.SUBSCRIPTION_PRO_PLUS -> NavigationHelper.showProduct(fragment, true)
                    else -> viewModel?.purchase(activity, skuId, skuType, ooiDetailed.id)
                }
            } else {
                NavigationHelper.navigateToLogin(fragment, true, null)
            }
        }
    }
}
