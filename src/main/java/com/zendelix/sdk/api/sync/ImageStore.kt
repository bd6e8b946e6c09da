package com.zendelix.sdk.api.sync

import android.net.Uri
import android.util.Base64
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.JsonObject
import com.zendelix.sdk.objects.ooi.verbose.Image
import java.io.File
import java.util.UUID

/**
 * The pictures the user adds to their contents. A picture is copied into the app's files and named
 * in its content by an image with a local id; when the content syncs, each such image is created
 * on the server and the content names it by the server's id from then on.
 */
class ImageStore internal constructor(private val oa: OAX) {

    /** An image for the picture at the uri, for the content with the id (if it has one yet). */
    fun newImage(uri: String, ooiId: String?): Image = Image(
        JsonObject.emptyJson().put("id", SyncUtils.LOCAL_ID_PREFIX + UUID.randomUUID()).put("type", "image").put(LOCAL_URI, uri)
            .apply { ooiId?.takeIf { it.isNotEmpty() }?.let { put("relatedOoiId", it) } }
    )

    /** Keeps a copy of the image's picture in the store; null when the picture can't be read. */
    fun createImage(image: Image): BaseRequest<Image> = oa.util().block {
        val source = localUri(image) ?: return@block null
        val file = File(File(oa.context.filesDir, "images").apply { mkdirs() }, image.id + ".jpg")
        val copied = runCatching {
            oa.context.contentResolver.openInputStream(Uri.parse(source))?.use { input -> file.outputStream().use { input.copyTo(it) } }
        }.getOrNull()
        if (copied == null) null else Image(image.json.deepCopy().put(LOCAL_URI, Uri.fromFile(file).toString()))
    }

    /**
     * The content's JSON with each image that has a local id created on the server and replaced by
     * the server's image; null when one could not be created.
     */
    internal fun withServerImages(data: ObjectNode): ObjectNode? {
        val copy = data.deepCopy()
        val created = HashMap<String, JsonNode>()
        fun serverImage(image: JsonNode): JsonNode? {
            val id = image.path("id").asText()
            if (!SyncUtils.isLocalId(id)) return image
            created[id]?.let { return it }
            val uri = image.path(LOCAL_URI).textValue() ?: return null
            val bytes = runCatching { oa.context.contentResolver.openInputStream(Uri.parse(uri))?.use { it.readBytes() } }.getOrNull() ?: return null
            val body = (image.deepCopy() as ObjectNode).apply {
                remove(listOf("id", LOCAL_URI, "localId"))
                put("data", Base64.encodeToString(bytes, Base64.NO_WRAP))
            }
            val result = oa.communityX().synchronization().createImage(body).sync()?.data ?: return null
            return result.json.also { created[id] = it }
        }
        (copy.get("images") as? ArrayNode)?.let { images ->
            for (i in 0 until images.size()) images.set(i, serverImage(images[i]) ?: return null)
        }
        copy.get("primaryImage")?.takeIf { it.isObject }?.let { copy.set<JsonNode>("primaryImage", serverImage(it) ?: return null) }
        return copy
    }

    companion object {
        private const val LOCAL_URI = "localUri"

        /** Where the picture of an image not yet on the server is kept; null for a server image. */
        @JvmStatic
        fun localUri(image: Image): String? = image.json.path(LOCAL_URI).textValue()
    }
}
