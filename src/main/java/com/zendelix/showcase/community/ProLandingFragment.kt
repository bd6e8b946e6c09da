/*
 * Shows a sales screen for one of two paid tiers, chosen by the int argument "pro_landing_page": 0
 * selects the Pro layout and product, 1 the Pro Plus ones. onCreateView reads that argument and
 * inflates the layout into rootView. On each user emission, onActivityCreated fills the claim and
 * advantage rows, wires the links and observes the tier's offer to set the price and the purchase
 * button. A button click goes through showPurchaseOptions, which asks a signed-out user to log in,
 * starts a fresh purchase, or passes a current member to upgradeSubscription; billingViewModel
 * carries every purchase and callback is notified once the purchase call returns.
 */
package com.zendelix.showcase.community

import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import com.zendelix.alpenverein.R
import com.zendelix.text.TextBuilder
import com.zendelix.framework.util.DimensionUtils
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ProjectModuleX
import com.zendelix.sdk.objects.ooi.Subscription
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.billing.BillingViewModel
import com.zendelix.showcase.billing.ProLevel
import com.zendelix.showcase.billing.ProductId
import com.zendelix.showcase.support.viewmodel.UserViewModel
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ResourceLookup
import com.zendelix.showcase.framework.TextViewHelper
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.icons.isProPlus
import com.zendelix.showcase.framework.icons.observe
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.modules.ModuleFactory
import com.zendelix.showcase.modules.ProModules

import kotlin.jvm.JvmStatic

class ProLandingFragment : BaseFragment(), AlertDialogFragment.ChoiceDialogListener {

    /**
     * Taken from the activity in onCreate, so it must not be read before then; all price queries
     * and purchase calls go through it.
     */
    private lateinit var billingViewModel: BillingViewModel
    /**
     * Set in onCreateView from the argument. It is null when the fragment has no arguments and 0
     * when the key is absent, since Bundle.getInt defaults to 0. Only 0 and 1 lead to any content
     * being filled.
     */
    private var landingVariant: Int? = 0
    /**
     * Latest user from UserViewModel; showPurchaseOptions and upgradeSubscription read this field
     * rather than the user captured by a click listener.
     */
    private var user: User? = null
    /**
     * Inflated layout. Every findViewById in this class goes through it null-safely, so lookups do
     * nothing before onCreateView.
     */
    private var rootView: View? = null

    /**
     * Optional receiver notified by purchaseProduct and upgradeSubscription; when it is null they
     * skip the notification.
     */
    @BaseFragment.FragmentArgument
    private var callback: PurchaseCallback? = null

