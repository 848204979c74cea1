package server

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.StringReader
import java.net.URLDecoder
import java.security.MessageDigest
import javax.imageio.ImageIO

/**
 * The stand-in for the app's API server, on this machine. It serves the REST API under /api/v1/,
 * the chat WebSocket at /api/v1/message/user/get, Qiniu-style form uploads at /upload/ (files are
 * served back from /upload/<key>), the images that data.json names at /images/, the pay column
 * description page at /api/v1/series/detail/get/<id>, and the article page at /post/<id> (the
 * token may come as a cookie named *_jwt_token).
 *
 * Tests: `val server = StandInServer(); val baseUrl = server.start()`, point the app at it with
 * `System.setProperty("api.base.url", baseUrl)`, and `server.shutdown()` at the end.
 */
class StandInServer(val store: Store = Store.load()) {
    private val server = MockServer()
    private val routes = mutableMapOf<String, Route>()
    /** open chat sockets, each with the (user, other end) pairs that its frames named */
    private val sockets = mutableMapOf<WebSocket, MutableSet<Pair<Int, Int>>>()

    lateinit var baseUrl: String
        private set

    init {
        Handlers(this).register()
    }

    /** Starts on the given port (0: any free port) and returns the API base URL. */
    fun start(port: Int = 0): String {
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        })
        server.start(port)
        baseUrl = server.url("/api/v1/").toString()
        return baseUrl
    }

    fun shutdown() = server.shutdown()

    val port: Int get() = server.port

    /* For tests */

    /** The last code sent to a phone number or mail address, or null. */
    fun lastCode(phoneOrMail: String): String? = synchronized(store) { store.codes.lastOrNull { it.target == phoneOrMail }?.code }

    /** Signs a user in without a password and returns the token to send as Bearer. */
    fun login(userId: Int): String = synchronized(store) { store.newToken(userId) }

    /** Orders created by purchaseOrderInsert; they stay unpaid unless markPaid is called. */
    fun orders(): List<SOrder> = synchronized(store) { store.orders.toList() }

    /** Pays an order, as the payment provider's callback would: the column is then purchased. */
    fun markPaid(orderNo: String): Boolean = synchronized(store) {
        val order = store.orders.firstOrNull { it.order_no == orderNo && !it.paid } ?: return false
        order.paid = true
        order.coupon_id?.let { id -> store.data.user_coupons.firstOrNull { it.id == id }?.used = true }
        store.data.purchases.add(SPurchase(order.user_id, order.series_id, store.now(), "order"))
        true
    }

    /** API routes ("GET article/info/get", say) that answer 500, as a failing server would, while they are in this set. */
    val failing: MutableSet<String> = java.util.Collections.synchronizedSet(mutableSetOf())

    /** Usage events posted by the app. */
    fun events(): List<JsonObject> = synchronized(store) { store.events.toList() }

    /* Routing */

    class Route(val method: String, val handler: (Call) -> Reply)

    class Reply(val status: Int, val body: String, val contentType: String = "application/json; charset=utf-8")

    fun get(path: String, handler: (Call) -> Reply) { routes["GET $path"] = Route("GET", handler) }
    fun post(path: String, handler: (Call) -> Reply) { routes["POST $path"] = Route("POST", handler) }

    fun fileUrl(key: String): String = server.url("/upload/").toString() + key

    private fun handle(request: RecordedRequest): MockResponse {
        val url: HttpUrl = request.requestUrl
        val path = url.encodedPath()
        if (path.startsWith("/upload")) return upload(request, path)
        if (path.startsWith("/images/")) return image(path)
        if (!path.startsWith("/api/v1/") && !path.startsWith("/post/")) return MockResponse().setResponseCode(404)
        val route = path.removePrefix("/api/v1/").removePrefix("/").trimEnd('/')
        if (route == "message/user/get") return webSocket(request)
        if ("${request.method} $route" in failing) return MockResponse().setResponseCode(500)
        val reply = try {
            val r = routes["${request.method} $route"]
            when {
                r != null -> synchronized(store) { r.handler(Call(this, request, url)) }
                routes.containsKey("GET $route") || routes.containsKey("POST $route") ->
                    Reply(405, json("error" to 405, "msg" to "method not allowed").toString())
                else -> prefixRoute(request, route)
            }
        } catch (e: BadRequest) {
            Reply(200, json("error" to 400, "msg" to e.message).toString())
        } catch (e: Exception) {
            Reply(500, json("error" to 500, "msg" to e.toString()).toString())
        }
        return MockResponse().setResponseCode(reply.status).setHeader("Content-Type", reply.contentType)
            .setBody(reply.body.replace(IMAGE_HOST, server.url("/images/").toString()))
    }

    /* Images: data.json names them under IMAGE_HOST, and they are served here as solid placeholders, one colour a kind */

    private val imageColors = mapOf("banner" to 0x4A7FB5, "series" to 0x3A9E9A, "topic" to 0xB5734A, "ad" to 0x9B6BB5,
        "avatar" to 0xE0904A, "app" to 0x5AA469, "flag" to 0xC94A4A)

    private fun image(path: String): MockResponse {
        val kind = path.removePrefix("/images/").substringBefore('/')
        val color = imageColors[kind] ?: return MockResponse().setResponseCode(404)
        val (width, height) = if (kind in setOf("avatar", "app", "flag")) 120 to 120 else 320 to 180
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { this.color = Color(color); fillRect(0, 0, width, height); dispose() }
        val format = if (path.endsWith(".png")) "png" else "jpeg"
        val bytes = ByteArrayOutputStream().also { ImageIO.write(image, format, it) }.toByteArray()
        return MockResponse().setHeader("Content-Type", "image/$format").setBody(okio.Buffer().write(bytes))
    }

    /** Routes whose last segment is a parameter: series/detail/get/{id}. */
    private fun prefixRoute(request: RecordedRequest, route: String): Reply {
        val id = route.substringAfterLast('/').toIntOrNull()
        val prefix = route.substringBeforeLast('/')
        val r = routes["${request.method} $prefix/{id}"]
        if (id != null && r != null) return synchronized(store) { r.handler(Call(this, request, request.requestUrl, id)) }
        return Reply(404, json("error" to 404, "msg" to "not found").toString())
    }

    /* Uploads: multipart fields token, key, file (Qiniu form upload) */

    private fun upload(request: RecordedRequest, path: String): MockResponse {
        if (request.method == "GET") {
            val key = URLDecoder.decode(path.removePrefix("/upload/"), "UTF-8")
            val bytes = synchronized(store) { store.files[key] }
                ?: return MockResponse().setResponseCode(404)
            val type = if (key.endsWith(".png")) "image/png" else "image/jpeg"
            return MockResponse().setHeader("Content-Type", type).setBody(okio.Buffer().write(bytes))
        }
        val parts = Multipart.parse(request.getHeader("Content-Type"), request.body.readByteArray())
        val token = parts["token"]?.let { String(it.data) }
        val key = parts["key"]?.let { String(it.data) }
        val file = parts["file"]
        fun fail(code: Int, msg: String) = MockResponse().setResponseCode(code)
            .setHeader("Content-Type", "application/json").setHeader("X-Reqid", reqId())
            .setBody(json("error" to msg).toString())
        if (token == null || file == null) return fail(400, "token and file are required")
        val scope = try {
            val policy = JsonParser().parse(String(java.util.Base64.getUrlDecoder().decode(token.split(":")[2]))).asJsonObject
            if (policy["deadline"].asInt < store.now()) return fail(401, "expired token")
            policy["scope"].asString.removePrefix("standin:")
        } catch (e: Exception) {
            return fail(401, "bad token")
        }
        val storedKey = key ?: scope
        if (storedKey != scope) return fail(403, "key doesn't match token")
        synchronized(store) { store.files[storedKey] = file.data }
        val hash = MessageDigest.getInstance("SHA-1").digest(file.data).joinToString("") { "%02x".format(it) }
        return MockResponse().setHeader("Content-Type", "application/json").setHeader("X-Reqid", reqId())
            .setBody(json("key" to storedKey, "hash" to hash).toString())
    }

    private fun reqId() = java.lang.Long.toHexString(System.nanoTime())

    /* Chat WebSocket: pushes {"error":0,"data":[Conversation]} to the chats open between a message's two users */

    private fun webSocket(request: RecordedRequest): MockResponse {
        if (!"websocket".equals(request.getHeader("Upgrade"), ignoreCase = true)) {
            return MockResponse().setResponseCode(400).setBody("websocket only")
        }
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // A frame that is strict JSON names the socket's user (sender_id) and the other end of its chat (receive_id).
                val frame = strictJson(text) ?: return
                if (frame.has("sender_id") && frame.has("receive_id")) synchronized(sockets) {
                    sockets.getOrPut(webSocket) { mutableSetOf() }.add(frame["sender_id"].asInt to frame["receive_id"].asInt)
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                removeSocket(webSocket)
                webSocket.close(1000, null)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                removeSocket(webSocket)
            }
        })
    }

    private fun strictJson(text: String): JsonObject? = try {
        val reader = JsonReader(StringReader(text)).apply { isLenient = false }
        val element: JsonElement = com.google.gson.internal.Streams.parse(reader)
        if (reader.peek() != com.google.gson.stream.JsonToken.END_DOCUMENT) null else element as? JsonObject
    } catch (e: Exception) {
        null
    }

    private fun removeSocket(webSocket: WebSocket) = synchronized(sockets) { sockets.remove(webSocket) }

    /** Sends a text frame to every open socket of userId whose frames named peerId as the other end. */
    fun push(userId: Int, peerId: Int, text: String) {
        val targets = synchronized(sockets) { sockets.filterValues { (userId to peerId) in it }.keys.toList() }
        targets.forEach { it.send(text) }
    }

    /** Number of open chat sockets whose frames named userId as their user. */
    fun socketCount(userId: Int): Int = synchronized(sockets) { sockets.values.count { pairs -> pairs.any { it.first == userId } } }
}

