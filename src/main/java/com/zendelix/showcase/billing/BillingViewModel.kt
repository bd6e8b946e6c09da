package com.zendelix.showcase.billing

import android.app.Activity
import androidx.lifecycle.LiveData
import com.zendelix.showcase.framework.BaseFragment

/**
 * Buying the app's products (Pro subscriptions, premium tours and books) with the billing client,
 * validated by the platform.
 */
interface BillingViewModel {

    enum class Availability { AVAILABLE, USER_NOT_LOGGED_IN, CURRENTLY_NOT_AVAILABLE, NOT_SUPPORTED }

    enum class PurchaseState { IDLE, PREPARING_PURCHASE, FINISHING_PURCHASE }

    enum class SkuType { IN_APP, SUBSCRIPTION }

    /** A product's price as the billing client gives it (null: unknown) and whether it can be bought. */
    class ProductOffer(val price: String?, val availability: Availability) {
        fun price(): String? = price
        fun priceText(): String? = price
        fun availability(): Availability = availability
    }

    fun getPurchaseState(): LiveData<PurchaseState>

    /** The Pro level the user has after a validated subscription and the profile sync. */
    fun getProLevel(): LiveData<ProLevel?>

    fun getSkuAvailability(skuId: String, skuType: SkuType): LiveData<ProductOffer>

    /** Buys the product for the content (or Pro level) with the id. */
    fun purchase(activity: Activity, skuId: String, skuType: SkuType, id: String)

    /** Buys the subscription in place of the one of oldSkuId. */
    fun purchaseUpgrade(activity: Activity, skuId: String, oldSkuId: String, skuType: SkuType, id: String)

    fun connectBillingIfNeeded()
}

/** A view that sells through the billing view model, which its fragment provides. */
interface BillingView {
    fun provide(fragment: BaseFragment, viewModel: BillingViewModel)
}
