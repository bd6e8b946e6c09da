/*
 * Serves the CMS module on top of the OAX-based API base.
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.CmsModule
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX

class CmsApi(oa: OAX, configuration: Configuration) : BaseApiX(oa, configuration), CmsModule