/**
 * MockWebServer extends JUnit's ExternalResource, which only the test class path has, so the
 * server is reached by reflection here and compiles on the main class path.
 */
private class MockServer {
    private val type = Class.forName("okhttp3.mockwebserver.MockWebServer")
    private val instance = type.getDeclaredConstructor().newInstance()

    fun setDispatcher(dispatcher: Dispatcher) { type.getMethod("setDispatcher", Dispatcher::class.java).invoke(instance, dispatcher) }
    fun start(port: Int) { type.getMethod("start", Int::class.javaPrimitiveType).invoke(instance, port) }
    fun url(path: String): HttpUrl = type.getMethod("url", String::class.java).invoke(instance, path) as HttpUrl
    val port: Int get() = type.getMethod("getPort").invoke(instance) as Int
    fun shutdown() { type.getMethod("shutdown").invoke(instance) }
}

/** The host under which data.json names its images */
const val IMAGE_HOST = "https://images.example/"

class BadRequest(message: String) : Exception(message)

/** One request: its parameters, its body and the signed-in user. */
class Call(val server: StandInServer, val request: RecordedRequest, val url: HttpUrl, val pathId: Int? = null) {
    val store = server.store
    val bodyText: String = request.body.readUtf8()

    /** JSON body, or form fields as strings */
    val body: JsonObject by lazy {
        val type = request.getHeader("Content-Type") ?: ""
        when {
            type.startsWith("application/x-www-form-urlencoded") -> JsonObject().also { o ->
                bodyText.split('&').filter { it.isNotEmpty() }.forEach {
                    o.addProperty(URLDecoder.decode(it.substringBefore('='), "UTF-8"),
                        URLDecoder.decode(it.substringAfter('=', ""), "UTF-8"))
                }
            }
            bodyText.isBlank() -> JsonObject()
            else -> try { JsonParser().parse(bodyText).asJsonObject } catch (e: Exception) { throw BadRequest("bad JSON body") }
        }
    }

