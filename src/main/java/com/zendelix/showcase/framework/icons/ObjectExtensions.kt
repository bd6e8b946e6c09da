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

/**
 * Observes the LiveData while the owner is started.
 */
fun <T> observe(liveData: LiveData<T>, owner: LifecycleOwner, observer: (T?) -> Unit) {
    liveData.observe(owner) { observer(it) }
}
