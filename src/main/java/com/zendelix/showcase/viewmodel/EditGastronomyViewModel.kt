/*
 * Edits gastronomy entries through the gastronomies repository. It listens for broadcasts about a
 * stored entry's updates and deletion, so changes made elsewhere reach the editor. A new entry,
 * which has a null id, listens to none.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.showcase.ooieditor.OoiEditViewModel

/**
 * Edits one of the user's gastronomy entries.
 */
class EditGastronomyViewModel(application: Application) : EditViewModelBase<Gastronomy, Gastronomy.Builder>(application) {

    /**
     * Created once by the base class's init, which passes the id and arguments through unchanged.
     */
    override fun createLiveData(ooiId: String?, initialArgs: Bundle?): OoiEditViewModel<Gastronomy> =
        object : OoiEditViewModel<Gastronomy>(
            getApplication(), RepositoryManager.instance(getApplication()).gastronomies, null, ooiId, initialArgs,
            filtersFor(Repository.Type.GASTRONOMIES, ooiId)
        ) {
            // Applies the editor's changes through a builder started from the entry and returns
            // what it builds.
            override fun applyChanges(data: Gastronomy, changes: OoiDetailedBuilder<*, *>.() -> Unit): Gastronomy =
                data.newBuilder().apply(changes).build()
        }

    /**
     * The base class's update hands this builder to each change and publishes its result.
     */
    override fun newBuilder(data: Gastronomy): Gastronomy.Builder = data.newBuilder()
}