    val viewer: SUser? = store.userOfToken(request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
        ?: request.getHeader("Cookie")?.split(';')?.map { it.trim() }?.firstOrNull { it.substringBefore('=').endsWith("_jwt_token") }?.substringAfter('='))
    val render = Render(store, viewer, server::fileUrl)

    fun q(name: String): String? = url.queryParameter(name)
    fun qi(name: String, default: Int): Int = q(name)?.toIntOrNull() ?: default
    fun qi(name: String): Int = q(name)?.toIntOrNull() ?: throw BadRequest("$name is required")

    fun s(name: String): String? = body[name]?.takeIf { !it.isJsonNull }?.asString
    fun i(name: String): Int? = body[name]?.takeIf { !it.isJsonNull }?.asString?.toIntOrNull()
    fun b(name: String): Boolean? = body[name]?.takeIf { !it.isJsonNull }?.asBoolean
    fun si(name: String): Int = i(name) ?: throw BadRequest("$name is required")
    fun ss(name: String): String = s(name) ?: throw BadRequest("$name is required")

    /* Replies */

    fun reply(o: JsonElement, status: Int = 200) = StandInServer.Reply(status, o.toString())

    /** FetchResult(msg, error, data) */
    fun ok(data: Any? = null) = reply(json("error" to 0, "msg" to "", "data" to data))

