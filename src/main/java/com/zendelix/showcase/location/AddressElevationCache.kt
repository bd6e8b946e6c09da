/*
 * Keeps in-memory caches of street addresses and elevations keyed by exact latitude and longitude,
 * and fills them in the background. resolve returns whatever is cached right away. When a value is
 * missing and an OAX instance is given, it starts an async elevation load and, if the device is
 * online, an address lookup. applyElevation and applyAddress store each non-null result and then
 * fire onElevationLoaded or onAddressLoaded. These callbacks carry no data, so a listener has to
 * call resolve again to read the new value.
 */
package com.zendelix.showcase.location

import android.content.Context
import com.zendelix.geocoding.CachingLoader
import com.zendelix.geocoding.ElevationSink
import com.zendelix.geocoding.ElevationSource
import com.zendelix.geocoding.GeoAddress
import com.zendelix.framework.util.ConnectivityUtils2
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.Address
import com.zendelix.sdk.utils.LruMemoryCache
import com.zendelix.showcase.framework.icons.LocationConverter

class AddressElevationCache {
    /**
     * Runs after a background address lookup has been cached, and only when that lookup returned a
     * non-null result.
     */
    var onAddressLoaded: (() -> Unit)? = null
    var onElevationLoaded: (() -> Unit)? = null

    private val context: Context
    private val locationService: ElevationSource

    /**
     * Both caches share LatLngKey, so one coordinate pair maps to at most one address and one
     * elevation.
     */
    private val addressCache: LruMemoryCache<LatLngKey, Address>
    private val elevationCache: LruMemoryCache<LatLngKey, Int>

    constructor(context: Context) {
        this.context = context
        addressCache = LruMemoryCache(500)
        elevationCache = LruMemoryCache(500)

        // Only fetchAddress uses this lookup chain, built from a CachingLoader around
        // AddressLoadCallback and then an ElevationSink.
        locationService = ElevationSource
            .create()
            .add(CachingLoader(AddressLoadCallback(context)))
            .add(ElevationSink())
    }

    /**
     * A null location is ignored. An existing entry for the same coordinates is replaced.
     */
    fun cacheAddress(location: ApiLocation?, address: Address) {
        if (location == null) {
            return
        }

        addressCache.put(LatLngKey(location), address)
    }

    fun cacheElevation(location: ApiLocation?, elevation: Int) {
        if (location == null) {
            return
        }

        elevationCache.put(LatLngKey(location), elevation)
    }

    /**
     * The returned pair never waits for a fetch; values fetched in the background show up only in
     * later calls.
     */
    fun resolve(location: ApiLocation?, oa: OAX? = null, withAddress: Boolean = false, withElevation: Boolean = false): Pair<Address?, Int?> {
        if (location == null) {
            return Pair(null, null)
        }

        // Use the location as a key, but ignore timestamp or precision
        val key = LatLngKey(location)
        var elevation: Int? = elevationCache.get(key)
        if (elevation == null) {
            // On a cache miss, the altitude the location carries is used and cached, which also
            // stops the remote elevation load below.
            if (location.hasAltitude()) {
                // toInt truncates toward zero, so 512.9 becomes 512 and -3.7 becomes -3.
                elevation = location.altitude.toInt()
                elevationCache.put(key, elevation)
            }
        }

        val address: Address? = addressCache.get(key)

        if (oa != null && withElevation && elevation == null) {
            oa.routing()
                .loadElevation(location)
                .async {
                    applyElevation(key, it)
                }
        }

        if (oa != null && withAddress && address == null) {
            // Only the address lookup checks connectivity; the elevation load is started either
            // way.
            if (!ConnectivityUtils2.isOffline(context)) {
                oa.util()
                    .block {
                        fetchAddress(location)
                    }
                    .async {
                        applyAddress(key, it)
                    }
            }
        }

        return Pair(address, elevation)
    }

    private fun fetchAddress(location: ApiLocation): GeoAddress {
        return locationService.lookup(LocationConverter.toGeoPoint(location))
    }

    /**
     * A null result or one without altitude is dropped, and no listener is notified.
     */
    private fun applyElevation(key: LatLngKey, location: ApiLocation?) {
        if (location != null && location.hasAltitude()) {
            elevationCache.put(key, location.altitude.toInt())
            onElevationLoaded?.invoke()
        }
    }

    private fun applyAddress(key: LatLngKey, address: GeoAddress?) {
        if (address != null) {
            addressCache.put(key, LocationConverter.toAddress(address))
            onAddressLoaded?.invoke()
        }
    }

    /**
     * The data class compares both doubles exactly, so a location that differs only in time or
     * accuracy hits the same entry, while any change in coordinates misses.
     */
    private data class LatLngKey(val latitude: Double, val longitude: Double) {
        constructor(location: ApiLocation) : this(location.latitude, location.longitude)
    }
}
