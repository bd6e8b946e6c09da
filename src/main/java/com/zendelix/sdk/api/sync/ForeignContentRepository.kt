package com.zendelix.sdk.api.sync

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.IdObject

/**
 * Contents that others own and the user may edit: they are prepared before they are edited here.
 */
abstract class ForeignContentRepository<T : IdObject> protected constructor(oa: OAX, type: Type) : Repository<T>(oa, type) {
    abstract fun prepareEdit(id: String): BaseRequest<T>
}