    interface PurchaseCallback {
        fun onPurchaseCompleted()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so the same instance is shared with the host and outlives this
        // fragment's view.
        billingViewModel = ViewModelProvider(requireActivity()).get(com.zendelix.showcase.BillingViewModel::class.java)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after onCreateView, so rootView and landingVariant are already set. Each user
        // emission repeats the whole setup for the current variant and starts a new offer
        // observation tied to the view lifecycle.
        observe(UserViewModel.userOf(this), safeViewLifecycleOwner) { user ->
            this.user = user
            if (landingVariant == 0) {
                tintProImage()
                setupLinks()
                TextViewHelper.setText(rootView?.findViewById(R.id.landing_pro_claim), resources.getString(R.string.landingpage_pro_box2_footer))
                populateAdvantages(rootView?.findViewById(R.id.landing_pro_advantages), false)
                val priceText = rootView?.findViewById<TextView>(R.id.price_text)
                val priceId = ProductId.SUBSCRIPTION_PRO
                val actionButton = rootView?.findViewById<StandardButton>(R.id.button_pro)
                // Each offer emission refreshes the price, the benefits link and the purchase
                // button, using the user from this emission.
                billingViewModel.getSkuAvailability(priceId.skuFor(requireContext()), priceId.type(requireContext())).observe(safeViewLifecycleOwner) { offer ->
                    updateProButton(user, priceText, actionButton, offer)
                }
            } else if (landingVariant == 1) {
                tintProImage()
                setupLinks()
                TextViewHelper.setText(rootView?.findViewById(R.id.landing_pro_plus_claim), resources.getString(R.string.landingpage_pro_box3_footer))
                populateAdvantages(rootView?.findViewById(R.id.landing_pro_plus_advantages), true)
                val priceText = rootView?.findViewById<TextView>(R.id.price_text)
                val priceId = ProductId.SUBSCRIPTION_PRO_PLUS
                val actionButton = rootView?.findViewById<StandardButton>(R.id.button_pro_plus)
                billingViewModel.getSkuAvailability(priceId.skuFor(requireContext()), priceId.type(requireContext())).observe(safeViewLifecycleOwner) { offer ->
                    updateProPlusButton(user, priceText, actionButton, offer)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val args = arguments
        // A missing key gives 0 (Pro); missing arguments give null, which falls to the Pro Plus
        // layout below.
        landingVariant = args?.getInt("pro_landing_page")
        rootView = when (landingVariant) {
            0 -> {
                inflater.inflate(R.layout.fragment_pro_landing_bottom_sheet_dialog_pro, container, false)
            }
            1 -> {
                inflater.inflate(R.layout.fragment_pro_landing_bottom_sheet_dialog_pro_plus, container, false)
            }
            else -> {
                // Any value other than 0, null included, shows the Pro Plus layout, but
                // onActivityCreated fills content only for 0 and 1.
                inflater.inflate(R.layout.fragment_pro_landing_bottom_sheet_dialog_pro_plus, container, false)
            }
        }
        rootView?.findViewById<ImageView>(R.id.image_background)?.let {
            // The background uses the same test: only variant 0 gets the Pro image, and every
            // other value gets the Pro Plus one.
            OAGlide.with(this).load(if (landingVariant == 0) R.drawable.pro else R.drawable.pro_plus).into(it)
        }

        return rootView
    }

    /**
     * Builds one row per non-blank advantage string and appends the rows to container; it only
     * adds views and never clears existing ones.
     */
    private fun populateAdvantages(
        container: LinearLayout?,
        proPlus: Boolean
    ) {
        val advantages = ArrayList<String>()
        if (proPlus) {
            advantages.add(resources.getString(R.string.community_pro_plus_message_one))
            advantages.add(resources.getString(R.string.community_pro_plus_message_two))
        } else {
            advantages.add(resources.getString(R.string.community_pro_message_one))
            advantages.add(resources.getString(R.string.community_pro_message_two))
            // These two wordings are looked up by resource name and may be absent. The helpers
            // drop a null result, and blank ones are filtered below. Pro Plus shows only its two
            // fixed lines.
            ResourceLookup.withWording(requireContext(), "community_pro_message_three") {addMessageIfPresent(advantages, it)}
            ResourceLookup.withWording(requireContext(), "community_pro_message_four") {addOtherMessageIfPresent(advantages, it)}
        }
        var checkIcon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_checkmark_24dp)
        // Tints the check mark white. API 29 and up use BlendModeColorFilter; older versions use
        // the deprecated PorterDuff overload with the same SRC_ATOP mode. The one drawable
        // instance is reused for every row.
        checkIcon = if (checkIcon == null) {
            null
        } else {
            if (Build.VERSION.SDK_INT >= 29) {
                checkIcon.apply { colorFilter = BlendModeColorFilter(Color.WHITE, BlendMode.SRC_ATOP) }
            } else {
                @Suppress("DEPRECATION") checkIcon.apply { setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP) }
            }
        }
        advantages.filter {
            it.isNotBlank()
        }.forEach {
            // Each row is wrap-content sized, has the activity horizontal margin on both sides and
            // 23dp above, and shows the check mark 5dp before its white text.
            val viewParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            viewParams.marginStart = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
            viewParams.topMargin = DimensionUtils.dpToPx(requireContext(), 23f)
            viewParams.marginEnd = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
            val advantageText = TextView(context)
            advantageText.text = it
            advantageText.compoundDrawablePadding = DimensionUtils.dpToPx(requireContext(), 5f)
            advantageText.layoutParams = viewParams
            advantageText.setTextColor(
                ContextCompat.getColor(
                requireContext(),
                R.color.oa_white
            ))
            // The check mark takes the relative start position, so it moves to the right side in
            // right-to-left layouts.
            advantageText.setCompoundDrawablesRelativeWithIntrinsicBounds(checkIcon, null, null, null)
            // A null container leaves the rows unattached.
            container?.addView(advantageText)
        }
    }

