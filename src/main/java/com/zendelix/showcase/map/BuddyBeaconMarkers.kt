/*
 * Shows the buddy beacons from the synced repository as point snippets on a module's map. start
 * must run while the fragment's view exists, because it reads viewLifecycleOwner. A
 * broadcast-driven list of stored beacons adds each beacon to the snippets, starts one live feed
 * per new beacon for its buddy's latest message, and drops beacons that are no longer stored. Each
 * change sends the full snippet set to the map overlay again. When the view is destroyed, every
 * feed is released.
 */
package com.zendelix.showcase.map

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.fasterxml.jackson.databind.JsonNode
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.buddybeacon.BuddyBeacon
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.framework.OoiSnippetFactory
import com.zendelix.showcase.map.features.MapFeatures
import com.zendelix.showcase.modules.BaseMapFragment
import com.zendelix.showcase.ooieditor.BroadcastLiveData
import com.zendelix.showcase.ooieditor.BuddyBeaconLiveData

/**
 * The beacons shared with the user (the synced buddy beacon repository) on a module's map, as
 * snippets at their buddies' latest positions, for as long as the module's view lives.
 */
class BuddyBeaconMarkers(private val fragment: BaseMapFragment) {

    private val application = fragment.requireActivity().application

    /**
     * Its insertion order sets the index each snippet gets in show.
     */
    private val snippets = linkedMapOf<String, OoiSnippet>()

    /**
     * Having an entry here marks a beacon as followed, with one feed per beacon id.
     */
    private val latest = mutableMapOf<String, BuddyBeaconLiveData>()

    /** The stored beacons, loaded anew as one is stored, changed or removed. */
    private val beacons = object : BroadcastLiveData<List<BuddyBeacon>>(application, arrayOf(
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.BUDDY_BEACON, "*"),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.BUDDY_BEACON, "*"))) {
        override fun load() {
            // A null result becomes an empty list, so every followed beacon is then dropped.
            RepositoryManager.instance(application).buddyBeacons.loadAll().async { value = it.orEmpty() }
        }
    }

    fun start() {
        val owner = fragment.viewLifecycleOwner
        beacons.observe(owner) { stored ->
            stored.forEach(::follow)
            (latest.keys - stored.map { it.id }.toSet()).forEach { id -> latest.remove(id)?.release(); snippets.remove(id) }
            show()
        }
        beacons.start()
        // The repository's broadcasts after the sync trigger the reload in load.
        RepositoryManager.instance(application).requestSync(Repository.Type.BUDDY_BEACON)
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                beacons.release()
                latest.values.forEach { it.release() }
            }
        })
    }

    /** Shows the beacon where it is stored, then at each latest position of its buddy. */
    private fun follow(beacon: BuddyBeacon) {
        // Each reload resets the snippet to the stored beacon; a newer message replaces it again
        // when it arrives.
        snippets[beacon.id] = OoiSnippetFactory.buddyBeaconSnippet(beacon)
        if (beacon.id in latest) return
        latest[beacon.id] = BuddyBeaconLiveData(application, beacon.id, beacon.message.buddy?.id.orEmpty()).also {
            it.observe(fragment.viewLifecycleOwner) { message ->
                message ?: return@observe
                // Works on a deep copy so the stored beacon's JSON stays as it was; only its
                // message is swapped for the latest one.
                snippets[beacon.id] = OoiSnippetFactory.buddyBeaconSnippet(BuddyBeacon(beacon.json.deepCopy().apply { set<JsonNode>("message", message.json) }))
                show()
            }
            it.start()
        }
    }

    private fun show() = fragment.mapOverlayController.setPointSnippets(
        snippets.values.withIndex().associate { (index, snippet) -> snippet to MapFeatures.fromPointSnippet(application, index, snippet) })
}
