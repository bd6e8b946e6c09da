/*
 * Runs in-app and subscription purchases for the UI: it works out whether each product can be
 * offered, launches Play Billing flows through BillingManager, and checks every reported purchase
 * with the backend through OAX. A purchase starts in purchase or purchaseUpgrade, which refresh
 * user or purchase data, check availability, store the caller's purchase id and launch the flow.
 * BillingManager then calls back into onPurchasesUpdated, which splits purchases by type,
 * validates each one, and afterwards acknowledges subscriptions or consumes in-apps. The
 * pendingTokens set stops a token from being validated twice at once and drives purchaseState,
 * while purchaseStore keeps purchase ids and validated or consumed tokens across launches.
 */
package com.zendelix.showcase

import android.app.Activity
import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener
import com.zendelix.navigation.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.showcase.billing.BillingViewModel.Availability
import com.zendelix.showcase.billing.BillingViewModel.ProductOffer
import com.zendelix.showcase.billing.BillingViewModel.PurchaseState
import com.zendelix.showcase.billing.BillingViewModel.SkuType
import com.zendelix.showcase.billing.FeatureToggles
import com.zendelix.showcase.billing.ProLevel
import com.zendelix.showcase.billing.ProductId
import com.zendelix.showcase.framework.AppLog
import com.zendelix.showcase.framework.icons.isProPlus
import com.zendelix.showcase.framework.icons.sync
import com.zendelix.showcase.ooieditor.BroadcastLiveData
import com.zendelix.showcase.ooieditor.SingleLiveEvent
import com.zendelix.showcase.ooieditor.TourLiveData
import com.zendelix.showcase.ooieditor.UserProfileLiveData

/**
 * Serves the app-facing billing interface and receives BillingManager's callbacks. Every state
 * change here goes through LiveData.setValue, which LiveData only allows on the main thread, so
 * the callbacks and async blocks are expected to deliver there.
 */
