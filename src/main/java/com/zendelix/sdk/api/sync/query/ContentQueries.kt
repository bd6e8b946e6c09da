/*
 * Holds the filters used to read stored items from repositories. An OoiRepositoryQuery carries the
 * repository type, a count, required and forbidden labels, excluded ids and an unsynced-only flag.
 * matches tests one item's id and JSON against the exclusions and labels. Builders gather these
 * filters in mutable sets and copy them into an immutable query. The per-kind objects hand out
 * builders already set to a repository type, or to null for kinds no repository here keeps.
 */
package com.zendelix.sdk.api.sync.query

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.objects.ooi.Label
import java.io.Serializable

/**
 * The items of one repository (null: a kind of content no repository here keeps, or all
 * repositories for the unsynced items), newest change first: those with all of [labels] and none of [notLabels], without the [excludeIds], at most
 * mCount of them.
 */
open class OoiRepositoryQuery(
    val repositoryType: Repository.Type?,
    count: Int = -1,
    val labels: Set<Label> = emptySet(),
    val notLabels: Set<Label> = emptySet(),
    val excludeIds: Set<String> = emptySet(),
    val unsyncedOnly: Boolean = false
) : RepositoryQuery(count), Serializable {

    /**
     * unsynced() is the only place shown that sets unsyncedOnly; queries from Builder.build()
     * always leave it false. Its count stays -1, so it asks for all such items.
     */
    companion object {
        /** The items of every repository whose changes still wait to be synced. */
        @JvmStatic
        fun unsynced() = OoiRepositoryQuery(null, unsyncedOnly = true)
    }

    /**
     * An item is rejected if either the passed id or the JSON's own "id" is excluded. A missing
     * "labels" array gives an empty set, so any required label fails and no forbidden label can
     * match. Example: labels {A}, notLabels {B}, item labels [A, C] gives true; item labels [A, B]
     * gives false.
     */
    fun matches(id: String, json: ObjectNode): Boolean {
        val itemLabels = json.path("labels").map { it.asText() }.toSet()
        return id !in excludeIds && json.path("id").asText() !in excludeIds &&
            labels.all { it.rawValue in itemLabels } && notLabels.none { it.rawValue in itemLabels }
    }

    /**
     * The type is fixed when the builder is made. Repeated labels or ids collapse because they are
     * kept in sets.
     */
    open class Builder(private val type: Repository.Type?) {
        private var count = -1
        private val labels = mutableSetOf<Label>()
        private val notLabels = mutableSetOf<Label>()
        private val excludeIds = mutableSetOf<String>()

        fun count(count: Int) = apply { this.count = count }
        fun havingLabel(label: Label) = apply { labels += label }
        fun notHavingLabel(label: Label) = apply { notLabels += label }
        fun excludeIds(vararg ids: String) = apply { excludeIds += ids }
        fun excludeIds(ids: List<String>) = apply { excludeIds += ids }
        /**
         * The sets are copied, so later calls on the same builder do not change a query that was
         * already built.
         */
        fun build() = OoiRepositoryQuery(type, count, labels.toSet(), notLabels.toSet(), excludeIds.toSet())
    }
}

object ToursRepositoryQuery { @JvmStatic fun builder() = OoiRepositoryQuery.Builder(Repository.Type.TOURS) }
object TracksRepositoryQuery { @JvmStatic fun builder() = OoiRepositoryQuery.Builder(Repository.Type.TRACKS) }
object PoisRepositoryQuery { @JvmStatic fun builder() = OoiRepositoryQuery.Builder(Repository.Type.POIS) }
object BasketsRepositoryQuery { @JvmStatic fun builder() = OoiRepositoryQuery.Builder(Repository.Type.BASKETS) }
object StarredBasketsRepositoryQuery { @JvmStatic fun builder() = OoiRepositoryQuery.Builder(Repository.Type.FOREIGN_BASKETS) }
object CommentsRepositoryQuery { @JvmStatic fun builder() = OoiRepositoryQuery.Builder(Repository.Type.COMMENTS) }
/**
 * Images, conditions, facilities and purchases get builders with a null type, like every other
 * kind that no repository keeps.
 */
object ImagesRepositoryQuery { @JvmStatic fun builder() = OoiRepositoryQuery.Builder(null) }
object ConditionsRepositoryQuery { @JvmStatic fun builder() = OoiRepositoryQuery.Builder(null) }
object FacilitiesRepositoryQuery { @JvmStatic fun builder() = OoiRepositoryQuery.Builder(null) }
object PurchasesRepositoryQuery { @JvmStatic fun builder() = OoiRepositoryQuery.Builder(null) }
