// Stand-in for Google Play's billing library (its 3.x form, with Purchase.sku), which no registry
// here serves: a billing service with the members the app calls. No purchase can be made here: it
// starts with no purchases, and a purchase flow (ProxyBillingActivity) ends without one (USER_CANCELED).
// It gives the details (price, currency, title) of the products it is asked for from its catalog.
// As with Play, a purchase flow's result comes back through the ResultReceiver that the flow's
// intent carries ("result_receiver"), with the purchases' JSON under INAPP_PURCHASE_DATA_LIST.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import org.json.JSONArray
import org.json.JSONObject

class BillingResult(val responseCode: Int)

class SkuDetails(val originalJson: String) {
    private val json = JSONObject(originalJson)
    val sku: String get() = json.getString("productId")
    val price: String get() = json.getString("price")
    val priceCurrencyCode: String get() = json.getString("price_currency_code")
    override fun toString() = "SkuDetails: $originalJson"
}

class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)
    val sku: String get() = json.getString("productId")
    val purchaseToken: String get() = json.optString("purchaseToken", json.optString("token"))
    val packageName: String get() = json.optString("packageName")
    /** PENDING while Play waits for the payment (4 in the JSON), else PURCHASED. */
    val purchaseState: Int get() = if (json.optInt("purchaseState", 0) == 4) PurchaseState.PENDING else PurchaseState.PURCHASED
    val isAcknowledged: Boolean get() = json.optBoolean("acknowledged", false)
    override fun toString() = "Purchase. Json: $originalJson"

    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }

    class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>?)
}

fun interface PurchasesUpdatedListener { fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) }
fun interface SkuDetailsResponseListener { fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) }
fun interface AcknowledgePurchaseResponseListener { fun onAcknowledgePurchaseResponse(billingResult: BillingResult) }
fun interface ConsumeResponseListener { fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) }
interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

