// Stand-in for the platform's REST server, which can't be reached here: serves the endpoints
// the SDK calls on loopback, from JSON seed data (stubs/server/data) held in memory, and does
// the filtering, paging and ranking itself, plus logins, profiles, challenge participation, the
// project's map configuration and the users' offline maps.
// Authorization may carry the app's API credential (Basic, checked against data/api.json when
// present) and a session token (Bearer), folded into one header as "Basic ..., Bearer ...".
@file:JvmName("PlatformServerMain")

package com.zendelix.stubs.server

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.IdentityHashMap
import java.util.UUID
import javax.imageio.ImageIO

/** A failure answered with [status] and `{"error": message}`. */
class HttpError(val status: Int, message: String) : RuntimeException(message)

/**
 * One request: [params] are the route's captured path groups, [query] the decoded query (blank values left out),
 * [body] the parsed JSON body if any, [token] the Bearer token and [user] its session's user (null: none or unknown).
 */
class Request(
    val params: List<String>, val query: Map<String, String>, val headers: Headers,
    val body: JsonNode?, val token: String?, val user: ObjectNode?,
) {
    val userId: String? get() = user?.path("id")?.asText()

    fun requireUser(): ObjectNode = user ?: throw HttpError(401, "no valid session")

    fun int(name: String, default: Int): Int =
        query[name]?.let { it.toIntOrNull() ?: throw HttpError(400, "$name is not a number: $it") } ?: default

    fun list(name: String): List<String>? = query[name]?.split(",")?.map(String::trim)?.filter(String::isNotEmpty)
}

private class Route(val method: String, val path: Regex, val handler: (Request) -> JsonNode)

class PlatformServer(private val dataDir: File = File("stubs/server/data"), private var port: Int = 0) {
    private val json = ObjectMapper()
    private var server: HttpServer? = null

    private var contents: List<ObjectNode> = emptyList()
    private var byId: Map<String, ObjectNode> = emptyMap()
    private var categories: ObjectNode = json.createObjectNode()
    private var participants = mutableListOf<ObjectNode>()
    private var lastParticipantNumber = 0
    private var users: Map<String, ObjectNode> = emptyMap()
    private var mapConfiguration: JsonNode = json.createObjectNode()
    private var offlineMaps = mutableListOf<ObjectNode>() // each with its "owner"
    private var pageWidgets: Map<String, ObjectNode> = emptyMap() // the project page's widgets, by id, in the page's order
    private var lastOfflineMapNumber = 0
    private var comments = mutableListOf<ObjectNode>() // the community's comments and questions, each with its "author"
    private var lastCommentNumber = 0
    private var tours = mutableListOf<ObjectNode>() // the users' planned tours, each with its "owner"
    private var lastTourNumber = 0
    private var pois = mutableListOf<ObjectNode>() // the users' points of interest, each with its "owner"
    private var lastPoiNumber = 0
    private val images = HashMap<String, ObjectNode>() // the images users created, by id, each with its "owner"
    private val pictures = HashMap<String, ByteArray>() // their pictures, by image id
    private var routingTrees: Map<String, JsonNode> = emptyMap() // by content type
    private var synced = mutableListOf<ObjectNode>() // the users' lists, gastronomies and tasks, each with its "owner" (and "editors")
    private var lastSyncedNumber = 0
    private var apiCredential: String? = null
    private var beacons = mutableListOf<ObjectNode>() // the users' buddy beacons, each with its "owner", its "messages" (oldest first) and, once closed, "ended"
    private var lastBeaconNumber = 0
    private val sessions = HashMap<String, String>() // token -> user id
    private val purchaseTokens = HashMap<String, String>() // store purchase token -> the user it was granted to
    private val resetTokens = HashMap<String, String>() // password reset token -> user id
    private val modified = IdentityHashMap<ObjectNode, Instant>() // users, participants, offline maps; unset: server start
    private var started = Instant.EPOCH

    /** Method and API path (prefix stripped) to handlers; a regex's groups become [Request.params]. New endpoints go here. */
    private val routes: List<Route> = listOf(
        get("category/tree", ::categoryTree),
        get("contents") { r -> contentsOf(idsOf(select(r, r.list("type")))) },
        get("contents/filter", ::filter),
        get("contents/([^/]+)", ::contentItems),
        get("availability/([^/]+)/([^/]+)", ::availability),
        get("contents/([^/]+)/availability") { r -> contentsOf(content(r.params[0]).path("availability").toList()) },
        get("contents/([^/]+)/reach") { r -> json.createObjectNode().set("reaches", content(r.params[0])["reach"] ?: throw HttpError(404, "no reach report for ${r.params[0]}")) },
        get("contents/([^/]+)/related", ::related),
        get("avalanche/regions") { r -> contentsOf(idsOf(select(r, listOf("avalanche_report")))) },
        get("challenge/([^/]+)/leaderboard", ::leaderboard),
        get("platform/map/alerts") { r -> jsonArray(idsOf(select(r, listOf("alert")))) },
        get("platform/map/audioguide") { r -> jsonArray(idsOf(select(r, listOf("audioguide")))) },
        get("platform/map/images") { r -> jsonArray(select(r, listOf("image"))) },
        get("platform/map/webcams") { r -> jsonArray(select(r, listOf("webcam"))) },
        post("community/login", ::login),
        post("community/logout") { r -> result(r.token?.let { sessions.remove(it) } != null) },
        post("community/merge") { r -> result(mergeAccount(r.requireUser(), r.body?.path("token")?.asText())) },
        get("community/user/profile", ::profile),
        post("community/user/profile", ::updateProfile),
        post("community/challenges/([^/]+)/signup", ::signup),
        post("community/challenges/([^/]+)/leave", ::leave),
        post("community/challenges/participants/([^/]+)/progress", ::progress),
        get("community/sync/challenges", ::syncedChallenges),
        get("community/sync/challenges/([^/]+)", ::syncChallenges),
        get("map/configuration") { mapConfiguration },
        get("pagewidgets") { contentsOf(pageWidgets.values.toList()) },
        get("community/sync/offlinemaps") { r -> contentsOf(ownOfflineMaps(r).map { json.createObjectNode().put("id", it.path("id").asText()).set<ObjectNode>("meta", meta(it)) }) },
        get("community/sync/offlinemaps/([^/]+)") { r -> contentsOf(r.params[0].split(",").mapNotNull { id -> ownOfflineMaps(r).firstOrNull { it.path("id").asText() == id.trim() } }.map(::offlineMapOf)) },
        post("community/sync/offlinemaps", ::createOfflineMap),
        post("community/sync/offlinemaps/([^/]+)", ::updateOfflineMap),
        post("community/sync/offlinemaps/([^/]+)/delete") { r -> result(offlineMaps.remove(ownOfflineMap(r))) },
        get("community/sync/comments") { r -> contentsOf(ownComments(r).map { json.createObjectNode().put("id", it.path("id").asText()).set<ObjectNode>("meta", meta(it)) }) },
        get("community/sync/comments/([^/]+)") { r -> contentsOf(r.params[0].split(",").mapNotNull { id -> ownComments(r).firstOrNull { it.path("id").asText() == id.trim() } }.map(::commentOf)) },
        post("community/sync/comments", ::createComment),
        post("community/sync/comments/([^/]+)", ::updateComment),
        post("community/sync/comments/([^/]+)/delete") { r -> result(comments.remove(ownComment(r))) },
        get("routing", ::route),
        get("routing/elevation") { r -> contentsOf(listOfNotNull(position(r, "point").let { p -> elevation(p)?.let { json.createObjectNode().put("latitude", p.first).put("longitude", p.second).put("altitude", it) } })) },
        get("community/sync/tours") { r -> contentsOf(ownTours(r).map { json.createObjectNode().put("id", it.path("id").asText()).set<ObjectNode>("meta", meta(it)) }) },
        get("community/sync/tours/([^/]+)") { r -> contentsOf(r.params[0].split(",").mapNotNull { id -> ownTours(r).firstOrNull { it.path("id").asText() == id.trim() } }.map(::tourOf)) },
        post("community/sync/tours", ::createTour),
        post("community/sync/tours/([^/]+)", ::updateTour),
        post("community/sync/tours/([^/]+)/delete") { r -> result(tours.remove(ownTour(r))) },
        get("community/sync/pois") { r -> contentsOf(ownPois(r).map { json.createObjectNode().put("id", it.path("id").asText()).set<ObjectNode>("meta", meta(it)) }) },
        get("community/sync/pois/([^/]+)") { r -> contentsOf(r.params[0].split(",").mapNotNull { id -> ownPois(r).firstOrNull { it.path("id").asText() == id.trim() } }.map(::poiOf)) },
        post("community/sync/pois", ::createPoi),
        post("community/sync/pois/([^/]+)", ::updatePoi),
        post("community/sync/pois/([^/]+)/delete") { r -> result(pois.remove(ownPoi(r))) },
        post("community/sync/images", ::createImage),
        get("community/incentives/banner") { incentiveBanner() },
        get("community/users") { r -> r.requireUser(); contentsOf(users.values.map { json.createObjectNode().put("id", it.path("id").asText()).put("type", "user").put("title", it.path("title").asText()) }) },
        // The route of a tour (seeded or a user's) or of a posted line as the navigation follows it: its line and the crossings with their signs and speech.
        get("navigation/([^/]+)") { r -> navigation(contentOrTour(r.params[0])?.let(::tourLine).orEmpty()) },
        post("navigation") { r -> navigation(linePoints(r.body ?: throw HttpError(400, "body must be a line"))) },
        get("routing/tree") { r -> routingTrees[r.query["type"]] ?: throw HttpError(404, "no routing tree for ${r.query["type"]}") },
        get("weather/forecast", ::forecast),
        get("platform/favoredsports") { contentsOf(categories.path("tour").path("categories").toList()) },
        get("community/sync/$SYNCED_KINDS") { r -> contentsOf(syncedOf(r).map { json.createObjectNode().put("id", it.path("id").asText()).set<ObjectNode>("meta", meta(it)) }) },
        get("community/sync/$SYNCED_KINDS/([^/]+)") { r -> contentsOf(r.params[1].split(",").mapNotNull { id -> syncedOf(r).firstOrNull { it.path("id").asText() == id.trim() } }.map(::syncedItemOf)) },
        post("community/sync/$SYNCED_KINDS", ::createSynced),
        post("community/sync/$SYNCED_KINDS/([^/]+)", ::updateSynced),
        post("community/sync/$SYNCED_KINDS/([^/]+)/delete") { r -> result(synced.remove(syncedItem(r))) },
        post("community/purchases/validate", ::validatePurchase),
        post("community/buddybeacon/messages", ::beaconMessages),
        get("community/buddybeacon/history", ::beaconHistory),
        get("community/sync/buddybeacons") { r -> contentsOf(buddyBeacons(r).map { json.createObjectNode().put("id", it.path("id").asText()).set<ObjectNode>("meta", meta(it)) }) },
        get("community/sync/buddybeacons/([^/]+)") { r -> contentsOf(r.params[0].split(",").mapNotNull { id -> buddyBeacons(r).firstOrNull { it.path("id").asText() == id.trim() } }.map(::beaconOf)) },
    )