    fun fail(error: Int, msg: String) = reply(json("error" to error, "msg" to msg))

    /** A flat model that has no error key: not found is an HTTP 404. */
    fun notFound(msg: String) = reply(json("error" to 404, "msg" to msg), 404)

    fun html(text: String) = StandInServer.Reply(200, text, "text/html; charset=utf-8")

    /** Runs block for the signed-in user, else answers error 401 "请先登录". */
    fun signedIn(block: (SUser) -> StandInServer.Reply): StandInServer.Reply =
        viewer?.let(block) ?: fail(401, "请先登录")
}

/** Pages a list by offset and limit. */
fun <T> List<T>.page(offset: Int, limit: Int): List<T> = drop(maxOf(offset, 0)).take(maxOf(limit, 0))

object Multipart {
    class Part(val name: String, val filename: String?, val data: ByteArray)

    fun parse(contentType: String?, body: ByteArray): Map<String, Part> {
        val boundary = contentType?.split(';')?.map { it.trim() }?.firstOrNull { it.startsWith("boundary=") }
            ?.removePrefix("boundary=")?.trim('"') ?: return emptyMap()
        val delimiter = "--$boundary".toByteArray()
        val parts = mutableMapOf<String, Part>()
        var start = indexOf(body, delimiter, 0)
        while (start >= 0) {
            var from = start + delimiter.size
            if (from + 1 < body.size && body[from] == '-'.code.toByte() && body[from + 1] == '-'.code.toByte()) break
            from += 2 // CRLF
            val next = indexOf(body, delimiter, from)
            if (next < 0) break
            val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), from)
            if (headerEnd in 0 until next) {
                val headers = String(body, from, headerEnd - from)
                val disposition = headers.lines().firstOrNull { it.startsWith("Content-Disposition", true) } ?: ""
                val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                val filename = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                val dataEnd = next - 2 // CRLF before the delimiter
                if (name != null) parts[name] = Part(name, filename, body.copyOfRange(headerEnd + 4, maxOf(dataEnd, headerEnd + 4)))
            }
            start = next
        }
        return parts
    }

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - pattern.size) {
            for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }
}

/** Starts the stand-in server alone: `StandInServerKt [port]`; prints the API base URL. */
fun main(args: Array<String>) {
    val server = StandInServer()
    val url = server.start(args.firstOrNull()?.toInt() ?: 8080)
    println("Stand-in API server: $url")
    println("Start the app with -Dapi.base.url=$url")
    Thread.currentThread().join()
}
