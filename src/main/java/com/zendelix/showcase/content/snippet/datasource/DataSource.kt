package com.zendelix.showcase.content.snippet.datasource

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.OoiRepositoryQuery
import com.zendelix.sdk.api.sync.query.RepositoryQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.transform
import com.zendelix.showcase.overlays.ListResult
import java.io.Serializable

/**
 * Where a snippet list's items come from, one page at a time.
 */
abstract class DataSource : Serializable {
    enum class Type { FILTER, REPOSITORY_QUERY, RELATED, ID_LIST }

    abstract val type: Type

    abstract fun load(oax: OAX, startIndex: Int, count: Int): BaseRequest<ListResult<OoiSnippet>>
}

/**
 * The platform's filter search.
 */
class FilterDataSource(val filterQuery: FilterQueryX?) : DataSource() {
    override val type get() = Type.FILTER

    override fun load(oax: OAX, startIndex: Int, count: Int): BaseRequest<ListResult<OoiSnippet>> =
        oax.filterX().loadSnippets(filterQuery ?: FilterQueryX.builder().build(), startIndex, count).transform { answer: com.zendelix.sdk.api.filter.FilterAnswer? ->
            answer?.let { ListResult(it.contents, ListResult.Paging(it.totalCount), it.suggestions) }
        }
}

/**
 * The user's own contents that a repository query selects, narrowed by the filter search of its
 * query.
 */
class RepositoryDataSource(val query: Query?, private val repositoryQuery: OoiRepositoryQuery? = null) : DataSource() {
    class Query(@JvmField val mFilterQuery: FilterQueryX?, count: Int = -1, startIndex: Int = 0) : RepositoryQuery(count, startIndex), Serializable

    /** The items stored here that the repository query selects, newest change first. */
    constructor(repositoryQuery: OoiRepositoryQuery) : this(null, repositoryQuery)

    /** At most this many items (-1: all). */
    var limit = -1

    /** The repository whose items the list shows; null for the filter search. */
    val repositoryType get() = repositoryQuery?.repositoryType

    override val type get() = Type.REPOSITORY_QUERY

    override fun load(oax: OAX, startIndex: Int, count: Int): BaseRequest<ListResult<OoiSnippet>> {
        val repositoryQuery = repositoryQuery ?: return FilterDataSource(query?.mFilterQuery).load(oax, startIndex, count)
        return RepositoryManager.instance(oax.context).loadOois(repositoryQuery).transform { oois ->
            val all = oois.orEmpty().let { if (limit >= 0) it.take(limit) else it }
            ListResult(all.drop(startIndex).take(count).map { it.asSnippet() }, ListResult.Paging(all.size))
        }
    }
}

/**
 * The contents of one of the user's lists, in its order.
 */
class BasketDataSource(val localId: String) : DataSource() {
    override val type get() = Type.ID_LIST

    override fun load(oax: OAX, startIndex: Int, count: Int): BaseRequest<ListResult<OoiSnippet>> =
        oax.util().block {
            val basket = RepositoryManager.instance(oax.context).baskets.load(localId)?.sync()
            IdListDataSource(basket?.items.orEmpty()).load(oax, startIndex, count).sync()
        }
}

/**
 * The contents related to one content (its conditions, questions or comments).
 */
class RelatedDataSource(val query: RelatedQuery) : DataSource() {
    override val type get() = Type.RELATED

    override fun load(oax: OAX, startIndex: Int, count: Int): BaseRequest<ListResult<OoiSnippet>> =
        oax.contents().loadRelated(query, startIndex, count).transform { answer: com.zendelix.sdk.api.filter.FilterAnswer? ->
            answer?.let { ListResult(it.contents, ListResult.Paging(it.totalCount)) }
        }
}

/**
 * The contents with the given ids, in their order.
 */
class IdListDataSource(val ids: List<String>, val total: Int = ids.size) : DataSource() {
    override val type get() = Type.ID_LIST

    override fun load(oax: OAX, startIndex: Int, count: Int): BaseRequest<ListResult<OoiSnippet>> =
        ids.take(total).drop(startIndex).take(count).let { block ->
            // Contents that are gone end the list, so that it asks for no more pages.
            oax.contents().loadSnippets(block, null).transform { snippets: List<com.zendelix.sdk.objects.ooi.snippet.OoiSnippet>? ->
                snippets?.let { ListResult(it, ListResult.Paging(if (it.size < block.size) startIndex + it.size else minOf(total, ids.size))) }
            }
        }
}
