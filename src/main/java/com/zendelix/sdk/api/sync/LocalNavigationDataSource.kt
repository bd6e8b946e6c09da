package com.zendelix.sdk.api.sync

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.transform

/**
 * The lines of the tours and tracks that only this device holds, by their local ids.
 */
class LocalNavigationDataSource : LocalDataSource() {

    fun loadGeoJson(id: String): BaseRequest<GeoJson> = oa!!.contents().loadOoi(id).transform { (it as? Tour)?.geoJson ?: (it as Track).geoJson }
}
