/*
 * Keeps the latest location message of one buddy in a beacon as live data. load only asks the
 * repository manager to sync buddy beacons and never sets the value itself. The value is set in
 * onBroadcast, which fetches the buddy's location history again for every intent it receives: a
 * sync-manager reset, or an update or delete for this beacon.
 */
package com.zendelix.showcase.ooieditor

import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.buddybeacon.BuddyBeaconMessage
import com.zendelix.sdk.objects.community.CommunityResult

class BuddyBeaconLiveData(
    application: Application,
    beaconId: String,
    buddyId: String
) : BroadcastLiveData<BuddyBeaconMessage>(
    application,
    intentFilters = arrayOf(
        IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
        IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.BUDDY_BEACON, beaconId),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.BUDDY_BEACON, beaconId)
    )
) {

    val beaconId = beaconId
    val buddyId = buddyId

    private var request: BaseRequest<CommunityResult<List<BuddyBeaconMessage>>>? = null

    override fun load() {
        RepositoryManager.instance(application).requestSync(Repository.Type.BUDDY_BEACON)
    }

    override fun onBroadcast(intent: Intent) {

        // Cancelling the pending fetch first keeps an older, slower response from overwriting the
        // result of a newer broadcast.
        request?.cancel()
        request = (oax.buddyBeacon().fetchLocationHistory(listOf(buddyId)))

        request?.async {
            // Takes the first message, or null when the result, its data or the list is missing or
            // empty.
            value = it?.data?.firstOrNull()
        }

    }

}
