/*
 * Provides the social share image module on top of the shared API base class, adding no members of
 * its own.
 */
package com.zendelix.sdk.api.socialshareimage

import com.zendelix.sdk.SocialShareImageModule
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.BaseApiX

class SocialShareImageApi(oa: OAX, configuration: Configuration) : BaseApiX(oa, configuration), SocialShareImageModule
