/*
 * Sends a store purchase to the platform for validation and turns the answer into a
 * CommunityResult. Nothing runs until the returned request is loaded. It first needs the community
 * user's active session token, then posts the purchase together with the project and reads the
 * `result` flag from the JSON answer.
 */
package com.zendelix.sdk.api.iap

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.InAppPurchasesModule
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.BaseApiX
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.RequestFactoryX
import com.zendelix.sdk.api.community.CommunityUserApi
import com.zendelix.sdk.objects.community.CommunityResult

/** The platform's check of store purchases, sent with the active session's token. */
class InAppPurchasesApi(oa: OAX, configuration: Configuration) : BaseApiX(oa, configuration), InAppPurchasesModule {

    override fun validatePurchase(sku: String, packageName: String, purchaseToken: String, idOrLevel: String, isSubscription: Boolean) =
        object : BaseRequest<CommunityResult<Boolean>>(oax) {
            override fun load(): CommunityResult<Boolean> {
                // Without a CommunityUserApi or an active session, no request is sent and the
                // result carries NOT_LOGGED_IN.
                val token = (oax.communityX().user() as? CommunityUserApi)?.activeSession?.token
                    ?: return CommunityResult(null, CommunityResult.Error.NOT_LOGGED_IN)
                val body = mapOf("sku" to sku, "packageName" to packageName, "purchaseToken" to purchaseToken,
                    "id" to idOrLevel, "subscription" to isSubscription, "project" to configuration.project)
                val request = createHttpPost(getBaseUriBuilder().appendPath("community").appendPath("purchases").appendPath("validate"),
                    body, RequestFactoryX.createHeaders(token))
                val valid = createParsedRequest(request, null) { ObjectMappers.getSharedValidatingMapper().readTree(it).path("result").asBoolean() }.sync()
                // A null from sync() is reported as NETWORK_ERROR. A missing `result` field reads
                // as false through path().asBoolean(), so it counts as a valid answer of false.
                return CommunityResult(valid, if (valid == null) CommunityResult.Error.NETWORK_ERROR else null)
            }
        }
}
