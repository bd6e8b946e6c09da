package com.zendelix.sdk.api.sync

import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.JsonObject

/**
 * The ids and times of stored objects: the backend id is the platform's, the local id the
 * repository's own ("local_…") that an object has from the moment it is stored.
 */
object SyncUtils {
    const val LOCAL_ID_PREFIX = "local_"

    @JvmStatic
    fun getBackendId(item: IdObject): String? = item.id.takeUnless { it.isEmpty() || isLocalId(it) }

    @JvmStatic
    fun isLocalId(id: String): Boolean = id.startsWith(LOCAL_ID_PREFIX)

    @JvmStatic
    fun getLocalId(item: IdObject): String? = item.json.path("localId").textValue()

    @JvmStatic
    fun getMetaLastModifiedAt(item: IdObject): String? = item.meta?.timestamp?.lastModifiedAt

    @JvmStatic
    fun getLastModifiedAt(item: IdObject): String? = getMetaLastModifiedAt(item)

    /**
     * It is known to the server and stored here.
     */
    @JvmStatic
    fun isSyncable(item: IdObject): Boolean =
        getBackendId(item)?.let { !isLocalId(it) } == true && getLocalId(item) != null

    /**
     * The user lets this content be synced with the platform; it may unless it was set otherwise.
     */
    @JvmStatic
    fun isAllowedToSync(item: IdObject): Boolean = item.json.path(ALLOWED_TO_SYNC).asBoolean(true)

    @JvmStatic
    fun <B : JsonObject.Builder<B, *>> setIsAllowedToSync(builder: B, allowed: Boolean): B = builder.set(ALLOWED_TO_SYNC, allowed)

    private const val ALLOWED_TO_SYNC = "allowedToSync"
}
