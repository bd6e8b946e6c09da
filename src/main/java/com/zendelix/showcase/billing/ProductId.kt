package com.zendelix.showcase.billing

import android.content.Context
import com.zendelix.alpenverein.R
import com.zendelix.sdk.objects.ooi.Premium

/** The Pro levels that subscriptions give; the label names the level to the platform. */
enum class ProLevel(val label: String) {
    PRO("pro"), PRO_PLUS("proplus");

    /** The platform's id of the level's membership content. */
    fun contentId(): String = "membership_$label"
}

/** The app's products in the store; their skus are the app's resources. */
enum class ProductId(private val skuRes: Int, private val level: ProLevel?) {
    SUBSCRIPTION_PRO(R.string.billing_sku_pro, ProLevel.PRO),
    SUBSCRIPTION_PRO_PLUS(R.string.billing_sku_pro_plus, ProLevel.PRO_PLUS),
    TOUR_1(R.string.billing_sku_tour_1, null),
    BOOK_1(R.string.billing_sku_book_1, null);

    fun skuFor(context: Context): String = context.getString(skuRes)

    fun proLevel(): ProLevel? = level

    /** The Pro levels are subscriptions; the rest are bought once. */
    fun isSubscription(context: Context): Boolean = level != null

    fun type(context: Context) = if (isSubscription(context)) BillingViewModel.SkuType.SUBSCRIPTION else BillingViewModel.SkuType.IN_APP

    companion object {
        @JvmStatic
        fun fromSku(context: Context, sku: String?): ProductId? = values().firstOrNull { it.skuFor(context) == sku }

        /** The product that unlocks a premium content, as its premium data names it. */
        @JvmStatic
        fun fromPriceInfo(premium: Premium?): ProductId? = values().firstOrNull { it.name == premium?.product }

        @JvmStatic
        fun inAppSkus(context: Context): Set<String> = values().filter { !it.isSubscription(context) }.map { it.skuFor(context) }.toSet()

        @JvmStatic
        fun subsSkus(context: Context): Set<String> = values().filter { it.isSubscription(context) }.map { it.skuFor(context) }.toSet()
    }
}
