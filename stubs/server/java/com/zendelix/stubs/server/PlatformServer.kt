// Stand-in for the platform's REST server, which can't be reached here: serves the endpoints
// the SDK calls on loopback, from JSON seed data (stubs/server/data) held in memory, and does
// the filtering, paging and ranking itself. Only GET for now; Authorization is accepted and ignored.
@file:JvmName("PlatformServerMain")

package com.zendelix.stubs.server

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

/** A failure answered with [status] and `{"error": message}`. */
class HttpError(val status: Int, message: String) : RuntimeException(message)

/** One request: [params] are the route's captured path groups, [query] the decoded query (blank values left out). */
class Request(val params: List<String>, val query: Map<String, String>, val headers: Headers) {
    fun int(name: String, default: Int): Int =
        query[name]?.let { it.toIntOrNull() ?: throw HttpError(400, "$name is not a number: $it") } ?: default

    fun list(name: String): List<String>? = query[name]?.split(",")?.map(String::trim)?.filter(String::isNotEmpty)
}

class PlatformServer(private val dataDir: File = File("stubs/server/data"), private val port: Int = 0) {
    private val json = ObjectMapper()
    private var server: HttpServer? = null

    private var contents: List<ObjectNode> = emptyList()
    private var byId: Map<String, ObjectNode> = emptyMap()
    private var categories: ObjectNode = json.createObjectNode()
    private var participants: List<ObjectNode> = emptyList()

    /** API paths (prefix stripped) to handlers; a regex's groups become [Request.params]. New endpoints go here. */
    private val routes: List<Pair<Regex, (Request) -> JsonNode>> = listOf(
        Regex("category/tree") to ::categoryTree,
        Regex("contents") to { r -> contentsOf(idsOf(select(r, r.list("type")))) },
        Regex("contents/([^/]+)") to ::contentItems,
        Regex("avalanche/regions") to { r -> contentsOf(idsOf(select(r, listOf("avalanche_report")))) },
        Regex("challenge/([^/]+)/leaderboard") to ::leaderboard,
        Regex("platform/map/alerts") to { r -> jsonArray(idsOf(select(r, listOf("alert")))) },
        Regex("platform/map/audioguide") to { r -> jsonArray(idsOf(select(r, listOf("audioguide")))) },
        Regex("platform/map/images") to { r -> jsonArray(select(r, listOf("image"))) },
        Regex("platform/map/webcams") to { r -> jsonArray(select(r, listOf("webcam"))) },
    )

    val url: String
        get() = "http://127.0.0.1:${checkNotNull(server) { "server not started" }.address.port}/"

