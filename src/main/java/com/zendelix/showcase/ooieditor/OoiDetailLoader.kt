/*
 * Loads one content by its id through the SDK client of BroadcastLiveData and sets the first
 * result as the value; no intent filters are passed, so no broadcast reloads it, and only
 * forceRefresh asks for the UPDATE caching policy.
 */
package com.zendelix.showcase.ooieditor

import android.app.Application
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * Loads one content whole from the platform; null when it cannot be had.
 */
class OoiDetailLoader(application: Application, private val id: String, type: OoiType?, details: String?) :
    BroadcastLiveData<OoiDetailed>(application) {

    override fun load() = load(null)

    override fun forceRefresh() = load(CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build())

    private fun load(cachingOptions: CachingOptions?) {
        // A null or empty result sets the value to null.
        sdk().contents().loadOois(listOf(id), cachingOptions).async { value = it?.firstOrNull() }
    }
}
