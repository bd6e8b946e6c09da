package com.zendelix.showcase.content.snippet.datasource

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.filter.FilterQueryX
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
    enum class Type { FILTER, REPOSITORY_QUERY, IDS }

    abstract val type: Type

    abstract fun load(oax: OAX, startIndex: Int, count: Int): BaseRequest<ListResult<OoiSnippet>>
}

/**
 * The platform's filter search.
 */
class FilterDataSource(val filterQuery: FilterQueryX?) : DataSource() {
    override val type get() = Type.FILTER

    override fun load(oax: OAX, startIndex: Int, count: Int): BaseRequest<ListResult<OoiSnippet>> =
        oax.filterX().loadSnippets(filterQuery ?: FilterQueryX.builder().build(), startIndex, count).transform { answer ->
            answer?.let { ListResult(it.contents, ListResult.Paging(it.totalCount), it.suggestions) }
        }
}

/**
 * The user's own contents that a repository query selects, narrowed by the filter search of its
 * query.
 */
class RepositoryDataSource(val query: Query?) : DataSource() {
    class Query(@JvmField val mFilterQuery: FilterQueryX?, count: Int = -1, startIndex: Int = 0) : RepositoryQuery(count, startIndex), Serializable

    override val type get() = Type.REPOSITORY_QUERY

    override fun load(oax: OAX, startIndex: Int, count: Int) = FilterDataSource(query?.mFilterQuery).load(oax, startIndex, count)
}

/**
 * Contents by their ids, in the order of the ids.
 */
class IdsDataSource(val ids: List<String>) : DataSource() {
    override val type get() = Type.IDS

    override fun load(oax: OAX, startIndex: Int, count: Int): BaseRequest<ListResult<OoiSnippet>> {
        val page = ids.drop(startIndex).take(count)
        return oax.contents().loadOois(page, null).transform { oois ->
            // Ids the server doesn't know (any more) are left out, so a short page is the last one.
            oois?.let { ListResult(it.map(OoiDetailed::asSnippet), ListResult.Paging(if (it.size < page.size) startIndex + it.size else ids.size)) }
        }
    }
}