    fun start(): PlatformServer {
        require(dataDir.isDirectory) { "no data directory: ${dataDir.absolutePath}" }
        contents = load("contents.json").map { it as ObjectNode }
        byId = contents.associateBy { it.path("id").asText() }
        categories = load("categories.json") as? ObjectNode ?: json.createObjectNode()
        participants = load("participants.json").map { it as ObjectNode }
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/", ::handle)
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun load(name: String): JsonNode =
        File(dataDir, name).let { if (it.exists()) json.readTree(it) else json.createArrayNode() }

    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            200 to route(exchange)
        } catch (e: HttpError) {
            e.status to json.createObjectNode().put("error", e.message)
        } catch (e: Exception) {
            500 to json.createObjectNode().put("error", e.toString())
        }
        val bytes = json.writeValueAsBytes(body)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): JsonNode {
        if (exchange.requestMethod != "GET") throw HttpError(405, "only GET is supported")
        val path = PREFIX.matchEntire(exchange.requestURI.path)?.groupValues?.get(1)?.trimEnd('/')
            ?: throw HttpError(404, "not an API path: ${exchange.requestURI.path}")
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }.associate {
            val (k, v) = it.split("=", limit = 2)
            URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
        }.filterValues { it.isNotBlank() }
        for ((regex, handler) in routes) {
            val match = regex.matchEntire(path) ?: continue
            return handler(Request(match.groupValues.drop(1), query, exchange.requestHeaders))
        }
        throw HttpError(404, "no such endpoint: $path")
    }

    // --- endpoints

    private fun categoryTree(r: Request): JsonNode =
        contentsOf((r.list("type") ?: categories.fieldNames().asSequence().toList()).mapNotNull { categories[it] })

    private fun contentItems(r: Request): JsonNode {
        val snippet = when (r.query["display"] ?: "verbose") {
            "verbose" -> false
            "snippet" -> true
            else -> throw HttpError(400, "display must be snippet or verbose")
        }
        val items = r.params[0].split(",").mapNotNull { byId[it.trim()] }
        return contentsOf(if (snippet) items.map(::snippetOf) else items)
    }

    private fun snippetOf(item: ObjectNode): ObjectNode =
        json.createObjectNode().apply { SNIPPET_KEYS.forEach { key -> item[key]?.let { set<JsonNode>(key, it) } } }

    private fun leaderboard(r: Request): JsonNode {
        val id = r.params[0]
        if (byId[id]?.path("type")?.asText() != "challenge") throw HttpError(404, "no challenge $id")
        fun progress(p: JsonNode, key: String) = p.path("progress").path(key).asDouble()
        val ranked = participants.filter { it.path("challengeId").asText() == id }
            .sortedWith(compareByDescending<ObjectNode> { progress(it, "distanceCompleted") }
                .thenByDescending { progress(it, "elevationGainCompleted") }
                .thenBy { it.path("id").asText() })
            .mapIndexed { i, p -> p.deepCopy().put("leaderboardPosition", i + 1) }
        return contentsOf(json.createObjectNode().apply { putArray("participants").addAll(page(r, ranked)) })
    }

    // --- helpers

    /** Items of the given types (null: all) whose point lies in `area`, sliced by `startIndex`/`count`. */
    private fun select(r: Request, types: List<String>?): List<ObjectNode> {
        val area = r.list("area")?.let(::Area)
        return page(r, contents.filter { (types == null || it.path("type").asText() in types) && (area == null || it in area) })
    }

    private fun <T> page(r: Request, list: List<T>): List<T> {
        val start = r.int("startIndex", 0)
        val count = r.int("count", -1)
        if (start < 0) throw HttpError(400, "startIndex must not be negative")
        return list.drop(start).let { if (count < 0) it else it.take(count) }
    }

    private fun idsOf(items: List<JsonNode>): ObjectNode =
        json.createObjectNode().apply { putArray("ids").apply { items.forEach { add(it.path("id").asText()) } } }

    private fun contentsOf(vararg nodes: JsonNode): ObjectNode = contentsOf(nodes.toList())
    private fun contentsOf(nodes: List<JsonNode>): ObjectNode = json.createObjectNode().apply { putArray("contents").addAll(nodes) }
    private fun jsonArray(vararg nodes: JsonNode): JsonNode = json.createArrayNode().addAll(nodes.toList())
    private fun jsonArray(nodes: List<JsonNode>): JsonNode = json.createArrayNode().addAll(nodes)

    /** `area=south,west,north,east` in decimal degrees. */
    private class Area(v: List<String>) {
        private val d = v.map { it.toDoubleOrNull() ?: throw HttpError(400, "area: not a number: $it") }
            .also { if (it.size != 4) throw HttpError(400, "area wants south,west,north,east") }

        operator fun contains(item: JsonNode): Boolean {
            val point = item["point"] ?: return false
            val lat = point.path("lat").asDouble(Double.NaN)
            val lon = point.path("lon").asDouble(Double.NaN)
            val (south, west, north, east) = d
            return lat in south..north && lon in west..east
        }
    }

    private companion object {
        val PREFIX = Regex("/api/v2/(?:project/[^/]+/)?(.*)")
        val SNIPPET_KEYS = listOf("id", "type", "title", "point", "category")
    }
}

/** Runs the server on the port given as first argument (default 8080) until the process is stopped. */
fun main(args: Array<String>) {
    val server = PlatformServer(port = args.firstOrNull()?.toInt() ?: 8080).start()
    Runtime.getRuntime().addShutdownHook(Thread(server::stop))
    println(server.url)
    Thread.currentThread().join()
}
