package com.zendelix.sdk.api.sync

import android.os.Bundle
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.JsonObject
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.utils.BundleUtils

/**
 * The user's gastronomy entries.
 */
class GastronomiesRepository internal constructor(oa: OAX) : ContentRepository<Gastronomy>(oa, Type.GASTRONOMIES) {

    /** A new entry, at the bundle's "location" where it names one. */
    override fun newItem(bundle: Bundle?): Gastronomy =
        Gastronomy(JsonObject.emptyJson().put("type", "gastronomy")).newBuilder().point(BundleUtils.getLocation(bundle, "location")).build()
}

/**
 * The user's tasks and inspections.
 */
class TasksRepository internal constructor(oa: OAX) : ContentRepository<Task>(oa, Type.TASKS) {

    /**
     * A new task about the bundle's "relatedOois", open as "is_open" says and dated as
     * "dateOfInspection" says (inspections only).
     */
    override fun newItem(bundle: Bundle?): Task = Task(JsonObject.emptyJson().put("type", "task")).newBuilder()
        .relatedOois(bundle?.let { BundleUtils.getRelatedOois(it, "relatedOois") }.orEmpty())
        .isOpen(bundle?.getBoolean("is_open", true) ?: true)
        .dateOfInspection(bundle?.getString("dateOfInspection"))
        .build()
}
