/*
 * Gives an OOI screen one lazily created loader for each of three things: the detail, the
 * availability list and the content-reach report. Each loader is kept for the ViewModel's
 * lifetime. A load call starts its loader on first use and returns that same instance afterwards,
 * ignoring the arguments of later calls. refresh and forceRefresh pass on to whichever loaders
 * exist, and onCleared releases them.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.availability.Availability
import com.zendelix.sdk.objects.contentreach.ContentReachReport
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.ooieditor.BroadcastLiveData
import com.zendelix.showcase.ooieditor.OoiDetailLoader

class OoiAvailabilityViewModel(application: Application) : AndroidViewModel(application) {

    private var detailLoader: OoiDetailLoader? = null

    private var availabilityLoader: BroadcastLiveData<List<Availability>>? = null

    private var contentReachLoader: BroadcastLiveData<ContentReachReport>? = null

    /**
     * The id, type and details are used only on the first call; a later call with another id still
     * returns the first loader.
     */
    fun loadDetail(id: String, type: OoiType?, details: String?): LiveData<OoiDetailed> {
        return detailLoader
            ?: OoiDetailLoader(getApplication(), id, type, details).also {
                it.start()
                detailLoader = it
            }
    }

    fun loadAvailability(id: String, type: OoiType?): LiveData<List<Availability>> {
        return availabilityLoader
            ?: AvailabilityLoader(id, type, getApplication()).also {
                it.start()
                availabilityLoader = it
            }
    }

    fun loadContentReach(id: String?): LiveData<ContentReachReport> {
        return contentReachLoader
            ?: ContentReachLoader(id, getApplication()).also {
                it.start()
                contentReachLoader = it
            }
    }

    override fun onCleared() {
        super.onCleared()
        detailLoader?.release()
        availabilityLoader?.release()
        contentReachLoader?.release()
    }

    /**
     * Loaders that were never requested are null and are skipped.
     */
    fun refresh() {
        detailLoader?.load()
        availabilityLoader?.load()
        contentReachLoader?.load()
    }

    /**
     * For content reach this runs the UPDATE-policy override below; the other two loaders use
     * whatever forceRefresh their classes provide.
     */
    fun forceRefresh() {
        detailLoader?.forceRefresh()
        availabilityLoader?.forceRefresh()
        contentReachLoader?.forceRefresh()
    }

    /**
     * Publishes the availability list for the id and type; a null result is set as the value
     * unchanged.
     */
    private class AvailabilityLoader(
        private val id: String,
        private val type: OoiType?,
        application: Application
    ) : BroadcastLiveData<List<Availability>>(application) {

        override fun load() {
            sdk().contents().availability()
                .loadAvailabilities(id, type)
                .async {
                    value = it
                }
        }
    }

    /**
     * Passes null as the filter argument to its base class, while AvailabilityLoader uses the
     * one-argument constructor.
     */
    private class ContentReachLoader(
        private val id: String?,
        application: Application
    ) : BroadcastLiveData<ContentReachReport>(application, null) {

        override fun load() {
            sdk().contentReach()
                .loadReport(id)
                .async {
                    value = it
                }
        }

        /**
         * Sends the same report request as load, but with the UPDATE caching policy.
         */
        override fun forceRefresh() {
            sdk().contentReach()
                .loadReport(id, CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build())
                .async {
                    value = it
                }
        }
    }

}
