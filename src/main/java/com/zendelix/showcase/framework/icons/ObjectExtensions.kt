package com.zendelix.showcase.framework.icons

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.ooi.Membership
import com.zendelix.sdk.objects.ooi.Meta

/**
 * A builder of the meta data, or of new meta data where there is none.
 */
fun Meta?.safeBuilder(): Meta.Builder = this?.newBuilder() ?: Meta.builder()

fun com.zendelix.sdk.objects.ooi.TrackMetrics?.safeBuilder(): com.zendelix.sdk.objects.ooi.Metrics.Builder =
    this?.newBuilder() ?: com.zendelix.sdk.objects.ooi.Metrics.builder()

fun com.zendelix.sdk.objects.ooi.Texts?.safeBuilder(): com.zendelix.sdk.objects.ooi.Texts.Builder = SafeBuilders.textsBuilder(this)

/**
 * Any membership level (basic, pro or pro plus) makes a member.
 */
fun Membership.isMember(): Boolean = level >= 0

/** The membership is Pro+ (level 2). */
fun isProPlus(membership: Membership): Boolean = membership.level >= 2

/** Syncs the repository of the type (for the user, unless the trigger says otherwise); the callback gets the error or null. */
fun com.zendelix.sdk.api.sync.RepositoryManager.sync(
    trigger: com.zendelix.sdk.api.sync.SyncTrigger = com.zendelix.sdk.api.sync.SyncTrigger.USER,
    type: com.zendelix.sdk.api.sync.Repository.Type,
    callback: (com.zendelix.sdk.api.sync.engine.SyncError?) -> Unit
) = sync(trigger, type, callback)

/**
 * Observes the LiveData while the owner is started.
 */
fun <T> observe(liveData: LiveData<T>, owner: LifecycleOwner, observer: (T?) -> Unit) {
    liveData.observe(owner) { observer(it) }
}
