/*
 * Plugs tours into the shared edit view model: the base asks it for the editor of an id and for a
 * builder started from a tour.
 */
package com.zendelix.showcase.architecture.viewmodel

import android.app.Application
import android.os.Bundle
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.ooieditor.OoiEditViewModel
import com.zendelix.showcase.ooieditor.TourEditor
import com.zendelix.showcase.viewmodel.EditViewModelBase

/**
 * Edits one of the user's tours or plans.
 */
class EditTourViewModel(application: Application) : EditViewModelBase<Tour, Tour.Builder>(application) {

    /**
     * The id and the initial arguments go to the tour editor unchanged.
     */
    override fun createLiveData(ooiId: String?, initialArgs: Bundle?): OoiEditViewModel<Tour> =
        TourEditor(getApplication(), ooiId, initialArgs)

    override fun newBuilder(item: Tour): Tour.Builder = item.newBuilder()
}