class SkuDetailsParams private constructor(val skuType: String, val skusList: List<String>) {
    class Builder {
        private var type = BillingClient.SkuType.INAPP
        private var skus = emptyList<String>()
        fun setType(type: String) = apply { this.type = type }
        fun setSkusList(skus: List<String>) = apply { this.skus = skus }
        fun build() = SkuDetailsParams(type, skus)
    }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class BillingFlowParams private constructor(val skuDetails: SkuDetails, val oldSku: String?, val oldSkuPurchaseToken: String?) {
    class Builder {
        private var details: SkuDetails? = null
        private var oldSku: String? = null
        private var oldToken: String? = null
        fun setSkuDetails(skuDetails: SkuDetails) = apply { details = skuDetails }
        fun setOldSku(oldSku: String, purchaseToken: String) = apply { this.oldSku = oldSku; oldToken = purchaseToken }
        fun build() = BillingFlowParams(checkNotNull(details) { "SkuDetails must be set" }, oldSku, oldToken)
    }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder {
        private var token: String? = null
        fun setPurchaseToken(purchaseToken: String) = apply { token = purchaseToken }
        fun build() = AcknowledgePurchaseParams(checkNotNull(token) { "Purchase token must be set" })
    }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class ConsumeParams private constructor(val purchaseToken: String) {
    class Builder {
        private var token: String? = null
        fun setPurchaseToken(purchaseToken: String) = apply { token = purchaseToken }
        fun build() = ConsumeParams(checkNotNull(token) { "Purchase token must be set" })
    }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class BillingClient private constructor(private val context: Context, private val listener: PurchasesUpdatedListener) {

    object BillingResponseCode {
        const val FEATURE_NOT_SUPPORTED = -2
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object ConnectionState {
        const val DISCONNECTED = 0
        const val CONNECTING = 1
        const val CONNECTED = 2
        const val CLOSED = 3
    }

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    object FeatureType {
        const val SUBSCRIPTIONS = "subscriptions"
    }

    class Builder internal constructor(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        /**
         * This does nothing here, and build() does not ask for it; Play's builder throws in
         * build() when pending purchases were not enabled.
         */
        fun enablePendingPurchases() = this
        fun build() = BillingClient(context.applicationContext, checkNotNull(listener) { "Please provide a valid listener for purchases updates." })
    }

    private val main = Handler(Looper.getMainLooper())

    /** The purchases that flows of this client returned, by token, until consumed. */
    private val purchases = LinkedHashMap<String, Purchase>()

    var connectionState = ConnectionState.DISCONNECTED
        private set

    val isReady: Boolean get() = connectionState == ConnectionState.CONNECTED

    /**
     * This always connects with OK on the main looper and never reports a disconnect; Play's setup
     * can fail, for example when billing is unavailable.
     */
    fun startConnection(listener: BillingClientStateListener) {
        if (connectionState != ConnectionState.CONNECTED) connectionState = ConnectionState.CONNECTING
        main.post {
            connectionState = ConnectionState.CONNECTED
            listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
        }
    }

    fun endConnection() {
        connectionState = ConnectionState.CLOSED
    }

    fun isFeatureSupported(feature: String): BillingResult =
        BillingResult(if (!isReady) BillingResponseCode.SERVICE_DISCONNECTED else if (feature == FeatureType.SUBSCRIPTIONS) BillingResponseCode.OK else BillingResponseCode.FEATURE_NOT_SUPPORTED)

    /** The catalog's products of the type among the skus asked for. */
    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        // The details come from the fixed CATALOG below, not from Play.
        val found = (0 until CATALOG.length()).map { CATALOG.getJSONObject(it) }
            .filter { it.getString("type") == params.skuType && it.getString("productId") in params.skusList }
            .map { SkuDetails(it.toString()) }
        main.post {
            if (isReady) listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), found.toMutableList())
            else listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), null)
        }
    }

    /**
     * Only purchases made through this client object are returned; Play returns the user's owned
     * purchases whichever client made them.
     */
    fun queryPurchases(skuType: String): Purchase.PurchasesResult =
        if (!isReady) Purchase.PurchasesResult(BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), null)
        else Purchase.PurchasesResult(BillingResult(BillingResponseCode.OK), purchases.values.filter { typeOf(it.sku) == skuType })

    /**
     * Opens the purchase flow of the product; its result reaches the purchases listener. An owned
     * in-app product or subscription (other than the one replaced) is refused with ITEM_ALREADY_OWNED.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!isReady) return BillingResult(BillingResponseCode.SERVICE_DISCONNECTED)
        if (purchases.values.any { it.sku == params.skuDetails.sku }) return BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED)
        val receiver = object : ResultReceiver(main) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                // Purchases are built with an empty signature, whereas Play's carry one.
                val bought = resultData?.getStringArrayList(INAPP_PURCHASE_DATA_LIST).orEmpty().map { Purchase(it, "") }
                if (resultCode == BillingResponseCode.OK) {
                    bought.forEach { purchases[it.purchaseToken] = it }
                    params.oldSkuPurchaseToken?.let { purchases.remove(it) }
                }
                listener.onPurchasesUpdated(BillingResult(resultCode), bought.takeIf { it.isNotEmpty() }?.toMutableList())
            }
        }
        activity.startActivity(Intent(activity, ProxyBillingActivity::class.java)
            .putExtra("SKU_DETAILS", params.skuDetails.originalJson)
            .putExtra("result_receiver", receiver))
        return BillingResult(BillingResponseCode.OK)
    }

    /**
     * There is no readiness check here: Play answers SERVICE_DISCONNECTED when not connected, but
     * this stub acknowledges anyway.
     */
    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val purchase = purchases[params.purchaseToken]
        if (purchase != null) purchases[params.purchaseToken] = Purchase(JSONObject(purchase.originalJson).put("acknowledged", true).toString(), purchase.signature)
        main.post { listener.onAcknowledgePurchaseResponse(BillingResult(if (purchase != null) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED)) }
    }

    /**
     * This likewise consumes without checking the connection, unlike Play.
     */
    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val purchase = purchases.remove(params.purchaseToken)
        main.post { listener.onConsumeResponse(BillingResult(if (purchase != null) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken) }
    }

    private fun typeOf(sku: String): String? =
        (0 until CATALOG.length()).map { CATALOG.getJSONObject(it) }.firstOrNull { it.getString("productId") == sku }?.getString("type")

    companion object {
        const val INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST"

        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)

        /** The products on sale, as Play gives their details. */
        private val CATALOG = JSONArray("""[
            {"productId": "pro_subscription", "type": "subs", "price": "€29.99", "price_amount_micros": 29990000, "price_currency_code": "EUR", "title": "Pro (one year)"},
            {"productId": "pro_plus_subscription", "type": "subs", "price": "€59.99", "price_amount_micros": 59990000, "price_currency_code": "EUR", "title": "Pro+ (one year)"},
            {"productId": "tour_1", "type": "inapp", "price": "€3.99", "price_amount_micros": 3990000, "price_currency_code": "EUR", "title": "Premium tour"},
            {"productId": "book_1", "type": "inapp", "price": "€14.99", "price_amount_micros": 14990000, "price_currency_code": "EUR", "title": "Guide book"}
        ]""")
    }
}

/**
 * The purchase flow's screen. No payment can be made here: it ends the flow without a purchase.
 */
class ProxyBillingActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This always answers USER_CANCELED with no data, so no flow of this stub ever adds a
        // purchase; Play's flow shows its payment screen.
        @Suppress("DEPRECATION")
        (intent.getParcelableExtra<ResultReceiver>("result_receiver"))?.send(BillingClient.BillingResponseCode.USER_CANCELED, null)
        finish()
    }
}
