package com.zendelix.sdk.api.requests

import com.zendelix.sdk.api.coroutine.RequestDelegate

/**
 * The request delegate of projects whose content the platform's CMS serves: their requests take
 * the same API paths, so it hands them on to the wrapped delegate.
 */
class CmsRequestDelegate(delegate: RequestDelegate) : RequestDelegate by delegate {

    companion object {
        private const val API_ROOT = "/api/v2/"

        /**
         * The API name of a request path: what follows the API root and, where present, the
         * project (`/api/v2/project/<id>/contents/1` gives `contents/1`); null for other paths.
         */
        @JvmStatic
        fun extractApiName(path: String): String? {
            val apiPath = path.substringAfter(API_ROOT, "").ifEmpty { return null }
            if (!apiPath.startsWith("project/")) return apiPath
            return apiPath.removePrefix("project/").substringAfter('/', "").ifEmpty { null }
        }
    }
}