class BillingViewModel(application: Application) : AndroidViewModel(application),
    com.zendelix.showcase.billing.BillingViewModel,
    BillingManager.BillingListener {

    // OAX is used to validate purchases with the backend and
    // BillingManager is our abstraction of Google Play Billing Library
    private val billingOax = OAX(application)
    /**
     * Passing this as listener routes BillingManager's setup, purchase, consume and acknowledge
     * results into the override methods below.
     */
    private val billing: BillingManager = BillingManager(application, this)

    // Persistent store for purchase ids of started purchase-flows and for
    // validated and consumed purchase tokens
    private val purchaseStore = FeatureToggles(application)

    // Observable (List)LiveData to work with in this ViewModel and to be accessed by the
    // user if availability of an inapp- or subs-product has to be determined
    private val inAppSkuDetails = MutableLiveData<List<SkuDetails>>()
    /**
     * Set only by onSubsProductsLoaded on an OK response; while it is still null,
     * computeSubscriptionAvailability reports no price and CURRENTLY_NOT_AVAILABLE.
     */
    private val subsSkuDetails = MutableLiveData<List<SkuDetails>>()

    // Observable (List)LiveData which will hold the list of subsPurchases and the list of
    // inAppPurchases, refreshed every time the billing client reports updated purchases
    private val subsPurchases = MutableLiveData<List<Purchase>>()
    /**
     * Replaced as a whole in onPurchasesUpdated and reduced in onConsumeFinished; stays null until
     * the first purchase update, which keeps in-app offers unavailable until then.
     */
    private val inAppPurchases = MutableLiveData<List<Purchase>>()

    // Set to store purchase tokens of users pending, non-acknowledged subscriptions
    // or inapp purchases, which have to be validated with our backend before acknowledging
    // or consuming them
    //
    // Since the process of validation or backend sync requires one or two requests,
    // we have to make sure not to call this for the same purchase multiple times
    // and depending on success or failure of backend ops, we will remove/add items
    // from/to this set
    private val pendingTokens = mutableSetOf<String>()

    // Observable (Single)LiveData<PurchaseState> that will inform the user about the current state
    // of our billing flow.
    private val purchaseState = MutableLiveData(PurchaseState.IDLE)

    // Observable (Single)LiveData<ProLevel> that will inform the user about a refresh of the user's
    // user-profile after a successfully validated subscription
    private val proLevelLiveData = SingleLiveEvent<ProLevel?>()

    // Dependency of this ViewModel, giving us access to the logged in user or update him
    private val userLiveData = UserProfileLiveData.get(application)

    /**
     * Exposed read-only. startPurchaseFlow sets PREPARING_PURCHASE, and updatePurchaseState later
     * chooses IDLE or FINISHING_PURCHASE from pendingTokens.
     */
    override fun getPurchaseState(): LiveData<PurchaseState> = purchaseState

    /**
     * Emits only after a subscription passes backend validation and the forced user-profile sync
     * that follows reports no error.
     */
    override fun getProLevel(): LiveData<ProLevel?> = proLevelLiveData

    /**
     * Inner class so it can reach purchaseStore. Its value stays null until observeOwned first
     * reports, and getSkuAvailability uses that null as a gate so no offer is computed before
     * ownership is known.
     */
    private inner class OwnedStateLiveData(application: Application) :
        BroadcastLiveData<Boolean>(application) {

        /**
         * Registers with purchaseStore once the LiveData gains an active observer, so owned-state
         * reports only start flowing while the offer is being observed.
         */
        override fun onActive() {
            purchaseStore.observeOwned { isOwned ->
                value = isOwned
            }
        }
    }

    /**
     * Builds a new combined LiveData on each call that recomputes the offer whenever one of its
     * inputs changes. For example, if SKU details arrive before the owned state, that update is
     * skipped; the first owned-state report then computes the offer using the details already
     * loaded.
     */
    override fun getSkuAvailability(skuId: String, skuType: SkuType): LiveData<ProductOffer> {

        val application = getApplication<Application>()

        // A new instance on every call, so each returned LiveData holds its own owned-state
        // observer.
        val purchaseLevel = OwnedStateLiveData(application)

        return when(skuType) {
            SkuType.IN_APP -> {

                val availabilityLiveData = TourLiveData<ProductOffer>(application)

                // This source recomputes without checking, because its first value is the one that
                // opens the gate for the other sources.
                availabilityLiveData.addSource(purchaseLevel) {
                    availabilityLiveData.value = computeInAppAvailability(skuId)
                }

                availabilityLiveData.addSource(inAppSkuDetails) {
                    // Skips recomputation while the owned state is still unknown.
                    if (purchaseLevel.value != null) {
                        availabilityLiveData.value = computeInAppAvailability(skuId)
                    }
                }

                // Only the in-app branch listens to purchases, since the subscription offer never
                // reads subsPurchases.
                availabilityLiveData.addSource(inAppPurchases) {
                    if (purchaseLevel.value != null) {
                        availabilityLiveData.value = computeInAppAvailability(skuId)
                    }
                }

                availabilityLiveData.addSource(userLiveData) {
                    if (purchaseLevel.value != null) {
                        availabilityLiveData.value = computeInAppAvailability(skuId)
                    }
                }

                // Called only after every source is attached, so the refresh covers all of them.
                availabilityLiveData.refresh()
                availabilityLiveData
            }
            SkuType.SUBSCRIPTION -> {
                val availabilityLiveData = TourLiveData<ProductOffer>(application)

                availabilityLiveData.addSource(purchaseLevel) {
                    availabilityLiveData.value = computeSubscriptionAvailability(skuId)
                }

                availabilityLiveData.addSource(subsSkuDetails) {
                    if (purchaseLevel.value != null) {
                        availabilityLiveData.value = computeSubscriptionAvailability(skuId)
                    }
                }

                // User changes matter here because the PRO and PRO_PLUS checks read the current
                // membership, so a profile sync can turn an offer off.
                availabilityLiveData.addSource(userLiveData) {
                    if (purchaseLevel.value != null) {
                        availabilityLiveData.value = computeSubscriptionAvailability(skuId)
                    }
                }

                availabilityLiveData.refresh()
                availabilityLiveData
            }
        }
    }

    /**
     * Checks run in a fixed order, and the first failing check decides the result: details loaded,
     * SKU known with a price, purchases loaded, in-app toggle on, user logged in, ownership.
     * Example: details contain the SKU, the purchase list is empty, in-apps are enabled and a user
     * is present, so the result is that price with AVAILABLE.
     */
    private fun computeInAppAvailability(sku: String): ProductOffer {
        val productDetails = inAppSkuDetails.value
            ?: return ProductOffer(null, Availability.CURRENTLY_NOT_AVAILABLE)

        val skuDetails = productDetails.firstOrNull { it.sku == sku }
        val price = skuDetails?.price
            ?: return ProductOffer(null, Availability.CURRENTLY_NOT_AVAILABLE)

        // The price is already known here, so the offer can show it even while purchases have not
        // been reported yet.
        val currentInAppPurchases =
            inAppPurchases.value ?: return ProductOffer(price, Availability.CURRENTLY_NOT_AVAILABLE)

        if (!purchaseStore.isInAppEnabled()) {
            return ProductOffer(price, Availability.CURRENTLY_NOT_AVAILABLE)
        }

        // Comes after the toggle check, so with in-apps disabled a logged-out user still sees
        // CURRENTLY_NOT_AVAILABLE rather than USER_NOT_LOGGED_IN.
        if(userLiveData.value == null) {
            return ProductOffer(price, Availability.USER_NOT_LOGGED_IN)
        }

        val purchased = currentInAppPurchases.firstOrNull { it.sku == sku }
        // Only when a purchase for the SKU is in the list and purchaseStore also holds a purchase
        // id for it does the offer become CURRENTLY_NOT_AVAILABLE; if either is missing, it stays
        // AVAILABLE.
        val available = (purchased == null) || (purchaseStore.purchaseIdFor(sku) == null)
        return ProductOffer(price, if (available) Availability.AVAILABLE else Availability.CURRENTLY_NOT_AVAILABLE)
    }

    /**
     * Follows the in-app order up to the price, then checks the subscription toggle, login,
     * current membership and finally device support.
     */
    private fun computeSubscriptionAvailability(sku: String): ProductOffer {
        val productDetails = subsSkuDetails.value
            ?: return ProductOffer(null, Availability.CURRENTLY_NOT_AVAILABLE)

        val skuDetails = productDetails.firstOrNull { it.sku == sku }
        val price = skuDetails?.price
            ?: return ProductOffer(null, Availability.CURRENTLY_NOT_AVAILABLE)

        // Null for a SKU that ProductId does not know; the toggle and pro-level checks below then
        // never match.
        val productId = ProductId.fromSku(getApplication(), sku)
        // The subscriptions toggle only blocks the two pro products; other subscription SKUs pass
        // on to the next checks.
        if (!purchaseStore.isSubsEnabled() && (productId == ProductId.SUBSCRIPTION_PRO || productId == ProductId.SUBSCRIPTION_PRO_PLUS)) {
            return ProductOffer(price, Availability.CURRENTLY_NOT_AVAILABLE)
        }

        if(userLiveData.value == null) {
            return ProductOffer(price, Availability.USER_NOT_LOGGED_IN)
        }

        // A PRO member cannot buy PRO again, and the next check blocks PRO_PLUS for PRO_PLUS
        // members. A PRO member can still be offered PRO_PLUS.
        if (productId?.proLevel() == ProLevel.PRO && userLiveData.value?.membership?.isProUser() == true) {
            return ProductOffer(price, Availability.CURRENTLY_NOT_AVAILABLE)
        }

        if (productId?.proLevel() == ProLevel.PRO_PLUS && userLiveData.value?.membership?.let { isProPlus(it) } == true) {
            return ProductOffer(price, Availability.CURRENTLY_NOT_AVAILABLE)
        }

        // We also disable purchases (and availability) for subscriptions, when billing is not supported
        val available = billing.isSupported() ?: false
        // A null result from isSupported counts as unsupported, which is the only path that yields
        // NOT_SUPPORTED.
        return ProductOffer(price, if (available) Availability.AVAILABLE else Availability.NOT_SUPPORTED)
    }

    /**
     * A new purchase carries no old SKU, so no purchase token is replaced.
     */
    override fun purchase(activity: Activity, skuId: String, skuType: SkuType, id: String) {
        startPurchaseFlow(activity, skuId, skuType, null, id)
    }

    /**
     * oldSkuId is only used in the subscription branch; for in-apps it is ignored.
     */
    override fun purchaseUpgrade(activity: Activity, skuId: String, oldSkuId: String, skuType: SkuType, id: String) {
        startPurchaseFlow(activity, skuId, skuType, oldSkuId, id)
    }

    /**
     * Sets PREPARING_PURCHASE, refreshes data asynchronously, and then decides whether to launch.
     * Subscriptions reload the user first; in-apps sync purchases and ask the repository whether
     * purchaseId is already owned. Whenever the checks fail, it falls back to
     * connectBillingIfNeeded instead of launching.
     */
    private fun startPurchaseFlow(activity: Activity, skuId: String, skuType: SkuType, oldSkuId: String?, purchaseId: String) {

        if (skuType == SkuType.SUBSCRIPTION) {
            purchaseState.value = PurchaseState.PREPARING_PURCHASE

            // Reload the user before launching a subscription purchase-flow, so that availability
            // is computed for the current user
            userLiveData.reload {

                // Called before any decision, so the state leaves PREPARING_PURCHASE whatever the
                // outcome.
                updatePurchaseState()

                // Computed inside the reload callback so the membership checks see the refreshed
                // user.
                val availability = computeSubscriptionAvailability(skuId)

                val skuDetails: SkuDetails? = subsSkuDetails.value?.firstOrNull { it.sku == skuId }
                // Only a PURCHASED subscription of the old SKU gives a token, so a pending old
                // subscription yields null.
                val oldPurchaseToken = oldSkuId?.let { oldSku ->
                    subsPurchases.value?.firstOrNull { purchase ->
                        purchase.sku == oldSku && purchase.purchaseState == Purchase.PurchaseState.PURCHASED
                    }?.purchaseToken
                }

                // An upgrade needs the old token. Example: upgrading from a SKU whose subscription
                // is still pending gives a null token, so the code only reconnects and does not
                // launch.
                if (
                    availability.availability == Availability.AVAILABLE && skuDetails != null
                    && (oldSkuId == null || oldPurchaseToken != null))
                {
                    AnalyticsTracker.trackBeginCheckout(skuId, purchaseId)
                    // Stored before launch so onPurchaseFlowFinished and validateInAppPurchase can
                    // find the purchase id by SKU afterwards.
                    purchaseStore.storePurchase(skuId, purchaseId)
                    billing.launchPurchaseFlow(activity, skuDetails, oldSkuId, oldPurchaseToken)
                } else {
                    connectBillingIfNeeded()
                }
            }
        } else {
            // For in-apps, we check before starting the purchase-flow, if the requested specific
            // purchase is already available to the current user
            purchaseState.value = PurchaseState.PREPARING_PURCHASE

            // The ownership check runs only after the purchases repository has synced, so it reads
            // fresh data; hasId runs in block and its result reaches async.
            RepositoryManager.instance(getApplication()).sync(type = Repository.Type.PURCHASES) {
                billingOax.util().block {
                    RepositoryManager.instance(getApplication()).purchases.hasId(purchaseId, false)
                }.async {

                    // A null result counts as not owned, so the flow can continue.
                    val userAlreadyHasPurchase = it ?: false

                    updatePurchaseState()

                    if (userAlreadyHasPurchase) {
                        AppLog.error(
                            TAG,
                            "Trying to start a purchase-flow for an already owned item. Check if app frontend is refreshed correctly and in sync with the user's purchases"
                        )

                        Toast.makeText(getApplication(), R.string.payments_boughtThisTour, Toast.LENGTH_LONG).show()

                        // Trigger an update of the user's purchases
                        RepositoryManager.instance(getApplication()).requestSync(Repository.Type.PURCHASES)
                    } else {
                        // Computed only after the backend ownership check has passed.
                        val availability = computeInAppAvailability(skuId)
                        val skuDetails: SkuDetails? = inAppSkuDetails.value?.firstOrNull { it.sku == skuId }

                        if (
                            availability.availability == Availability.AVAILABLE && skuDetails != null) {
                            AnalyticsTracker.trackBeginCheckout(skuId, purchaseId)
                            purchaseStore.storePurchase(skuId, purchaseId)
                            // In-apps never replace an older purchase, so both upgrade arguments
                            // are null.
                            billing.launchPurchaseFlow(activity, skuDetails, null, null)
                        } else {
                            connectBillingIfNeeded()
                        }
                    }
                }
            }
        }
    }

    // Establish connection to billing if it is disconnected
    override fun connectBillingIfNeeded() {
        // Only DISCONNECTED starts a connection; CONNECTING or CONNECTED leave the client alone,
        // so repeated calls do not start parallel connections.
        if (billing.connectionState() == BillingClient.ConnectionState.DISCONNECTED) {
            billing.startConnection()
        }
    }

    // Obtain respective SkuDetails for every available ProductId - in-apps and subscriptions
    // are queried with their respective list
    private fun queryProducts() {
        // Query in-app products
        billing.querySkuDetails(BillingClient.SkuType.INAPP, ProductId.inAppSkus(getApplication()).toList(),
            object : SkuDetailsResponseListener {
                // Forwards the in-app result, including a null list, to onInAppProductsLoaded.
                override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {

                    onInAppProductsLoaded(billingResult, skuDetailsList)
                }
            })

        // Query subscription products
        billing.querySkuDetails(BillingClient.SkuType.SUBS, ProductId.subsSkus(getApplication()).toList(),
            object : SkuDetailsResponseListener {
                // Forwards the subscription result to onSubsProductsLoaded.
                override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {

                    onSubsProductsLoaded(billingResult, skuDetailsList)
                }
            })
    }

    /**
     * Any non-OK code keeps the previous list. An OK code with a null list sets null, which makes
     * every in-app offer unavailable.
     */
    private fun onInAppProductsLoaded(billingResult: BillingResult, detailsList: List<SkuDetails>?) {

        val resultCode = billingResult.responseCode

        // The details are only taken over, if they could be requested from the Google Play API
        if (resultCode == BillingClient.BillingResponseCode.OK) {
            inAppSkuDetails.value = detailsList
        }
    }

    /**
     * Same rule as the in-app handler, applied to subsSkuDetails.
     */
    private fun onSubsProductsLoaded(billingResult: BillingResult, detailsList: List<SkuDetails>?) {

        val resultCode = billingResult.responseCode

        // The details are only taken over, if they could be requested from the Google Play API
        if (resultCode == BillingClient.BillingResponseCode.OK) {
            subsSkuDetails.value = detailsList
        }
    }

    /**
     * Ends the billing connection together with this ViewModel.
     */
    override fun onCleared() {
        super.onCleared()

        billing.endConnection()
    }

    // implements BillingManager.BillingListener

    override fun onBillingSetupFinished() {

        AppLog.debug(TAG, "onBillingClientSetupFinished()")
    }

    // Check if the Consume() call was successful by inspecting the responseCode provided in the billingResult
    override fun onConsumeFinished(billingResult: BillingResult, token: String) {

        // OK marks the token consumed and removes it from inAppPurchases, which makes in-app
        // offers recompute. ITEM_NOT_OWNED also marks it consumed. Any other code leaves the store
        // unchanged, so the token stays in the in-app validated set and the next purchase update
        // consumes it again directly.
        val resultCode = billingResult.responseCode

        AppLog.debug(TAG, "onConsumeFinished(), (token=$token, resultCode=$resultCode)")

        when (resultCode) {
            BillingClient.BillingResponseCode.OK -> {
                AppLog.debug(TAG, "onConsumeFinished(), (token=$token, resultCode=$resultCode), consume succeeded")

                purchaseStore.markConsumed(token)

                inAppPurchases.value?.let { current ->
                    val inAppPurchaseList = current.toMutableList()
                    // removeAll returns true only when something was removed, so observers are
                    // notified only on a real change.
                    if (inAppPurchaseList.removeAll { it.purchaseToken == token }) {
                        inAppPurchases.value = inAppPurchaseList
                    }
                }
            }
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> {
                AppLog.error(TAG, "onConsumeFinished(), (token=$token, resultCode=$resultCode), Fatal error: item not owned")
                purchaseStore.markConsumed(token)
            }
            else -> {
                AppLog.error(TAG, "onConsumeFinished(), (token=$token, resultCode=$resultCode), invalid responseCode")
            }
        }
    }

    // Check if the Acknowledge() call was successful by inspecting the responseCode provided in the billingResult
    override fun onAcknowledgeFinished(billingResult: BillingResult, token: String) {

        val resultCode = billingResult.responseCode

        when (resultCode) {
            BillingClient.BillingResponseCode.OK -> {
                // Acts only if the client has since disconnected; otherwise nothing happens after
                // a successful acknowledge.
                connectBillingIfNeeded()
            }
            else -> {
                AppLog.error(TAG, "onAcknowledgeFinished(), (token=$token, resultCode=$resultCode), invalid responseCode")
            }
        }
    }

    /**
     * Handles only analytics and logging for the flow result; validation happens later in
     * onPurchasesUpdated. The SKU is resolved from pendingSku to a ProductId and back, and the OK
     * and cancel branches return silently when the product or its stored purchase id cannot be
     * found.
     */
    override fun onPurchaseFlowFinished(billingResult: BillingResult) {

        val resultCode = billingResult.responseCode

        when (resultCode) {
            BillingClient.BillingResponseCode.OK -> {

                val productId = ProductId.fromSku(getApplication(), purchaseStore.pendingSku())
                    ?: return

                val skuId = productId.skuFor(getApplication())

                val purchaseId: String = purchaseStore.purchaseIdFor(skuId)
                    ?: return

                // The pending SKU may be either type, so both lists are searched; price and
                // currency are null while details are not loaded.
                val skuDetailsList = inAppSkuDetails.value.orEmpty() + subsSkuDetails.value.orEmpty()
                val itemPrice = skuDetailsList.firstOrNull { it.sku == skuId }?.price
                val priceCurrency = skuDetailsList.firstOrNull { it.sku == skuId }?.priceCurrencyCode

                // Only these four products are tracked; every other product id is only logged.
                when (productId) {
                    ProductId.SUBSCRIPTION_PRO -> AnalyticsTracker.trackPurchaseProAndSetUserAttribute(getApplication(), itemPrice, priceCurrency)
                    ProductId.SUBSCRIPTION_PRO_PLUS -> AnalyticsTracker.trackPurchaseProPlusAndSetCustomDimension(getApplication(), itemPrice, priceCurrency)
                    ProductId.TOUR_1 -> {
                        AnalyticsTracker.trackPurchaseTour(purchaseId, itemPrice, priceCurrency)
                    }
                    ProductId.BOOK_1 -> {
                        AnalyticsTracker.trackPurchaseBook(purchaseId, itemPrice, priceCurrency)
                    }
                    else -> {}
                }

                AppLog.debug(TAG, "onPurchaseFlowFinished(), resultCode=$resultCode, purchase flow finished")
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {

                val productId = ProductId.fromSku(getApplication(), purchaseStore.pendingSku())
                    ?: return

                val skuId = productId.skuFor(getApplication())

                val purchaseId: String = purchaseStore.purchaseIdFor(skuId) ?: return

                AppLog.debug(TAG, "onPurchaseFlowFinished(), resultCode=$resultCode, user cancelled purchase flow for ${productId.name}, purchaseId=$purchaseId")
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {

                // Uses nullable chaining instead of early returns, so the log line and the
                // reconnect always happen.
                val productId: ProductId? = ProductId.fromSku(getApplication(), purchaseStore.pendingSku())

                val skuId = productId?.skuFor(getApplication())

                val purchaseId: String? = skuId?.let { purchaseStore.purchaseIdFor(it) }

                AppLog.debug(TAG, "onPurchaseFlowFinished(), resultCode=$resultCode, item already owned ${productId?.name}, purchaseId=$purchaseId")

                // Refresh purchases using PurchasesUpdatedListener
                connectBillingIfNeeded()
            }
            // General errors
            BillingClient.BillingResponseCode.ERROR,
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
            BillingClient.BillingResponseCode.DEVELOPER_ERROR,
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED,
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED,
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {

                // Logged the same way as unlisted codes in the else branch.
                AppLog.error(TAG, "onPurchaseFlowFinished(), resultCode=$resultCode, invalid response")
            }
            else -> {
                AppLog.error(TAG, "onPurchaseFlowFinished(), resultCode=$resultCode, invalid response")
            }
        }
    }

    // Called with all current purchases. We iterate through every purchase and validate it
    // depending on whether it is an in-app or a subscription and if it was already validated or not
    override fun onPurchasesUpdated(updatedPurchases: List<Purchase>) {

        AppLog.debug(TAG, "onPurchasesUpdated(), updating purchases")

        // ProductId.fromSku returns null for unknown SKUs, and null is equal to neither true nor
        // false, so such purchases end up in neither the subscription list nor the in-app list.
        val updatedSubscriptions: List<Purchase> = updatedPurchases.filter {
            val productId = ProductId.fromSku(getApplication(), it.sku)
            productId?.isSubscription(getApplication()) == true
        }

        // Published before validation starts so the upgrade lookup in startPurchaseFlow sees the
        // current subscriptions.
        subsPurchases.value = updatedSubscriptions

        for (subsPurchase in updatedSubscriptions) {
            validateSubscription(subsPurchase)
        }

        val updatedInApps: List<Purchase> = updatedPurchases.filter {
            val productId = ProductId.fromSku(getApplication(), it.sku)
            productId?.isSubscription(getApplication()) == false
        }

        // Assigning here updates every in-app offer that is observing purchases.
        inAppPurchases.value = updatedInApps

        for (inAppPurchase in updatedInApps) {
            validateInAppPurchase(inAppPurchase)
        }

        // Runs after every validation has been scheduled, so any newly added pending token shows
        // as FINISHING_PURCHASE.
        updatePurchaseState()

        // Refresh the available product offers in our MutableLiveData<SkuDetails>
        queryProducts()
    }

    /**
     * Example: one subscription token still waiting for backend validation gives
     * FINISHING_PURCHASE, and an empty set gives IDLE.
     */
    private fun updatePurchaseState() {
        val newValue = if (pendingTokens.isEmpty()) PurchaseState.IDLE else PurchaseState.FINISHING_PURCHASE
        purchaseState.value = newValue
    }

    /**
     * Skips unknown, pending and already-validated purchases. A validated token is only
     * acknowledged, if it is not yet. Any other token goes to the backend once; on success the
     * user profile is synced and the purchase acknowledged.
     */
    private fun validateSubscription(purchase: Purchase) {
        AppLog.debug(TAG, "validateSubscription(): $purchase")

        val productId = ProductId.fromSku(getApplication(), purchase.sku)

        // The pro-level label is sent to the backend as the validation parameter, and a null label
        // rejects the purchase below.
        val skuName = productId?.proLevel()?.label
        if (productId == null || !productId.isSubscription(getApplication()) || skuName == null) {
            AppLog.error(TAG, "validateSubscription(): $purchase, Fatal error: unknown/non-subscription purchase")
            return
        }

        // Pending purchases are left alone until a later update reports them in another state.
        if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
            AppLog.debug(TAG, "validateSubscription(), $purchase, purchase is pending ... ")
            return
        }

        val validatedTokens = purchaseStore.subsValidatedTokens()
        // A validated token is never sent to the backend again, whatever the backend answered for
        // it earlier.
        if (validatedTokens?.contains(purchase.purchaseToken) == true) {
            AppLog.debug(TAG, "validateSubscription(): $purchase, already validated -> skip")

            // We already validated this purchase token -> but still have to acknowledge the purchase, if it has not been done already
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
                AppLog.debug(TAG, "validateSubscription(): $purchase, already validated -> acknowledge directly")
                billing.acknowledge(purchase.purchaseToken)
                return
            }

            return
        }

        AppLog.debug(TAG, "validateSubscription(), $purchase, starting backend validation")

        // Repeated purchase updates can report the same token again while its request is still
        // running, so it is skipped here.
        if (pendingTokens.contains(purchase.purchaseToken)) {
            AppLog.debug(TAG, "validateSubscription(), $purchase, token is already scheduled to be validated ... ")
            return
        }
        // Added before the request; every branch of the callback removes it, which ends
        // FINISHING_PURCHASE for this token.
        pendingTokens.add(purchase.purchaseToken)

        billingOax.inAppPurchases().validatePurchase(
            purchase.sku,
            purchase.packageName,
            purchase.purchaseToken,
            skuName,
            true
        ).async {
            // Opt1: The validation request failed
            if (it == null) {
                // Removing the token lets the next purchase update retry validation.
                pendingTokens.remove(purchase.purchaseToken)
                updatePurchaseState()
                AppLog.error(TAG, "validateSubscription(), $purchase, subscription validation request failed -> try again later")

                return@async
            }
            // Opt2: The backend responded with an error or without data
            else if (it.error != null || it.data == null) {
                // The token is not marked validated here, so a later update sends it again.
                pendingTokens.remove(purchase.purchaseToken)
                updatePurchaseState()
                AppLog.error(TAG, "validateSubscription(), $purchase, subscription validation failed - User not logged in -> try again later")
                return@async
            }

            // We store the validated purchase token in our persistent store
            purchaseStore.markSubsValidated(purchase.purchaseToken)

            // Opt3: The backend reports the subscription as invalid
            if (!(it.data as Boolean? ?: false)) {
                // The token is already marked validated, so later updates take the skip path above
                // instead of asking the backend.
                pendingTokens.remove(purchase.purchaseToken)
                updatePurchaseState()
                AppLog.error(TAG, "validateSubscription(), $purchase, invalid subscription -> backend purchase validation failed")
                return@async
            }

            // Opt4: The backend validation was successful and we trigger a synchronization step, fetching an updated UserProfile from the backend
            AppLog.debug(TAG, "validateSubscription(), $purchase, backend subscription validation successful -> trigger sync")

            // The token stays pending until the forced profile sync completes, so the state
            // remains FINISHING_PURCHASE until the new membership is loaded; the acknowledge below
            // runs whatever the sync result.
            RepositoryManager.instance(getApplication()).sync(SyncTrigger.FORCED, Repository.Type.USER_PROFILE) {
                pendingTokens.remove(purchase.purchaseToken)
                updatePurchaseState()

                if (it == null) {
                    // Inform observers about the new ProLevel after a successful sync
                    proLevelLiveData.value = productId.proLevel()
                }

                // The subscription was validated by our backend, so it is acknowledged frontend side
                billing.acknowledge(purchase.purchaseToken)
            }
        }
    }

    /**
     * Rejects unknown SKUs as well as subscriptions, because a null ProductId gives null != false,
     * which is true. A validated token is consumed directly; otherwise the stored purchase id is
     * required before the backend is asked.
     */
    private fun validateInAppPurchase(purchase: Purchase) {
        AppLog.debug(TAG, "validateInAppPurchase(): $purchase")

        val productId = ProductId.fromSku(getApplication(), purchase.sku)
        if (productId?.isSubscription(getApplication()) != false) {
            AppLog.error(TAG, "validateInAppPurchase(): $purchase, Fatal error: unknown/non consumable")
            return
        }

        val validatedTokens = purchaseStore.inAppValidatedTokens()
        if (validatedTokens?.contains(purchase.purchaseToken) == true) {
            AppLog.debug(TAG, "validateInAppPurchase(): $purchase, already validated -> consume directly")
            // No backend call here, because the token was marked in-app validated earlier.
            billing.consume(purchase.purchaseToken)
            return
        }

        // Without the purchase id stored when the flow started, the purchase is neither validated
        // nor consumed.
        val purchaseId = purchaseStore.purchaseIdFor(purchase.sku)
        if (purchaseId == null) {
            AppLog.error(TAG, "validateInAppPurchase(): $purchase, Fatal error: missing purchaseId -> do not consume")
            return
        }

        AppLog.debug(TAG, "validateInAppPurchase(), $purchase, starting backend validation")

        if (pendingTokens.contains(purchase.purchaseToken)) {
            AppLog.debug(TAG, "validateInAppPurchase(), $purchase, token is already scheduled to be validated ... ")
            return
        }
        // Same rule as for subscriptions: every failure branch, the invalid branch and the sync
        // callback each remove it again.
        pendingTokens.add(purchase.purchaseToken)

        billingOax.inAppPurchases().validatePurchase(
            purchase.sku,
            purchase.packageName,
            purchase.purchaseToken,
            purchaseId,
            false
        ).async {
            // Both failure branches return before marking the token validated, so neither consumes
            // and the next update retries.
            if (it == null) {
                pendingTokens.remove(purchase.purchaseToken)
                updatePurchaseState()
                AppLog.error(TAG, "validateInAppPurchase(), $purchase, purchase validation request failed, do not consume -> try again later")
                return@async
            } else if (it.error != null || it.data == null) {
                pendingTokens.remove(purchase.purchaseToken)
                updatePurchaseState()
                AppLog.error(TAG, "validateInAppPurchase(), $purchase, purchase validation failed - User not logged in, do not consume -> try again later")
                return@async
            }

            // We store the validated purchase token in our persistent store, so that it can be
            // consumed directly next time
            purchaseStore.markInAppValidated(purchase.purchaseToken)

            // Both outcomes go on to the consume call below. Only the valid branch keeps the token
            // pending until the purchases sync finishes.
            if (!(it.data as Boolean? ?: false)) {
                pendingTokens.remove(purchase.purchaseToken)
                updatePurchaseState()
                AppLog.error(TAG, "validateInAppPurchase(), $purchase, invalid purchase-> backend purchase validation failed")
            } else {
                AppLog.debug(TAG, "validateInAppPurchase(), $purchase, backend purchase validation successful -> trigger sync")

                // Syncing purchases lets the backend ownership check in startPurchaseFlow see this
                // item from then on.
                RepositoryManager.instance(getApplication()).sync(type = Repository.Type.PURCHASES) {
                    pendingTokens.remove(purchase.purchaseToken)
                    updatePurchaseState()
                }
            }

            // Once the backend answered, the purchase is consumed
            billing.consume(purchase.purchaseToken)
        }
    }

    companion object {
        /**
         * The tag used by every AppLog call in this class.
         */
        private const val TAG = "BillingViewModel"
    }
}