    val url: String
        get() = "http://127.0.0.1:${checkNotNull(server) { "server not started" }.address.port}/"

    /**
     * Loads the data at the first start; a later start (after stop, as when the network comes
     * back) keeps the data and the sessions and serves at the same URL.
     */
    fun start(): PlatformServer {
        if (started == Instant.EPOCH) loadData()
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/", ::handle)
            createContext("/img/", ::image)
            createContext("/staticmap/", ::staticMap)
            createContext("/icon/", ::icon)
            createContext("/audio/", ::audio)
            createContext("/web/", ::webPage)
            start()
        }
        port = server!!.address.port
        return this
    }

    private fun loadData() {
        require(dataDir.isDirectory) { "no data directory: ${dataDir.absolutePath}" }
        contents = load("contents.json").map { it as ObjectNode }
        byId = contents.associateBy { it.path("id").asText() }
        categories = load("categories.json") as? ObjectNode ?: json.createObjectNode()
        participants = load("participants.json").map { it as ObjectNode }.toMutableList()
        lastParticipantNumber = participants.maxOfOrNull { it.path("id").asText().drop(1).toIntOrNull() ?: 0 } ?: 0
        users = load("users.json").map { it as ObjectNode }.associateBy { it.path("id").asText() }
        mapConfiguration = load("mapconfiguration.json")
        offlineMaps = load("offlinemaps.json").map { it as ObjectNode }.toMutableList()
        lastOfflineMapNumber = offlineMaps.maxOfOrNull { it.path("id").asText().drop(2).toIntOrNull() ?: 0 } ?: 0
        pageWidgets = load("pagewidgets.json").map { it as ObjectNode }.associateBy { it.path("id").asText() }
        comments = contents.filter { it.path("type").asText() == "comment" }.toMutableList()
        lastCommentNumber = comments.size
        routingTrees = load("routing.json").fields().asSequence().associate { it.key to it.value }
        synced = contents.filter { it.path("type").asText() in SYNCED_TYPES.values && it.has("owner") }.map { it.deepCopy() }.toMutableList()
        apiCredential = load("api.json").takeIf { it.isObject }?.let { "${it.path("user").asText()}:${it.path("password").asText()}" }
        started = Instant.now().truncatedTo(ChronoUnit.MILLIS)
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Lets a test change a stored user as the platform would (e.g. after a purchase); bumps its lastModifiedAt. */
    fun updateUser(id: String, change: (ObjectNode) -> Unit): Unit = synchronized(this) {
        val user = users[id] ?: throw IllegalArgumentException("no user $id")
        change(user)
        touch(user)
    }

    private fun load(name: String): JsonNode =
        File(dataDir, name).let { if (it.exists()) json.readTree(it) else json.createArrayNode() }

    /**
     * The community's web pages, `web/{project}/...`, as HTML: `community/register` (registration form, with single sign-on
     * links for the providers in `sso`), `community/login` (login form), `community/sso?provider=&id_token=` (single sign-on:
     * no provider account is known here) and `portal/community` (the community's portal page). A registration or login that
     * succeeds answers a page whose script gives the credentials (`oa.i.IRegistrationProcess`) and that opens the app's link
     * `{APP_SCHEME}://registered_user`; single sign-on links are `{APP_SCHEME}://sso_platform_{provider}`.
     * Also `community/password?token=` (a new password; then the credentials and `{APP_SCHEME}://changed_password`) and
     * `community/merge?token=` (a partner account brought along; app links `{APP_SCHEME}://partner_account/...`).
     */
    private fun webPage(exchange: HttpExchange) {
        val form = formOf(String(exchange.requestBody.use { it.readBytes() }))
        val query = formOf(exchange.requestURI.rawQuery ?: "")
        val page = exchange.requestURI.path.substringAfter("/web/").substringAfter("/").trimEnd('/')
        val post = exchange.requestMethod == "POST"
        val html = synchronized(this) {
            when (page) {
                "community/register" -> if (post) register(form) else registrationForm(query["sso"], null)
                "community/login" -> if (post) webLogin(form) else loginForm(null)
                "community/sso" -> htmlPage("Single sign-on", "<p>No ${escape(query["provider"] ?: "")} account is known to the community.</p>" +
                    "<p><a href=\"register\">Register</a></p>")
                "community/password" -> if (post) changePassword(form) else passwordForm(query["token"], null)
                "community/merge" -> if (post) webMerge(form) else mergeForm(query["token"], null)
                "portal/community" -> htmlPage("Community", "<p>Plan and record tours, keep lists and join challenges with the community.</p>")
                else -> null
            }
        }
        val bytes = (html ?: htmlPage("Not found", "<p>No such page.</p>")).toByteArray()
        exchange.responseHeaders.set("Content-Type", "text/html; charset=utf-8")
        exchange.sendResponseHeaders(if (html == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun formOf(encoded: String): Map<String, String> = encoded.split("&").filter { "=" in it }.associate {
        val (k, v) = it.split("=", limit = 2)
        URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
    }

    private fun registrationForm(sso: String?, error: String?): String = htmlPage("Register",
        (error?.let { "<p class=\"error\">${escape(it)}</p>" } ?: "") +
            "<form method=\"post\"><input name=\"username\" placeholder=\"User name\"><input name=\"name\" placeholder=\"Your name\">" +
            "<input name=\"password\" type=\"password\" placeholder=\"Password\"><button type=\"submit\">Register</button></form>" +
            sso.orEmpty().split(",").filter { it.isNotBlank() }.joinToString("") { "<p><a href=\"$APP_SCHEME://sso_platform_${escape(it)}\">Sign in with ${escape(it)}</a></p>" } +
            "<p><a href=\"login\">Log in with your account</a></p>")

    private fun loginForm(error: String?): String = htmlPage("Log in",
        (error?.let { "<p class=\"error\">${escape(it)}</p>" } ?: "") +
            "<form method=\"post\"><input name=\"username\" placeholder=\"User name\">" +
            "<input name=\"password\" type=\"password\" placeholder=\"Password\"><button type=\"submit\">Log in</button></form>")

    /** A new user from the form (a free user name and a password), with no membership. */
    private fun register(form: Map<String, String>): String {
        val username = form["username"]?.trim().orEmpty()
        val password = form["password"].orEmpty()
        if (username.isEmpty() || password.isEmpty()) return registrationForm(null, "Enter a user name and a password.")
        if (users.values.any { it.path("username").asText() == username }) return registrationForm(null, "The user name $username is taken.")
        val id = "u" + ((users.keys.mapNotNull { it.removePrefix("u").toIntOrNull() }.maxOrNull() ?: 0) + 1)
        val user = json.createObjectNode().put("id", id).put("username", username).put("password", password)
            .put("title", form["name"]?.trim().takeUnless { it.isNullOrEmpty() } ?: username)
        user.putArray("featureFlags")
        users = users + (id to user)
        return registeredPage(username, password)
    }

    private fun webLogin(form: Map<String, String>): String {
        val user = users.values.firstOrNull { it.path("username").asText() == form["username"]?.trim() }
        if (user == null || user.path("password").asText() != form["password"]) return loginForm("Unknown user name or wrong password.")
        return registeredPage(user.path("username").asText(), user.path("password").asText())
    }

    /** The token a password reset mail to the user carries (the mail itself is not sent here). */
    fun passwordResetToken(userId: String): String = synchronized(this) {
        require(userId in users) { "no user $userId" }
        UUID.randomUUID().toString().also { resetTokens[it] = userId }
    }

    private fun passwordForm(token: String?, error: String?): String = htmlPage("Change password",
        (error?.let { "<p class=\"error\">${escape(it)}</p>" } ?: "") +
            "<form method=\"post\"><input type=\"hidden\" name=\"token\" value=\"${escape(token.orEmpty())}\">" +
            "<input name=\"password\" type=\"password\" placeholder=\"New password\"><button type=\"submit\">Change password</button></form>")

    /** The new password of the user whom the reset mail's token or a session names; the page then gives the app the new credentials. */
    private fun changePassword(form: Map<String, String>): String {
        val token = form["token"].orEmpty()
        val user = (resetTokens[token] ?: sessions[token])?.let { users[it] } ?: return passwordForm(null, "The link has expired.")
        val password = form["password"].orEmpty()
        if (password.isEmpty()) return passwordForm(token, "Enter a new password.")
        resetTokens.remove(token)
        user.put("password", password)
        return registeredPage(user.path("username").asText(), password, "changed_password")
    }

    /** Brings the partner account of the link's token into a community account: by its credentials here, or by logging in in the app. */
    private fun mergeForm(token: String?, error: String?): String = htmlPage("Bring your account along",
        (error?.let { "<p class=\"error\">${escape(it)}</p>" } ?: "") +
            "<p>Bring your partner account's routes into your community account.</p>" +
            "<form method=\"post\"><input type=\"hidden\" name=\"token\" value=\"${escape(token.orEmpty())}\">" +
            "<input name=\"username\" placeholder=\"User name\"><input name=\"password\" type=\"password\" placeholder=\"Password\">" +
            "<button type=\"submit\">Bring it along</button></form>" +
            "<p><a href=\"$APP_SCHEME://$PARTNER_HOST/login/zendelix\">Log in with the app</a></p>" +
            "<p><a href=\"$APP_SCHEME://$PARTNER_HOST/merge/later\">Later</a></p>")

    private fun webMerge(form: Map<String, String>): String {
        val user = users.values.firstOrNull { it.path("username").asText() == form["username"]?.trim() }
        if (user == null || user.path("password").asText() != form["password"]) return mergeForm(form["token"], "Unknown user name or wrong password.")
        if (!mergeAccount(user, form["token"])) return mergeForm(null, "The link has expired.")
        return htmlPage("Welcome", "<p>Your account is brought along.</p><script>window.location.href = \"$APP_SCHEME://$PARTNER_HOST/merge/success\";</script>")
    }

    /** Keeps the partner account of the merge token with the user's account; false without a token. */
    private fun mergeAccount(user: ObjectNode, token: String?): Boolean {
        if (token.isNullOrEmpty()) return false
        user.withArray("mergedAccounts").apply { if (none { it.asText() == token }) add(token) }
        touch(user)
        return true
    }

    /** Gives the app the credentials through the page's script, then opens the app's link (to the host given). */
    private fun registeredPage(username: String, password: String, host: String = "registered_user"): String {
        fun js(value: String) = json.writeValueAsString(value).replace("</", "<\\/")
        return htmlPage("Welcome", "<p>Welcome, ${escape(username)}.</p><script>var oa = {i: {IRegistrationProcess: {" +
            "getUsername: function() { return ${js(username)}; }, getPassword: function() { return ${js(password)}; }," +
            "getSsoProvider: function() { return null; }, getSsoToken: function() { return null; }}}};" +
            "window.location.href = \"$APP_SCHEME://$host\";</script>")
    }

    private fun htmlPage(title: String, body: String) =
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>${escape(title)}</title></head><body><h1>${escape(title)}</h1>$body</body></html>"

    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /** The community's incentive banner: its texts and the button's link to the community's portal page. */
    private fun incentiveBanner(): JsonNode = json.createObjectNode()
        .put("title", "Join the community")
        .put("text", "Plan, record and share your tours.")
        .put("buttonUrl", "${url}web/$PORTAL_PROJECT/portal/community")

    /** `img/{id}`: a content's picture, here a plain one in a colour of its own, as PNG; 404 for an unknown id. */
    private fun image(exchange: HttpExchange) {
        val id = exchange.requestURI.path.removePrefix("/img/")
        synchronized(this) { pictures[id] }?.let { bytes ->
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
            return
        }
        if (id !in byId) {
            exchange.sendResponseHeaders(404, -1)
            exchange.close()
            return
        }
        val picture = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB).apply {
            createGraphics().run { color = Color(id.hashCode() or 0x404040); fillRect(0, 0, 64, 48); dispose() }
        }
        sendPng(exchange, picture)
    }

    /**
     * `staticmap/{id}?width=&height=`: the map of a page widget's or a content's places (its point and those of its
     * `dataIds`), here a plain land-coloured picture of their bounds with a dot per place; 404 for an unknown id.
     * `staticmap/bounds?bbox=west,south,east,north&style=&width=&height=`: the map of the bounds in a map style, here a
     * plain land-coloured picture.
     */
    private fun staticMap(exchange: HttpExchange) {
        val id = exchange.requestURI.path.removePrefix("/staticmap/")
        val item = synchronized(this) { pageWidgets[id] ?: byId[id] }
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }.associate { it.substringBefore("=") to it.substringAfter("=") }
        val width = query["width"]?.toIntOrNull()?.coerceIn(1, 2048) ?: 640
        val height = query["height"]?.toIntOrNull()?.coerceIn(1, 2048) ?: 320
        val bbox = query["bbox"]?.let { URLDecoder.decode(it, "UTF-8") }?.split(",")?.mapNotNull { it.toDoubleOrNull() }
        if (id == "bounds" && bbox?.size == 4) {
            return sendPng(exchange, BufferedImage(width, height, BufferedImage.TYPE_INT_RGB).apply {
                createGraphics().run { color = Color(0xE8EDD8); fillRect(0, 0, width, height); dispose() }
            })
        }
        if (item == null) {
            exchange.sendResponseHeaders(404, -1)
            exchange.close()
            return
        }
        val points = (listOf(item) + item.path("dataIds").mapNotNull { synchronized(this) { byId[it.asText()] } })
            .mapNotNull { it["point"] }.map { it.path("lat").asDouble() to it.path("lon").asDouble() }
        val (south, north) = (points.minOfOrNull { it.first } ?: 0.0) to (points.maxOfOrNull { it.first } ?: 0.0)
        val (west, east) = (points.minOfOrNull { it.second } ?: 0.0) to (points.maxOfOrNull { it.second } ?: 0.0)
        val picture = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB).apply {
            createGraphics().run {
                color = Color(0xE8EDD8); fillRect(0, 0, width, height)
                color = Color(0xC0392B)
                points.forEach { (lat, lon) ->
                    // A margin of 10% on each side; one place (or all on a line) sits in the middle.
                    val x = if (east > west) 0.1 + 0.8 * (lon - west) / (east - west) else 0.5
                    val y = if (north > south) 0.1 + 0.8 * (north - lat) / (north - south) else 0.5
                    fillOval((x * width).toInt() - 4, (y * height).toInt() - 4, 8, 8)
                }
                dispose()
            }
        }
        sendPng(exchange, picture)
    }

    /** `icon/{name}?color=RRGGBB&density=…`: an icon of the icon font, here a plain disc in the colour, sized for the density. */
    private fun icon(exchange: HttpExchange) {
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }.associate { it.substringBefore("=") to it.substringAfter("=") }
        val scale = mapOf("ldpi" to 0.75, "mdpi" to 1.0, "hdpi" to 1.5, "xhdpi" to 2.0, "xxhdpi" to 3.0, "xxxhdpi" to 4.0)[query["density"]] ?: 1.0
        val size = (24 * scale).toInt()
        val rgb = query["color"]?.toIntOrNull(16) ?: 0
        val picture = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB).apply {
            createGraphics().run { color = Color(rgb); fillOval(0, 0, size, size); dispose() }
        }
        sendPng(exchange, picture)
    }

    /** `audio/{name}`: an audio file of the seed data (data/audio), such as an audio guide's WAV; 404 for none. */
    private fun audio(exchange: HttpExchange) {
        val name = exchange.requestURI.path.removePrefix("/audio/")
        val file = File(dataDir, "audio/$name").takeIf { '/' !in name && it.isFile }
        if (file == null) {
            exchange.sendResponseHeaders(404, -1)
            exchange.close()
            return
        }
        val bytes = file.readBytes()
        exchange.responseHeaders.set("Content-Type", if (name.endsWith(".wav")) "audio/wav" else "application/octet-stream")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun sendPng(exchange: HttpExchange, picture: BufferedImage) {
        val bytes = ByteArrayOutputStream().also { ImageIO.write(picture, "png", it) }.toByteArray()
        exchange.responseHeaders.set("Content-Type", "image/png")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            200 to synchronized(this) { route(exchange) }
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
        // The body is read first, also for a request that is refused, so that the connection stays usable.
        val bytes = exchange.requestBody.use { it.readBytes() }
        val path = PREFIX.matchEntire(exchange.requestURI.path)?.groupValues?.get(1)?.trimEnd('/')
            ?: throw HttpError(404, "not an API path: ${exchange.requestURI.path}")
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }.associate {
            val (k, v) = it.split("=", limit = 2)
            URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
        }.filterValues { it.isNotBlank() }
        val matching = routes.mapNotNull { route -> route.path.matchEntire(path)?.let { route to it } }
        if (matching.isEmpty()) throw HttpError(404, "no such endpoint: $path")
        val (route, match) = matching.firstOrNull { it.first.method == exchange.requestMethod }
            ?: throw HttpError(405, "${exchange.requestMethod} not allowed on $path")
        val auth = authorization(exchange.requestHeaders.getFirst("Authorization"))
        auth["Basic"]?.let { basic ->
            val credential = runCatching { String(Base64.getDecoder().decode(basic)) }.getOrNull()
            if (apiCredential != null && credential != apiCredential) throw HttpError(401, "wrong API credentials")
        }
        val token = auth["Bearer"]
        val user = token?.let { sessions[it] }?.let { users[it] }
        val body = bytes.takeIf { it.isNotEmpty() }?.let {
            runCatching { json.readTree(it) }.getOrElse { throw HttpError(400, "body is not JSON") }
        }
        return route.handler(Request(match.groupValues.drop(1), query, exchange.requestHeaders, body, token, user))
    }

    /** `Basic x`, `Bearer y` or both comma-separated in either order, as scheme -> credential. */
    private fun authorization(header: String?): Map<String, String> =
        (header ?: "").split(",").map(String::trim).filter { " " in it }.associate {
            val (scheme, value) = it.split(" ", limit = 2)
            scheme.lowercase().replaceFirstChar(Char::uppercaseChar) to value.trim()
        }

    // --- endpoints

    /** The user's contents of the route's kind: their own, or (foreign_baskets) others' that name them an editor. */
    private fun syncedOf(r: Request): List<ObjectNode> {
        val user = r.requireUser().path("id").asText()
        val foreign = r.params[0].startsWith("foreign_")
        return synced.filter { item ->
            item.path("type").asText() == SYNCED_TYPES[r.params[0]] && if (foreign) {
                item.path("owner").asText() != user && item.path("editors").any { it.asText() == user }
            } else item.path("owner").asText() == user
        }
    }

    private fun syncedItem(r: Request): ObjectNode =
        syncedOf(r).firstOrNull { it.path("id").asText() == r.params[1] } ?: throw HttpError(404, "no ${r.params[0]} ${r.params[1]}")

    private fun syncedItemOf(item: ObjectNode): ObjectNode = item.deepCopy().set("meta", (item["meta"] as? ObjectNode ?: json.createObjectNode()).deepCopy().setAll(meta(item)))

    private fun createSynced(r: Request): JsonNode {
        val owner = r.requireUser().path("id").asText()
        if (r.params[0].startsWith("foreign_")) throw HttpError(403, "only the owner creates")
        val item = (r.body as? ObjectNode ?: throw HttpError(400, "body must be a content")).deepCopy()
        item.put("id", "${SYNCED_TYPES[r.params[0]]}${++lastSyncedNumber}").put("type", SYNCED_TYPES[r.params[0]]).put("owner", owner).remove("localId")
        (item["meta"] as? ObjectNode)?.remove("timestamp")
        synced.add(item)
        touch(item)
        return syncedItemOf(item)
    }

    private fun updateSynced(r: Request): JsonNode {
        val item = syncedItem(r)
        val body = r.body as? ObjectNode ?: throw HttpError(400, "body must be a content")
        item.setAll<ObjectNode>(body.deepCopy().apply { remove(listOf("id", "type", "owner", "editors", "localId")) })
        (item["meta"] as? ObjectNode)?.remove("timestamp")
        touch(item)
        return syncedItemOf(item)
    }

    private fun categoryTree(r: Request): JsonNode =
        contentsOf((r.list("type") ?: categories.fieldNames().asSequence().toList()).mapNotNull { categories[it] })

    /** The free places of a hut or lodging by date, as its seed item lists them. */
    private fun availability(r: Request): JsonNode {
        val item = byId[r.params[1]]?.takeIf { it.path("type").asText() == r.params[0] && visibleTo(r, it) } ?: throw HttpError(404, "no ${r.params[0]} ${r.params[1]}")
        return item.get("availability") ?: json.createArrayNode()
    }

    private fun contentItems(r: Request): JsonNode {
        val snippet = when (r.query["display"] ?: "verbose") {
            "verbose" -> false
            "snippet" -> true
            else -> throw HttpError(400, "display must be snippet or verbose")
        }
        val items = r.params[0].split(",").mapNotNull { contentOrTour(it.trim()) }.filter { visibleTo(r, it) }.map { withAccess(r, it) }
            .map { item -> participantOf(r.userId, item.path("id").asText())?.let { withParticipant(item, it) } ?: item }
        return contentsOf(if (snippet) items.map(::snippetOf) else items)
    }

    /**
     * Snippets of the `type`s whose title holds `q` (in any case) and whose point lies in `area`, a page of them, with
     * their total and a suggestion per type that the text and area find.
     */
    private fun filter(r: Request): JsonNode {
        val area = r.list("area")?.let(::Area)
        val types = r.list("type")
        val text = r.query["q"]?.lowercase()
        val matching = contents.filter {
            (area == null || it in area) && visibleTo(r, it) && (text == null || it.path("title").asText().lowercase().contains(text))
        }
        val found = matching.filter { types == null || it.path("type").asText() in types }
        val withParticipation = page(r, found).map { item -> participantOf(r.userId, item.path("id").asText())?.let { withParticipant(item, it) } ?: item }
        return contentsOf(withParticipation.map(::snippetOf)).apply {
            put("totalCount", found.size)
            putArray("suggestions").addAll(matching.groupBy { it.path("type").asText() }.map { (type, items) ->
                json.createObjectNode().put("title", "${type.replaceFirstChar(Char::uppercase).replace('_', ' ')} (${items.size})")
                    .put("isActive", types?.contains(type) == true)
                    .apply { putArray("parameters").addObject().put("name", "type").put("value", type) }
            })
        }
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
            .mapIndexed { i, p -> p.deepCopy().put("leaderboardPosition", i + 1).set<ObjectNode>("meta", meta(p).set("author", p.path("user").deepCopy())) }
        return contentsOf(json.createObjectNode().apply { putArray("participants").addAll(page(r, ranked)) })
    }

    private fun login(r: Request): JsonNode {
        val user = users.values.firstOrNull { it.path("username").asText() == r.body?.path("username")?.asText() }
        if (user == null || user.path("password").asText() != r.body?.path("password")?.asText()) {
            throw HttpError(401, "unknown user or wrong password")
        }
        val token = UUID.randomUUID().toString()
        sessions[token] = user.path("id").asText()
        return json.createObjectNode().put("token", token).put("userId", user.path("id").asText())
    }

    private fun profile(r: Request): JsonNode {
        val user = r.requireUser()
        return user.deepCopy().apply { remove(listOf("password", "username")) }.set("meta", meta(user))
    }

    /** Keeps what the user may change of their profile, their account settings (such as private zones); the rest is the platform's. */
    private fun updateProfile(r: Request): JsonNode {
        val user = r.requireUser()
        val settings = r.body?.get("accountSettings") as? ObjectNode ?: throw HttpError(400, "no accountSettings")
        user.set<JsonNode>("accountSettings", settings.deepCopy())
        touch(user)
        return profile(r)
    }

    private fun signup(r: Request): JsonNode {
        val user = r.requireUser()
        val challenge = challenge(r.params[0])
        val participant = participantOf(r.userId, r.params[0]) ?: json.createObjectNode().apply {
            put("id", "p${++lastParticipantNumber}")
            put("challengeId", r.params[0])
            putObject("user").put("id", r.userId).put("name", user.path("title").asText())
            put("signupDateTime", Instant.now().truncatedTo(ChronoUnit.MILLIS).toString())
            putObject("progress").put("distanceCompleted", 0.0).put("elevationGainCompleted", 0.0)
                .put("timeCompleted", 0.0).putArray("newlyAchieved")
            participants.add(this)
            touch(this)
        }
        return withParticipant(challenge, participant)
    }

    /**
     * A store purchase the app reports (`sku`, `purchaseToken`, `id`: the premium content, or the Pro level's label of a
     * `subscription`, and the app's `project`): valid when the token is not another user's and the sku is the store product
     * of that content or level. A valid subscription gives the user its level with an active subscription bought in the app,
     * a valid in-app product the content (the profile's `purchases`).
     */
    private fun validatePurchase(r: Request): JsonNode {
        val user = r.requireUser()
        val body = r.body as? ObjectNode ?: throw HttpError(400, "body must be a purchase")
        val token = body.path("purchaseToken").asText()
        val id = body.path("id").asText()
        if (token.isBlank()) throw HttpError(400, "no purchase token")
        if (purchaseTokens[token].let { it != null && it != r.userId }) return result(false)
        val product = STORE_PRODUCTS[body.path("sku").asText()] ?: return result(false)
        if (body.path("subscription").asBoolean()) {
            val level = PRO_LEVELS[id]?.takeIf { product == id } ?: return result(false)
            val membership = user["membership"] as? ObjectNode ?: user.putObject("membership")
            membership.put("level", maxOf(level, membership.path("level").asInt(0)))
            (membership["subscriptions"] as? ArrayNode ?: membership.putArray("subscriptions")).addObject()
                .put("payedContentId", "membership_$id").put("status", "ACTIVE").put("platform", "GOOGLE_PLAY_BILLING")
                .put("buyPlace", body.path("project").asText()).put("buyPlaceDisplayName", "Android app")
        } else {
            if (byId[id]?.path("meta")?.path("premium")?.path("product")?.asText() != product) return result(false)
            (user["purchases"] as? ArrayNode ?: user.putArray("purchases")).add(id)
        }
        purchaseTokens[token] = r.userId!!
        touch(user)
        return result(true)
    }

    /** A premium content as the user sees it: accessible (`meta.premium.isUserAccess`) once their profile lists it bought. */
    private fun withAccess(r: Request, item: ObjectNode): ObjectNode =
        if (item.path("meta").has("premium") && r.user?.path("purchases")?.any { it.asText() == item.path("id").asText() } == true)
            item.deepCopy().apply { (path("meta").path("premium") as ObjectNode).put("isUserAccess", true) } else item

    private fun leave(r: Request): JsonNode {
        r.requireUser()
        challenge(r.params[0])
        return result(participantOf(r.userId, r.params[0])?.let(participants::remove) ?: false)
    }

    private fun progress(r: Request): JsonNode {
        r.requireUser()
        val participant = participants.firstOrNull { it.path("id").asText() == r.params[0] }
            ?: throw HttpError(404, "no participant ${r.params[0]}")
        if (participant.path("user").path("id").asText() != r.userId) throw HttpError(403, "not your participation")
        val achieved = r.body as? ArrayNode ?: throw HttpError(400, "body must be an array of achievements")
        val progress = participant["progress"] as? ObjectNode ?: participant.putObject("progress")
        val list = progress["newlyAchieved"] as? ArrayNode ?: progress.putArray("newlyAchieved")
        val known = list.map { it.path("id").asText() }.toMutableSet()
        achieved.filter { known.add(it.path("id").asText()) }.forEach { list.add(it.deepCopy<JsonNode>()) }
        touch(participant)
        return participant.deepCopy().set("meta", meta(participant))
    }

    private fun syncedChallenges(r: Request): JsonNode {
        r.requireUser()
        return contentsOf(participants.filter { it.path("user").path("id").asText() == r.userId }.map {
            json.createObjectNode().put("id", it.path("challengeId").asText()).set<ObjectNode>("meta", meta(it))
        })
    }

    private fun syncChallenges(r: Request): JsonNode {
        r.requireUser()
        return contentsOf(r.params[0].split(",").map(String::trim).distinct().mapNotNull { id ->
            participantOf(r.userId, id)?.let { withParticipant(challenge(id), it) }
        })
    }

    private fun createOfflineMap(r: Request): JsonNode {
        val owner = r.requireUser().path("id").asText()
        val map = (r.body as? ObjectNode ?: throw HttpError(400, "body must be an offline map")).deepCopy()
        map.put("id", "om${++lastOfflineMapNumber}").put("owner", owner).remove(listOf("localId", "meta"))
        offlineMaps.add(map)
        touch(map)
        return offlineMapOf(map)
    }

    private fun updateOfflineMap(r: Request): JsonNode {
        val map = ownOfflineMap(r)
        val body = r.body as? ObjectNode ?: throw HttpError(400, "body must be an offline map")
        map.setAll<ObjectNode>(body.deepCopy().apply { remove(listOf("id", "owner", "localId", "meta")) })
        touch(map)
        return offlineMapOf(map)
    }

    /**
     * The snippets of `type` (conditions, questions, comments) that name the content as their `relatedOoi`, newest
     * first with `sortBy=createdAt`, a page of them with their total.
     */
    private fun related(r: Request): JsonNode {
        val id = content(r.params[0]).path("id").asText()
        val types = r.list("type") ?: throw HttpError(400, "type is required")
        val found = (contents.filter { it.path("type").asText() == "condition" } + comments).filter { item ->
            item.path("relatedOoi").path("id").asText() == id && when (item.path("type").asText()) {
                "condition" -> "conditions" in types
                else -> (if (item.path("isQuestion").asBoolean()) "questions" else "comments") in types
            }
        }.let { list -> if (r.query["sortBy"] == "createdAt") list.sortedByDescending { it.path("meta").path("timestamp").path("createdAt").asText() } else list }
        return contentsOf(page(r, found).map(::commentOf)).put("totalCount", found.size)
    }

    private fun createComment(r: Request): JsonNode {
        val user = r.requireUser()
        val comment = (r.body as? ObjectNode ?: throw HttpError(400, "body must be a comment")).deepCopy()
        comment.put("id", "c${++lastCommentNumber}").put("type", "comment").remove(listOf("localId", "meta"))
        comment.putObject("author").put("id", user.path("id").asText()).put("name", user.path("title").asText())
        comment.putObject("meta").putObject("timestamp").put("createdAt", Instant.now().toString()) // the platform stamps a new comment
        comments.add(comment)
        touch(comment)
        return commentOf(comment)
    }

    private fun updateComment(r: Request): JsonNode {
        val comment = ownComment(r)
        val body = r.body as? ObjectNode ?: throw HttpError(400, "body must be a comment")
        comment.setAll<ObjectNode>(body.deepCopy().apply { remove(listOf("id", "type", "author", "localId", "meta")) })
        touch(comment)
        return commentOf(comment)
    }

    /**
     * A route from `from` to `to` (each "lat,lon"): the straight line between them in pieces of about 100 m, each
     * position with its altitude from the seed data's elevation grid, and the properties asked for (`waytype`,
     * `crossing`). No route (empty contents) where a point lies outside the grid.
     */
    private fun route(r: Request): JsonNode {
        val from = position(r, "from")
        val to = position(r, "to")
        if (elevation(from) == null || elevation(to) == null) return contentsOf()
        val steps = (distance(from, to) / 100).toInt().coerceIn(1, 50)
        val line = json.createArrayNode()
        for (i in 0..steps) {
            val lat = from.first + (to.first - from.first) * i / steps
            val lon = from.second + (to.second - from.second) * i / steps
            line.addArray().add(lon).add(lat).add(elevation(lat to lon)!!)
        }
        val feature = json.createObjectNode().put("type", "Feature")
        feature.putObject("geometry").put("type", "LineString").set<JsonNode>("coordinates", line)
        val properties = feature.putObject("properties")
        val asked = r.list("properties").orEmpty()
        if ("waytype" in asked) properties.put("waytype", "path")
        if ("crossing" in asked) properties.putArray("crossings").addObject().put("index", steps).putObject("sign").put("text", "destination")
        return contentsOf(json.createObjectNode().put("type", "FeatureCollection").set<ObjectNode>("features", jsonArray(feature)))
    }

    private fun position(r: Request, name: String): Pair<Double, Double> =
        r.list(name)?.mapNotNull(String::toDoubleOrNull)?.takeIf { it.size == 2 }?.let { it[0] to it[1] } ?: throw HttpError(400, "$name must be lat,lon")

    /**
     * `weather/forecast?point=lat,lon`: five days from today at the point, in its solar time zone
     * (longitude / 15 hours), weekdays in the request's language. A day's daylight follows from the
     * latitude and the sun's declination on that date; the share of it with sun rises and falls
     * with the date and the position. Each day has four periods of six hours.
     */
    private fun forecast(r: Request): JsonNode {
        val (lat, lon) = position(r, "point")
        val locale = java.util.Locale.forLanguageTag(r.headers.getFirst("Accept-Language") ?: "en")
        val zone = java.time.ZoneOffset.ofHours(Math.round(lon / 15).toInt())
        val today = java.time.LocalDate.now(zone)
        val days = (0L until 5L).map { i ->
            val date = today.plusDays(i)
            val declination = Math.toRadians(23.44) * Math.sin(2 * Math.PI * (date.dayOfYear - 81) / 365.0)
            val halfDay = Math.toDegrees(Math.acos((-Math.tan(Math.toRadians(lat)) * Math.tan(declination)).coerceIn(-1.0, 1.0))) / 15
            val noon = 12 + zone.totalSeconds / 3600.0 - lon / 15 // solar noon on the zone's clock
            val sunny = 0.5 + 0.5 * Math.sin(date.toEpochDay() * 1.7 + lat * 3 + lon * 5)
            val periods = (0 until 4).map { p ->
                val daylight = (minOf(p * 6 + 6.0, noon + halfDay) - maxOf(p * 6.0, noon - halfDay)).coerceAtLeast(0.0)
                json.createObjectNode()
                    .put("begin", date.atTime(p * 6, 0).atOffset(zone).format(java.time.format.DateTimeFormatter.ISO_OFFSET_DATE_TIME))
                    .put("end", date.atTime(p * 6, 0).plusHours(6).atOffset(zone).format(java.time.format.DateTimeFormatter.ISO_OFFSET_DATE_TIME))
                    .set<ObjectNode>("forecast", sunHours(Math.round(daylight * sunny * 10) / 10.0))
            }
            json.createObjectNode()
                .put("date", date.toString())
                .put("weekdayShort", date.dayOfWeek.getDisplayName(java.time.format.TextStyle.SHORT, locale))
                .set<ObjectNode>("forecast", sunHours(Math.round(periods.sumOf { it.at("/forecast/main/hoursOfSun").asDouble() } * 10) / 10.0))
                .also { it.putArray("periods").addAll(periods) }
        }
        return json.createObjectNode().also { it.putArray("days").addAll(days) }
    }

    private fun sunHours(hours: Double): ObjectNode = json.createObjectNode().also { it.putObject("main").put("hoursOfSun", hours) }

    /** A tour's line: its geometry, else the lines its path's segments follow (the first of each one's routes). */
    private fun tourLine(tour: JsonNode): List<JsonNode> = tour["geometry"]?.let(::linePoints)
        ?: tour.path("path").path("segments").flatMap { linePoints(it.path("routes").path(0)) }

    /** The points ([lon, lat, altitude?]) of a GeoJSON line, feature or collection of them, in order. */
    private fun linePoints(geoJson: JsonNode): List<JsonNode> = when (geoJson.path("type").asText()) {
        "FeatureCollection" -> geoJson.path("features").flatMap(::linePoints)
        "Feature" -> linePoints(geoJson.path("geometry"))
        "LineString" -> geoJson.path("coordinates").toList()
        else -> emptyList()
    }

    /**
     * The navigation route along the points: the line, and a crossing with its sign and speech at the start, at each
     * turn of 30° or more and at the finish. A turn's speech gives the way to the next crossing.
     */
    private fun navigation(points: List<JsonNode>): JsonNode {
        val line = mutableListOf<JsonNode>()
        points.forEach { if (line.isEmpty() || distance(latLon(line.last()), latLon(it)) >= 1.0) line.add(it) }
        if (line.size < 2) throw HttpError(404, "no line to navigate")
        val along = line.zipWithNext { a, b -> distance(latLon(a), latLon(b)) }.runningFold(0.0, Double::plus)
        val bearings = line.zipWithNext { a, b -> bearing(latLon(a), latLon(b)) }
        val turns = (1 until line.size - 1).associateWith { ((bearings[it] - bearings[it - 1] + 540) % 360 - 180) }.filterValues { Math.abs(it) >= 30 }
        val stops = turns.keys + (line.size - 1)
        val route = json.createObjectNode().put("type", "Feature")
        route.putObject("geometry").put("type", "LineString").putArray("coordinates").addAll(line)
        route.putObject("properties")
        val features = json.createArrayNode().add(route)
        val direction = listOf("north", "north-east", "east", "south-east", "south", "south-west", "west", "north-west")[((bearings[0] + 382.5) / 45).toInt() % 8]
        features.add(crossing(line[0], "straight", "Straight on", "atCrossing" to "Follow the path $direction."))
        turns.forEach { (i, turn) ->
            val side = if (turn < 0) "left" else "right"
            val code = when (Math.abs(turn)) { in 0.0..45.0 -> "slight_$side"; in 45.0..135.0 -> "turn_$side"; in 135.0..170.0 -> "sharp_$side"; else -> "u_turn" }
            val text = code.replace('_', ' ').replaceFirstChar(Char::uppercase)
            val next = Math.round((along[stops.first { it > i }] - along[i]) / 10) * 10
            features.add(crossing(line[i], code, text, "beforeCrossing" to "In {distance} ${text.lowercase()}.", "atCrossing" to "$text now", "afterCrossing" to "follow the path for $next m."))
        }
        features.add(crossing(line.last(), "finish", "Finish", "atCrossing" to "You have reached your destination."))
        return json.createObjectNode().put("type", "FeatureCollection").set<JsonNode>("features", features)
    }

    private fun crossing(point: JsonNode, code: String, text: String, vararg speech: Pair<String, String>): ObjectNode {
        val feature = json.createObjectNode().put("type", "Feature")
        feature.putObject("geometry").put("type", "Point").putArray("coordinates").add(point[0]).add(point[1])
        val announcement = feature.putObject("properties").putObject("announcement")
        announcement.putObject("sign").put("code", code).put("text", text)
        speech.fold(announcement.putObject("speech")) { node, (key, value) -> node.put(key, value) }
        return feature
    }

    private fun latLon(point: JsonNode) = point[1].asDouble() to point[0].asDouble()

    /** Degrees clockwise from north, from a to b. */
    private fun bearing(a: Pair<Double, Double>, b: Pair<Double, Double>): Double =
        Math.toDegrees(Math.atan2((b.second - a.second) * Math.cos(Math.toRadians(a.first)), b.first - a.first))

    private fun distance(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
        val dLat = Math.toRadians(b.first - a.first)
        val dLon = Math.toRadians(b.second - a.second) * Math.cos(Math.toRadians(a.first))
        return 6371008.8 * Math.sqrt(dLat * dLat + dLon * dLon)
    }

    /** The altitude at the position, bilinear between the grid's points; null outside the grid (the seed item of type "elevation_grid"). */
    private fun elevation(p: Pair<Double, Double>): Double? {
        val grid = contents.firstOrNull { it.path("type").asText() == "elevation_grid" } ?: return null
        val box = grid.path("bbox")
        val rows = grid.path("rows")
        val (south, west, north, east) = listOf("south", "west", "north", "east").map { box.path(it).asDouble() }
        if (p.first !in south..north || p.second !in west..east) return null
        val y = (p.first - south) / (north - south) * (rows.size() - 1)
        val x = (p.second - west) / (east - west) * (rows[0].size() - 1)
        val (y0, x0) = minOf(y.toInt(), rows.size() - 2) to minOf(x.toInt(), rows[0].size() - 2)
        fun at(row: Int, col: Int) = rows[row][col].asDouble()
        val (fy, fx) = (y - y0) to (x - x0)
        return (at(y0, x0) * (1 - fx) + at(y0, x0 + 1) * fx) * (1 - fy) + (at(y0 + 1, x0) * (1 - fx) + at(y0 + 1, x0 + 1) * fx) * fy
    }

    private fun createTour(r: Request): JsonNode {
        val owner = r.requireUser().path("id").asText()
        val tour = (r.body as? ObjectNode ?: throw HttpError(400, "body must be a tour")).deepCopy()
        tour.put("id", "t${++lastTourNumber}").put("owner", owner).put("type", "tour").remove(listOf("localId", "meta"))
        tours.add(tour)
        touch(tour)
        return tourOf(tour)
    }

    private fun updateTour(r: Request): JsonNode {
        val tour = ownTour(r)
        val body = r.body as? ObjectNode ?: throw HttpError(400, "body must be a tour")
        tour.setAll<ObjectNode>(body.deepCopy().apply { remove(listOf("id", "owner", "localId", "meta")) })
        touch(tour)
        return tourOf(tour)
    }

    private fun ownTours(r: Request): List<ObjectNode> = r.requireUser().path("id").asText().let { owner ->
        tours.filter { it.path("owner").asText() == owner }
    }

    private fun ownTour(r: Request): ObjectNode =
        ownTours(r).firstOrNull { it.path("id").asText() == r.params[0] } ?: throw HttpError(404, "no tour ${r.params[0]}")

    private fun tourOf(tour: ObjectNode): ObjectNode = tour.deepCopy().apply { remove("owner") }.set("meta", meta(tour))

    private fun createPoi(r: Request): JsonNode {
        val owner = r.requireUser().path("id").asText()
        val poi = (r.body as? ObjectNode ?: throw HttpError(400, "body must be a point of interest")).deepCopy()
        poi.put("id", "up${++lastPoiNumber}").put("type", "poi").put("owner", owner).remove("localId")
        checkImages(poi, owner)
        pois.add(poi)
        touch(poi)
        return poiOf(poi)
    }

    private fun updatePoi(r: Request): JsonNode {
        val poi = ownPoi(r)
        val body = r.body as? ObjectNode ?: throw HttpError(400, "body must be a point of interest")
        poi.setAll<ObjectNode>(body.deepCopy().apply { remove(listOf("id", "type", "owner", "localId")) })
        checkImages(poi, poi.path("owner").asText())
        touch(poi)
        return poiOf(poi)
    }

    /** An image from its JSON and its picture, base64 in "data". */
    private fun createImage(r: Request): JsonNode {
        val owner = r.requireUser().path("id").asText()
        val body = r.body as? ObjectNode ?: throw HttpError(400, "body must be an image")
        val bytes = runCatching { Base64.getDecoder().decode(body.path("data").asText()) }.getOrNull()?.takeIf { it.isNotEmpty() }
            ?: throw HttpError(400, "data must hold the picture in base64")
        val image = body.deepCopy().apply { remove(listOf("data", "localId")) }.put("id", "ui${images.size + 1}").put("type", "image").put("owner", owner)
        images[image.path("id").asText()] = image
        pictures[image.path("id").asText()] = bytes
        touch(image)
        return image.deepCopy().apply { remove("owner") }
    }

    /**
     * The user's messages to their open beacon (a new one where none is open): those with a position are kept in
     * order, each naming the user as its buddy; with `lastMessage=true` the beacon is closed at its last message's time.
     */
    private fun beaconMessages(r: Request): JsonNode {
        val user = r.requireUser()
        val owner = user.path("id").asText()
        val messages = (r.body as? ArrayNode ?: throw HttpError(400, "body must be a list of messages")).toList()
        val positions = messages.filter { it.path("point").isObject }
        val open = beacons.lastOrNull { it.path("owner").asText() == owner && !it.has("ended") }
        val beacon = open ?: if (positions.isEmpty()) return result(true) else
            json.createObjectNode().put("id", "bb${++lastBeaconNumber}").put("type", "buddy_beacon").put("owner", owner).also { it.putArray("messages"); beacons.add(it) }
        positions.forEach { message ->
            (beacon["messages"] as ArrayNode).add((message as ObjectNode).deepCopy().apply {
                putObject("buddy").put("id", owner).put("type", "user").put("title", user.path("title").asText())
            })
        }
        if (r.query["lastMessage"] == "true") beacon.put("ended", messages.lastOrNull()?.path("messageDateTime")?.asText() ?: Instant.now().toString())
        touch(beacon)
        return result(true)
    }

    /** The positions the `buddies` (user ids) sent, over all their beacons, the latest first. */
    private fun beaconHistory(r: Request): JsonNode {
        r.requireUser()
        val buddies = r.list("buddies") ?: throw HttpError(400, "buddies must name users")
        return contentsOf(beacons.filter { it.path("owner").asText() in buddies }.flatMap { it.path("messages").toList() }
            .withIndex().sortedWith(compareByDescending<IndexedValue<JsonNode>> { it.value.path("messageDateTime").asText() }.thenByDescending { it.index })
            .map { it.value })
    }

    /** The beacons of the user's buddies: here every other user counts as one. */
    private fun buddyBeacons(r: Request): List<ObjectNode> = r.requireUser().path("id").asText().let { user ->
        beacons.filter { it.path("owner").asText() != user }
    }

    /** A beacon with its latest message, whether it has ended, and its lastModifiedAt. */
    private fun beaconOf(beacon: ObjectNode): ObjectNode = json.createObjectNode().put("id", beacon.path("id").asText()).put("type", "buddy_beacon").apply {
        beacon.path("messages").lastOrNull()?.let { set<JsonNode>("message", it) }
        beacon["ended"]?.let { set<JsonNode>("ended", it) }
        set<JsonNode>("meta", meta(beacon))
    }

    // --- helpers

    private fun ownPois(r: Request): List<ObjectNode> = r.requireUser().path("id").asText().let { owner ->
        pois.filter { it.path("owner").asText() == owner }
    }

    private fun ownPoi(r: Request): ObjectNode =
        ownPois(r).firstOrNull { it.path("id").asText() == r.params[0] } ?: throw HttpError(404, "no point of interest ${r.params[0]}")

    /** The point of interest with its lastModifiedAt added to the meta it has. */
    private fun poiOf(poi: ObjectNode): ObjectNode = poi.deepCopy().apply {
        (get("meta") as? ObjectNode ?: putObject("meta")).let { m -> (m.get("timestamp") as? ObjectNode ?: m.putObject("timestamp")).put("lastModifiedAt", (modified[poi] ?: started).toString()) }
    }

    /** A content may show only images its owner created here. */
    private fun checkImages(item: ObjectNode, owner: String) {
        (item.path("images") + listOfNotNull(item["primaryImage"]?.takeIf { it.isObject })).map { it.path("id").asText() }.forEach { id ->
            if (images[id]?.path("owner")?.asText() != owner) throw HttpError(400, "no image $id of the user")
        }
    }

    private fun content(id: String): ObjectNode = byId[id] ?: throw HttpError(404, "no content $id")

    /** An item that a user made or changed (a tour, a point of interest, a list, …), or a seeded content. */
    private fun contentOrTour(id: String): ObjectNode? = (tours + pois + synced).firstOrNull { it.path("id").asText() == id } ?: byId[id]

    private fun ownComments(r: Request): List<ObjectNode> = r.requireUser().path("id").asText().let { author ->
        comments.filter { it.path("author").path("id").asText() == author }
    }

    private fun ownComment(r: Request): ObjectNode =
        ownComments(r).firstOrNull { it.path("id").asText() == r.params[0] } ?: throw HttpError(404, "no comment ${r.params[0]}")

    /** The comment with its lastModifiedAt added to the meta it has (its createdAt). */
    private fun commentOf(comment: ObjectNode): ObjectNode = comment.deepCopy().apply {
        (get("meta") as? ObjectNode ?: putObject("meta")).let { m -> (m.get("timestamp") as? ObjectNode ?: m.putObject("timestamp")).put("lastModifiedAt", (modified[comment] ?: started).toString()) }
    }

    private fun ownOfflineMaps(r: Request): List<ObjectNode> = r.requireUser().path("id").asText().let { owner ->
        offlineMaps.filter { it.path("owner").asText() == owner }
    }

    private fun ownOfflineMap(r: Request): ObjectNode =
        ownOfflineMaps(r).firstOrNull { it.path("id").asText() == r.params[0] } ?: throw HttpError(404, "no offline map ${r.params[0]}")

    private fun offlineMapOf(map: ObjectNode): ObjectNode = map.deepCopy().apply { remove("owner") }.set("meta", meta(map))


    private fun challenge(id: String): ObjectNode =
        byId[id]?.takeIf { it.path("type").asText() == "challenge" } ?: throw HttpError(404, "no challenge $id")

    private fun participantOf(userId: String?, challengeId: String): ObjectNode? = participants.firstOrNull {
        it.path("challengeId").asText() == challengeId && it.path("user").path("id").asText() == userId
    }

    /** The challenge as `contents/<id>` gives it, with the user's participation and its lastModifiedAt. */
    /** The challenge with the participation, whose progress gains the share of the goal it has completed. */
    private fun withParticipant(challenge: ObjectNode, participant: ObjectNode): ObjectNode = challenge.deepCopy().apply {
        val copy = participant.deepCopy().set<ObjectNode>("meta", meta(participant))
        val progress = copy.path("progress") as? ObjectNode
        challenge.path("goal").fields().asSequence().firstOrNull { progress?.has("${it.key}Completed") == true }?.let { (key, goal) ->
            progress!!.put("percentageCompleted", minOf(100.0, progress.path("${key}Completed").asDouble() * 100 / goal.asDouble()))
        }
        set<JsonNode>("challengeParticipant", copy)
        set<JsonNode>("meta", meta(participant))
    }

    /** Marks a user or participant as changed now; always moves forward so a change is visible even within a millisecond. */
    private fun touch(node: ObjectNode) {
        val now = Instant.now().truncatedTo(ChronoUnit.MILLIS)
        modified[node] = maxOf(now, (modified[node] ?: started).plusMillis(1))
    }

    private fun meta(node: ObjectNode): ObjectNode = json.createObjectNode().apply {
        putObject("timestamp").put("lastModifiedAt", (modified[node] ?: started).toString())
    }

    private fun result(value: Boolean): JsonNode = json.createObjectNode().put("result", value)

    /** Private items (with an `owner`) are seen by their owner only. */
    private fun visibleTo(r: Request, item: JsonNode): Boolean = item["owner"]?.asText().let { it == null || it == r.userId }

    /** Items of the given types (null: all) whose point lies in `area`, sliced by `startIndex`/`count`. */
    private fun select(r: Request, types: List<String>?): List<ObjectNode> {
        val area = r.list("area")?.let(::Area)
        return page(r, contents.filter {
            (types == null || it.path("type").asText() in types) && (area == null || it in area) && visibleTo(r, it)
        })
    }

    private fun <T> page(r: Request, list: List<T>): List<T> {
        val start = r.int("startIndex", 0)
        val count = r.int("count", -1)
        if (start < 0) throw HttpError(400, "startIndex must not be negative")
        return list.drop(start).let { if (count < 0) it else it.take(count) }
    }

    private fun idsOf(items: List<JsonNode>): ObjectNode =
        json.createObjectNode().apply { putArray("ids").apply { items.forEach { add(it.path("id").asText()) } } }

    private fun get(path: String, handler: (Request) -> JsonNode) = Route("GET", Regex(path), handler)
    private fun post(path: String, handler: (Request) -> JsonNode) = Route("POST", Regex(path), handler)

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
        /** The kinds of content the users sync (route name to content type). */
        val SYNCED_TYPES = mapOf("baskets" to "basket", "foreign_baskets" to "basket", "gastronomies" to "gastronomy", "tasks" to "task",
            "tracks" to "track", "foreign_tracks" to "track")
        val SYNCED_KINDS = SYNCED_TYPES.keys.joinToString("|", "(", ")")
        /** The store's products (sku) and what they are for: a Pro level's label, or the product a premium content names. */
        val STORE_PRODUCTS = mapOf("pro_subscription" to "pro", "pro_plus_subscription" to "proplus", "tour_1" to "TOUR_1", "book_1" to "BOOK_1")
        val PRO_LEVELS = mapOf("pro" to 1, "proplus" to 2)
        val PREFIX = Regex("/api/v2/(?:project/[^/]+/)?(.*)")
        /** The app's own link scheme (its app_uri_scheme_generic), which the web pages' app links use. */
        const val APP_SCHEME = "zendelix"
        /** The project the banner's portal link names; the web pages serve any project alike. */
        const val PORTAL_PROJECT = "community"
        /** The host of the account-merge page's app links (the app's app_uri_host_viewranger). */
        const val PARTNER_HOST = "partner_account"
        val SNIPPET_KEYS = listOf(
            "id", "type", "title", "point", "category", "meta", "primaryImage", "length", "ascent", "duration",
            "goal", "startDateTime", "endDateTime", "participantsCount", "templateTitle", "challengeParticipant", "dangerLevel", "geometry",
            "protectedAreaInfo",
        )
    }
}

/** Runs the server on the port given as first argument (default 8080) until the process is stopped. */
fun main(args: Array<String>) {
    val server = PlatformServer(port = args.firstOrNull()?.toInt() ?: 8080).start()
    Runtime.getRuntime().addShutdownHook(Thread(server::stop))
    println(server.url)
    Thread.currentThread().join()
}
