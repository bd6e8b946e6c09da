package com.zendelix.showcase.ooieditor

import android.app.Application
import android.os.Bundle
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.Poi

/**
 * One of the user's points of interest, as stored in the POI repository, with local edits.
 */
class PoiLiveData(application: Application, ooiId: String?, initialArgs: Bundle?) :
    OoiEditViewModel<Poi>(application, RepositoryManager.instance(application).pois, null, ooiId, initialArgs, null) {

    override fun applyChanges(data: Poi, changes: OoiDetailedBuilder<*, *>.() -> Unit): Poi =
        data.newBuilder().apply(changes).build()
}
