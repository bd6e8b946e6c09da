package com.zendelix.sdk.api.sync

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.Response

/**
 * The contents that only this device holds: the stored items with these local ids, each under the
 * id it was asked by until the server gives it its own, in the form the server answers contents.
 */
class LocalContentsDataSource : LocalDataSource() {

    fun <T> loadContents(ids: List<String>, typeReference: TypeReference<Response<T, T>>): BaseRequest<List<T>> = oa!!.util().block {
        val contents = ids.mapNotNull { id ->
            RepositoryManager.instance(oa!!.context).find(id)?.json?.deepCopy()?.apply { if (path("id").asText().isEmpty()) put("id", id) }
        }
        ObjectMappers.getSharedValidatingMapper().convertValue(mapOf("contents" to contents), typeReference).contents
    }
}
