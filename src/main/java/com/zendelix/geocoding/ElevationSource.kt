package com.zendelix.geocoding

/**
 * A position to look up, with its altitude in meters where known.
 */
data class GeoPoint(val latitude: Double, val longitude: Double, val altitude: Double? = null)

/**
 * A reverse-geocoder chain: each stage in turn gets the position and what the stages before it
 * found, and hands on what it found or completed.
 */
class ElevationSource private constructor() {

    fun interface Stage {
        fun process(point: GeoPoint, found: GeoAddress?): GeoAddress?
    }

    private val stages = mutableListOf<Stage>()

    fun add(stage: Stage): ElevationSource = apply { stages.add(stage) }

    /**
     * What the chain found for the position; an empty address where nothing was found.
     */
    fun lookup(point: GeoPoint): GeoAddress =
        stages.fold(null as GeoAddress?) { found, stage -> stage.process(point, found) } ?: GeoAddress()

    /**
     * What the chain found for the fix; null where nothing was found.
     */
    fun resolve(location: android.location.Location): GeoAddress? =
        stages.fold(null as GeoAddress?) { found, stage ->
            stage.process(GeoPoint(location.latitude, location.longitude, if (location.hasAltitude()) location.altitude else null), found)
        }

    companion object {
        @JvmStatic
        fun create() = ElevationSource()
    }
}

/**
 * Loads the address of a position where none was found yet, and keeps what it loaded by position.
 */
class CachingLoader(private val loader: Loader) : ElevationSource.Stage {

    fun interface Loader {
        fun load(point: GeoPoint): GeoAddress?
    }

    private val cache = HashMap<Pair<Double, Double>, GeoAddress>()

    override fun process(point: GeoPoint, found: GeoAddress?): GeoAddress? {
        if (found != null) return found
        val key = point.latitude to point.longitude
        synchronized(cache) { cache[key] }?.let { return it }
        return loader.load(point)?.also { synchronized(cache) { cache[key] = it } }
    }
}

/**
 * Completes the address with the position's own altitude where the address has none.
 */
class ElevationSink : ElevationSource.Stage {
    override fun process(point: GeoPoint, found: GeoAddress?): GeoAddress? = when {
        point.altitude == null -> found
        found == null -> GeoAddress(altitude = point.altitude)
        found.altitude == null -> found.copy(altitude = point.altitude)
        else -> found
    }
}
