package com.zendelix.sdk.objects.ooi.snippet

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.JsonObject
import com.zendelix.sdk.objects.offlinemap.OfflineMap

/**
 * A list entry that is no content of the platform, such as an offline map; what it stands for is
 * in its data.
 */
class OtherSnippet @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiSnippet(json) {

    val data: OtherSnippetData?
        get() = (json.get("data") as? ObjectNode)?.let {
            if (it.path("type").asText() == OtherSnippetData.Type.OFFLINE_MAP.mRawValue) OfflineMapSnippetData(it) else OtherSnippetData(it)
        }

    fun newBuilder() = Builder(json)

    class Builder(json: ObjectNode) : JsonObject.Builder<Builder, OtherSnippet>(json, ::OtherSnippet) {
        fun title(title: String?) = set("title", title)
        fun data(data: OtherSnippetData?) = set("data", data)
    }
}

open class OtherSnippetData @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    enum class Type(val mRawValue: String) { OFFLINE_MAP("offline_map") }
}

class OfflineMapSnippetData @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OtherSnippetData(json) {

    val offlineMap: OfflineMap? get() = value("offlineMap", OfflineMap::class.java)

    /**
     * The id of the map's downloaded files on the device; null while none are.
     */
    val localOfflineMapId: String? get() = text("localOfflineMapId")

    fun newBuilder() = Builder(json)

    class Builder(json: ObjectNode) : JsonObject.Builder<Builder, OfflineMapSnippetData>(json, ::OfflineMapSnippetData) {
        fun offlineMap(offlineMap: OfflineMap?) = set("offlineMap", offlineMap)
        fun localOfflineMapId(localOfflineMapId: String?) = set("localOfflineMapId", localOfflineMapId)
    }
}