    private fun updateProButton(
        user: User?,
        priceText: TextView?,
        actionButton: StandardButton?,
        offer: BillingViewModel.ProductOffer?
    ) {
        // The benefits button is rewired on every offer so it follows the current availability.
        setupBenefitsButton(user, offer?.availability())
        // A null offer clears the price text.
        priceText?.text = offer?.price()
        // Existing Pro members get a disabled button, whatever the offer says.
        if (user?.membership?.isProUser == true) {
            actionButton?.text = getString(R.string.landingpage_pro_button_yourMembership)
            actionButton?.isEnabled = false
        } else {
            // No offer is treated as CURRENTLY_NOT_AVAILABLE. Signed-out users still get an
            // enabled button, so their click can reach the login prompt. Any other availability
            // leaves the button as it was.
            when (offer?.availability() ?: BillingViewModel.Availability.CURRENTLY_NOT_AVAILABLE) {
                BillingViewModel.Availability.AVAILABLE, BillingViewModel.Availability.USER_NOT_LOGGED_IN -> {
                    actionButton?.text = getString(R.string.purchase_proMember_none)
                    actionButton?.isEnabled = true

                    actionButton?.setOnClickListener {
                        onProClick(user, it)
                    }
                }
                BillingViewModel.Availability.CURRENTLY_NOT_AVAILABLE, BillingViewModel.Availability.NOT_SUPPORTED -> {
                    actionButton?.text = getString(R.string.error_price)
                    // The listener is removed as well as the button being disabled, so a handler
                    // set by an earlier offer cannot fire.
                    actionButton?.setOnClickListener(null)
                    actionButton?.isEnabled = false
                }
                else -> {}
            }
        }
    }

    private fun onProClick(user: User?, view: View) {
        showPurchaseOptions(user, false)
    }

    private fun updateProPlusButton(
        user: User?,
        priceText: TextView?,
        actionButton: StandardButton?,
        offer: BillingViewModel.ProductOffer?
    ) {
        setupBenefitsButton(user, offer?.availability())
        priceText?.text = offer?.price()
        // Mirrors updateProButton, but a member counts as current only when isProPlus holds for
        // the membership. A null user or membership falls through to the offer check.
        if (user?.membership?.let { isProPlus(it) } == true) {
            actionButton?.text = getString(R.string.landingpage_pro_button_yourMembership)
            actionButton?.isEnabled = false
        } else {
            when (offer?.availability() ?: BillingViewModel.Availability.CURRENTLY_NOT_AVAILABLE) {
                BillingViewModel.Availability.AVAILABLE, BillingViewModel.Availability.USER_NOT_LOGGED_IN -> {
                    actionButton?.text = getString(R.string.purchase_proMemberPlus_none)
                    actionButton?.isEnabled = true

                    actionButton?.setOnClickListener {
                        onProPlusClick(user, it)
                    }
                }
                BillingViewModel.Availability.CURRENTLY_NOT_AVAILABLE, BillingViewModel.Availability.NOT_SUPPORTED -> {
                    actionButton?.text = getString(R.string.error_price)
                    actionButton?.setOnClickListener(null)
                    actionButton?.isEnabled = false
                }
                else -> {}
            }
        }
    }

    private fun onProPlusClick(user: User?, view: View) {
        showPurchaseOptions(user, true)
    }

    companion object {

        /**
         * Drops a null wording so that only found texts reach the list; blank strings are removed
         * later by populateAdvantages.
         */
        private fun addMessageIfPresent(advantages: ArrayList<String>, message: String?) {
            if (message != null) {
                advantages.add(message)
            }
        }

        private fun addOtherMessageIfPresent(advantages: ArrayList<String>, message: String?) {
            if (message != null) {
                advantages.add(message)
            }
        }

        @JvmStatic
        fun newInstance(args: Bundle) = ProLandingFragment().apply {
            arguments = args
        }
    }

