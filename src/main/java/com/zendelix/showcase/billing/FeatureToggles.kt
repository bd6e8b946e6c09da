package com.zendelix.showcase.billing

import android.content.Context
import com.zendelix.sdk.utils.ConnectivityUtils

/**
 * The store of purchases: the purchase id of each started purchase flow (by sku, with the last
 * sku as the pending one) and the tokens validated and consumed, kept across starts.
 */
class FeatureToggles(private val context: Context) {

    private val preferences = context.getSharedPreferences("billing_purchases", Context.MODE_PRIVATE)

    /** Tells whether a purchase flow has ever been started here (the store knows a pending sku). */
    fun observeOwned(callback: (Boolean) -> Unit) = callback(preferences.contains(PENDING_SKU))

    fun isInAppEnabled(): Boolean = context.resources.getBoolean(com.zendelix.navigation.R.bool.in_app_purchases__enabled)

    fun isSubsEnabled(): Boolean = context.resources.getBoolean(com.zendelix.navigation.R.bool.subscriptions__enabled)

    fun purchaseIdFor(sku: String): String? = preferences.getString("purchase_id_$sku", null)

    fun storePurchase(sku: String, purchaseId: String) =
        preferences.edit().putString("purchase_id_$sku", purchaseId).putString(PENDING_SKU, sku).apply()

    fun pendingSku(): String? = preferences.getString(PENDING_SKU, null)

    fun markConsumed(token: String) = add("consumed_tokens", token)

    fun subsValidatedTokens(): Set<String>? = preferences.getStringSet("subs_validated_tokens", null)

    fun inAppValidatedTokens(): Set<String>? = preferences.getStringSet("inapp_validated_tokens", null)

    fun markSubsValidated(token: String) = add("subs_validated_tokens", token)

    fun markInAppValidated(token: String) = add("inapp_validated_tokens", token)

    private fun add(key: String, token: String) =
        preferences.edit().putStringSet(key, preferences.getStringSet(key, emptySet()).orEmpty() + token).apply()

    private companion object {
        const val PENDING_SKU = "pending_sku"
    }
}

/** Whether the device is online, so that prices can be had. */
object ConnectivityChecker {
    @JvmStatic
    fun isConnected(context: Context): Boolean = ConnectivityUtils.isNetworkAvailable(context)
}
