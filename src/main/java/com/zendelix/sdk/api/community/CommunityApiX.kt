/*
 * Builds the community web page URLs and hands out the community sub-modules. Every page URL comes
 * from pageUriBuilder, which fixes the server, the project and the page name and adds the embedded
 * flag. Each public method then appends its own parameters and turns the builder into a string.
 * Only the merge URL is wrapped in a request, and that request is answered from the finished
 * string, with no network call.
 */
package com.zendelix.sdk.api.community

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.CommunityChallengesModule
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.CommunityModuleX
import com.zendelix.sdk.CommunitySynchronizationModule
import com.zendelix.sdk.CommunityUserModule
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.BaseApiX
import com.zendelix.sdk.utils.UriBuilder
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider

class CommunityApiX(oa: OAX, configuration: Configuration) : BaseApiX(oa, configuration), CommunityModuleX {

    /**
     * A new instance on each call; its session lives in shared preferences and in a companion
     * field, so all instances see the same login.
     */
    override fun user(): CommunityUserModule = CommunityUserApi(oax, configuration)

    /**
     * Incentives are served by the synchronization API class, which implements both modules.
     */
    override fun incentives(): com.zendelix.sdk.CommunityIncentivesModule = CommunitySynchronizationApi(oax, configuration)

    override fun challenges(): CommunityChallengesModule = CommunityChallengesApi(oax, configuration)

    override fun synchronization(): CommunitySynchronizationModule = CommunitySynchronizationApi(oax, configuration)

    /**
     * With SSO off or no providers, the sso parameter gets null; otherwise it gets the providers'
     * raw values joined by commas, so two providers give their two raw values with one comma
     * between them.
     */
    override fun getRegistrationUrl(embedded: Boolean, ssoEnabled: Boolean, providers: Set<SingleSignOnProvider>): String =
        pageUriBuilder("register", embedded)
            .appendQueryParameter("sso", providers.takeIf { ssoEnabled && it.isNotEmpty() }?.joinToString(",") { it.mRawValue })
            .build().toString()

    override fun getDirectSingleSignOnUrl(embedded: Boolean, provider: SingleSignOnProvider): String =
        pageUriBuilder("sso", embedded).appendQueryParameter("provider", provider.mRawValue).build().toString()

    /**
     * Same sso page as the direct URL, plus the id token passed in by the caller.
     */
    override fun getNativeSingleSignOnUrl(embedded: Boolean, provider: SingleSignOnProvider, idToken: String): String =
        pageUriBuilder("sso", embedded).appendQueryParameter("provider", provider.mRawValue)
            .appendQueryParameter("id_token", idToken).build().toString()

    override fun getResetPasswordUrl(embedded: Boolean, token: String): String =
        pageUriBuilder("password", embedded).appendQueryParameter("token", token).build().toString()

    /** The page's URL, answered as a request (the caller opens the page once it has it). */
    override fun getViewrangerMergeUrl(embedded: Boolean, mergeToken: String?, ssoEnabled: Boolean, providers: Set<SingleSignOnProvider>): BaseRequest<String> =
        RequestFactory.createResultRequest(pageUriBuilder("merge", embedded).appendQueryParameter("token", mergeToken)
            .appendQueryParameter("sso", providers.takeIf { ssoEnabled && it.isNotEmpty() }?.joinToString(",") { it.mRawValue })
            .build().toString())

    /** The community's web pages: `{server}/web/{project}/community/{page}`; embedded pages leave out their frame. */
    private fun pageUriBuilder(page: String, embedded: Boolean): UriBuilder =
        UriBuilder(configuration.apiServer.value).appendPath("web").appendPath(configuration.project)
            .appendPath("community").appendPath(page).appendQueryParameter("embedded", if (embedded) "true" else null)
}