    /**
     * Opens the portal's Pro page. When no offer can be bought (null, CURRENTLY_NOT_AVAILABLE or
     * NOT_SUPPORTED), the plain URL opens as a generic module. Otherwise the URL gains a userLevel
     * query parameter and opens as a Pro page module.
     */
    private fun openBenefitsPage(
        availability: BillingViewModel.Availability?,
        user: User?,
        view: View
    ) {
        val proPageUrl = OAX(requireContext()).projectX().portalPageUrl(ProjectModuleX.PortalPage.PRO)
        if (availability == null || availability == BillingViewModel.Availability.CURRENTLY_NOT_AVAILABLE || availability == BillingViewModel.Availability.NOT_SUPPORTED) {
            backHandler.open(ModuleFactory.fromUrl(proPageUrl), null)
        } else {
            // Pass the user's membership level to the page
            val proLevel = user?.membership?.level ?: 0
            // Example: membership level 2 gives a URL ending in userLevel=2, joined with ? or & by
            // Uri.Builder; a null user or membership sends 0.
            val openTarget = Uri.parse(proPageUrl).buildUpon()
                .appendQueryParameter("userLevel", proLevel.toString())
                .build()

            backHandler.open(ProModules.pageModule(openTarget.toString()), null)
        }
    }

    /**
     * Both link pages open the matching portal URL through the generic module, with no extra
     * parameters.
     */
    private fun openPrivacyPage(view: View) {
        val proPageUrl = OAX(requireContext()).projectX().portalPageUrl(ProjectModuleX.PortalPage.PRIVACY)
        backHandler.open(ModuleFactory.fromUrl(proPageUrl), null)
    }

    private fun openTermsPage(view: View) {
        val proPageUrl = OAX(requireContext()).projectX().portalPageUrl(ProjectModuleX.PortalPage.TERMS_AND_CONDITIONS)
        backHandler.open(ModuleFactory.fromUrl(proPageUrl), null)
    }

    /**
     * Chooses between the login prompt, a fresh purchase and an upgrade. The null check uses the
     * user captured when the button was wired, while the upgrade decision reads the current user
     * field.
     */
    private fun showPurchaseOptions(
        user: User?,
        isProPlus: Boolean
    ) {
        if (user == null) {
            showLoginPrompt(isProPlus)
            return
        }
        if (isProPlus) {
            // A Pro member asking for Pro Plus goes to upgradeSubscription with Pro Plus as the
            // first argument and Pro as the second.
            if (this.user?.membership?.isProUser == true) { // ProPlus purchase, but already has ProMember
                upgradeSubscription(ProductId.SUBSCRIPTION_PRO_PLUS, ProductId.SUBSCRIPTION_PRO)
            } else {
                purchaseProduct(ProductId.SUBSCRIPTION_PRO_PLUS)
            }
        } else {
            // The Pro button follows the same rule with the arguments in the other order; a
            // non-member buys the tier directly.
            if (this.user?.membership?.isProUser == true) { // Pro purchase, but already has ProMember
                upgradeSubscription(ProductId.SUBSCRIPTION_PRO, ProductId.SUBSCRIPTION_PRO_PLUS)
            } else {
                purchaseProduct(ProductId.SUBSCRIPTION_PRO)
            }
        }
    }

    fun purchaseProduct(product: ProductId) {
        // Stops silently when the product maps to no tier or the fragment is detached. The tier's
        // content id goes with the purchase request.
        val tier = product.proLevel() ?: return
        val activity = activity ?: return
        billingViewModel.purchase(activity, product.skuFor(activity), product.type(activity), tier.contentId())
        // Called right after purchase returns; no purchase result is checked here.
        callback?.onPurchaseCompleted()
    }

