/*
 * Leaves a point's loading and storing to PoiLiveData and edits it through the point's own
 * builder.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.showcase.ooieditor.OoiEditViewModel
import com.zendelix.showcase.ooieditor.PoiLiveData

/**
 * Edits one of the user's points of interest.
 */
class EditPoiViewModel(application: Application) : EditViewModelBase<Poi, Poi.Builder>(application) {

    /**
     * A null id here means a new point, as the base class also records in isNew.
     */
    override fun createLiveData(ooiId: String?, initialArgs: Bundle?): OoiEditViewModel<Poi> =
        PoiLiveData(getApplication(), ooiId, initialArgs)

    /**
     * The base class's update changes and publishes through this builder.
     */
    override fun newBuilder(item: Poi): Poi.Builder = item.newBuilder()
}
