package com.zendelix.sdk.api

import com.zendelix.sdk.objects.IdObject

/**
 * Ids with their meta data: `{"contents": [{"id": .., "meta": ..}]}`.
 */
class IdListAnswer(val contents: List<IdObject> = emptyList())