    private fun upgradeSubscription(
        currentProduct: ProductId,
        upgradeProduct : ProductId
    ) {
        // Takes the first Pro or Pro Plus subscription that is ACTIVE or CANCELLED; when there is
        // none, the method returns without feedback.
        val subscription: Subscription = user?.membership?.subscriptions
                ?.firstOrNull {
                    (it.payedContentId == ProLevel.PRO_PLUS.contentId() || it.payedContentId == ProLevel.PRO.contentId())
                        && (it.status == Subscription.Status.ACTIVE || it.status == Subscription.Status.CANCELLED)
                }
                ?: return

        // Only try to change sub if the last one was made in this app. Otherwise, show a dialog naming where it was bought
        if (subscription.platform === Subscription.Platform.GOOGLE_PLAY_BILLING && subscription.buyPlace == resources.getString(R.string.app__project_id)) {
            // The first argument supplies the tier, the product type and the first SKU; the second
            // argument supplies only the second SKU passed to purchaseUpgrade.
            val productId = currentProduct
            val tier = productId.proLevel() ?: return
            val activity = activity ?: return
            billingViewModel.purchaseUpgrade(activity, productId.skuFor(activity), upgradeProduct.skuFor(activity), productId.type(activity), tier.contentId())
            callback ?: return
            callback?.onPurchaseCompleted()
        } else if (subscription.platform === Subscription.Platform.GOOGLE_PLAY_BILLING) {
            // Bought through Google Play but under another project id: the dialog names the place
            // of purchase instead of starting an upgrade.
            showDialog(
                AlertDialogFragment.builder()
                    .message(
                        TextBuilder.create(requireContext(), R.string.alert_upgrade_sub_text_android)
                            .append(subscription.buyPlaceDisplayName)
                            .build()
                    )
                    .positiveButton(getString(R.string.ok))
                    .build(),
                AlertDialogFragment::class.java.name
            )
        } else if (subscription.platform === Subscription.Platform.APPLE_STORE) {
            // Bought through the Apple store: the same dialog is shown with the iOS text.
            showDialog(
                AlertDialogFragment.builder()
                    .message(
                        TextBuilder.create(requireContext(), R.string.alert_upgrade_sub_text_ios)
                            .append(subscription.buyPlaceDisplayName)
                            .build()
                    )
                    .positiveButton(getString(R.string.ok))
                    .build(),
                AlertDialogFragment::class.java.name
            )
        } else {
            // Any other platform gets the web text. These dialogs carry the class name as their
            // tag, so onDialogResult ignores their button.
            showDialog(
                AlertDialogFragment.builder()
                    .message(
                        TextBuilder.create(requireContext(), R.string.alert_upgrade_sub_text_web)
                            .append(subscription.buyPlaceDisplayName)
                            .build()
                    )
                    .positiveButton(getString(R.string.ok))
                    .build(),
                AlertDialogFragment::class.java.name
            )
        }
    }

    private fun tintProImage() {
        val imageView : ImageView? = rootView?.findViewById(R.id.pro_image)
        // The white SRC_ATOP filter keeps the image's shape but paints it solid white.
        imageView?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
    }

    private fun setupLinks() {
        rootView?.findViewById<TextView>(R.id.first_link)?.setOnClickListener { openPrivacyPage(it) }
        rootView?.findViewById<TextView>(R.id.second_link)?.setOnClickListener { openTermsPage(it) }
    }

    private fun setupBenefitsButton(user: User?, availability: BillingViewModel.Availability?) {
        // Replaces any earlier listener, so the last offer's availability and user decide which
        // page opens.
        rootView?.findViewById<StandardButton>(R.id.see_all_benefits)?.setOnClickListener {
            openBenefitsPage(availability, user, it)
        }
    }

    /**
     * Both variants use the tag "ask_to_login_dialog", which onDialogResult matches to open the
     * login screen.
     */
    private fun showLoginPrompt(goPlus: Boolean) {
        if (goPlus) {
            showDialog(
                AlertDialogFragment.builder()
                    .title(getString(R.string.purchase_proMemberPlus_none))
                    .message(getString(R.string.alert_login_pro_plus_text))
                    .positiveButton(getString(R.string.ok))
                    .negativeButton(getString(R.string.cancel))
                    .build(),
                "ask_to_login_dialog"
            )
        } else {
            showDialog(
                AlertDialogFragment.builder()
                    .title(getString(R.string.purchase_proMember_none))
                    .message(getString(R.string.alert_login_pro_text))
                    .positiveButton(getString(R.string.ok))
                    .negativeButton(getString(R.string.cancel))
                    .build(),
                "ask_to_login_dialog"
            )
        }
    }

    override fun onDialogResult(dialog: AlertDialogFragment, which: Int) {
        // Only the login prompt is handled; the upgrade notice dialogs use another tag and are
        // left alone.
        if ("ask_to_login_dialog" == dialog.tag) {
            dialog.dismiss()
            // -1 is the positive button
            if (which == -1) {
                // The negative button only closes the dialog.
                NavigationHelper.openLogin(this)
            }
        }
    }
}
