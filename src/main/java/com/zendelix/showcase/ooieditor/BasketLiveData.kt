/*
 * Builds the view model for editing a Basket. It hands the OoiEditViewModel base the baskets and
 * foreign baskets repositories, the id, the initial arguments and a set of broadcast filters.
 * Edits are applied by rebuilding the Basket through its builder.
 */
package com.zendelix.showcase.ooieditor

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder

class BasketLiveData(
    application: Application,
    ooiId: String?,
    initialArgs: Bundle?,
) : OoiEditViewModel<Basket>(
    application,
    RepositoryManager.instance(application).baskets,
    RepositoryManager.instance(application).foreignBaskets,
    ooiId,
    initialArgs,
    if (ooiId != null) {
        /**
         * With an id, the view model listens for both sync-reset actions and for updates and
         * deletes of that one id in the baskets and foreign baskets repositories.
         */
        arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.BASKETS, ooiId),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.BASKETS, ooiId),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_BASKETS, ooiId),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_BASKETS, ooiId)
        )
    } else {
        // Without an id, only the two resets and basket updates and deletes under "*" are
        // registered; foreign baskets are not watched.
        arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.BASKETS, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.BASKETS, "*")
        )
    }
) {
    // Runs block on a builder taken from data and returns what that builder builds, so the edits
    // reach the caller only through the returned Basket.
    override fun applyChanges(data: Basket, block: OoiDetailedBuilder<*, *>.() -> Unit): Basket {
        val builder = data.newBuilder()
        builder.block()
        return builder.build()
    }
}
