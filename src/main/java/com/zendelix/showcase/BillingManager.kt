/*
 * Owns one billing client, connects it when constructed, and passes each outcome to the
 * BillingListener. A successful setup tells the listener, then reports the in-app and subscription
 * purchases together. Each finished purchase flow reports its result and, when the result is OK,
 * queries purchases again. Acknowledgements and consumes hand their results to the listener as
 * they arrive, while sku details go straight to the caller's listener.
 */
package com.zendelix.showcase

import android.app.Activity
import android.app.Application
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

/**
 * The app's side of the billing client: connects at once, and tells the listener of the setup,
 * of each purchase flow's end and of all current purchases (after the setup and after each flow).
 */
class BillingManager(application: Application, private val listener: BillingListener) : PurchasesUpdatedListener {

    interface BillingListener {
        fun onBillingSetupFinished()
        fun onConsumeFinished(billingResult: BillingResult, token: String)
        fun onAcknowledgeFinished(billingResult: BillingResult, token: String)
        fun onPurchaseFlowFinished(billingResult: BillingResult)
        fun onPurchasesUpdated(updatedPurchases: List<Purchase>)
    }

    /**
     * The manager itself is the purchases listener, so every flow result reaches
     * onPurchasesUpdated below; pending purchases are enabled when the client is built.
     */
    private val client = BillingClient.newBuilder(application).setListener(this).enablePendingPurchases().build()

    /**
     * The connection begins during construction, so the listener passed in must be ready for
     * callbacks from then on.
     */
    init {
        startConnection()
    }

    /** Whether subscriptions can be bought; null while not connected. */
    fun isSupported(): Boolean? =
        if (client.isReady) client.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).responseCode == BillingClient.BillingResponseCode.OK else null

    fun connectionState(): Int = client.connectionState

    fun startConnection() = client.startConnection(object : BillingClientStateListener {
        override fun onBillingSetupFinished(billingResult: BillingResult) {
            // A failed setup returns without telling the listener, so onBillingSetupFinished means
            // the client is usable.
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) return
            listener.onBillingSetupFinished()
            queryPurchases()
        }

        // A disconnect is not retried here; callers can call startConnection again.
        override fun onBillingServiceDisconnected() {}
    })

    fun endConnection() = client.endConnection()

    fun querySkuDetails(type: String, skus: List<String>, responseListener: SkuDetailsResponseListener) =
        client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType(type).setSkusList(skus).build(), responseListener)

    /** Buys the product, replacing the subscription of oldSku (with its token) where both are given. */
    fun launchPurchaseFlow(activity: Activity, skuDetails: SkuDetails, oldSku: String?, oldToken: String?) {
        val params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails)
            .apply { if (oldSku != null && oldToken != null) setOldSku(oldSku, oldToken) }.build()
        val result = client.launchBillingFlow(activity, params)
        // Only a failed launch is reported here; a flow that starts reports its end later through
        // onPurchasesUpdated.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) listener.onPurchaseFlowFinished(result)
    }

    fun acknowledge(token: String) = client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build()) {
        listener.onAcknowledgeFinished(it, token)
    }

    fun consume(token: String) = client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build()) { result, purchaseToken ->
        listener.onConsumeFinished(result, purchaseToken)
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // The flow result is always passed on, even on cancel or error, but purchases are queried
        // again only on OK.
        listener.onPurchaseFlowFinished(billingResult)
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) queryPurchases()
    }

    private fun queryPurchases() {
        // A null purchases list counts as empty, so the listener gets in-app purchases followed by
        // subscriptions, possibly an empty list.
        val inApps = client.queryPurchases(BillingClient.SkuType.INAPP).purchasesList.orEmpty()
        val subscriptions = client.queryPurchases(BillingClient.SkuType.SUBS).purchasesList.orEmpty()
        listener.onPurchasesUpdated(inApps + subscriptions)
    }
}
