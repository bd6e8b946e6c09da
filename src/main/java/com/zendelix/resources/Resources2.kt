package com.zendelix.resources

import com.zendelix.alpenverein.R

/**
 * The resources the SDK reads, by their names in the SDK.
 */
object Resources2 {

    object StringResources {
        val userAgentPrefix = R.string.user_agent_prefix
        val localeLanguage = R.string.locale_language
        val developerApiServerEnabled = R.string.developer_api_server_enabled
        val developerApiServer = R.string.developer_api_server
        val developerApiServerDefault = R.string.developer_api_server_default
        val developerApiServerProduction = R.string.developer_api_server_production
        val developerApiServerApproval = R.string.developer_api_server_approval
        val developerApiServerDevelopment = R.string.developer_api_server_development
        val developerApiServerOther = R.string.developer_api_server_other
        val developerApiServerOtherUrl = R.string.developer_api_server_other_url
    }

    object BoolResources {
        val useCmsRequestDelegate = R.bool.use_cms_request_delegate
    }
}
