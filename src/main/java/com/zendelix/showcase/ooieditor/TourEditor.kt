package com.zendelix.showcase.ooieditor

import android.app.Application
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncUtils
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.Tour

/**
 * Loads a tour of the user's, or makes a new one from the arguments (title, category_title,
 * category_id, allowed_to_sync, is_plan), and saves it to the tours repository.
 */
class TourEditor(application: Application, tourId: String?, arguments: Bundle?) : OoiEditViewModel<Tour>(
    application,
    RepositoryManager.instance(application).tours,
    foreignRepository = null,
    ooiId = tourId,
    initialArgs = arguments,
    intentFilters = tourId?.let { arrayOf(Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TOURS, it)) }
) {

    val tourId: String? get() = getOoiId()

    val isAllowedToSync: Boolean get() = value?.let { SyncUtils.isAllowedToSync(it) } ?: false

    /**
     * Shows the edited tour; it is stored by [save].
     */
    fun setTour(tour: Tour) = publish(tour)

    /**
     * The tour differs from the one stored (or was never stored).
     */
    fun hasChanges(): Boolean = value != null && (!isRemote || getOoiId() == null || value != getStoredItem())

    override fun applyChanges(data: Tour, changes: OoiDetailedBuilder<*, *>.() -> Unit): Tour =
        data.newBuilder().apply(changes).build()
}
