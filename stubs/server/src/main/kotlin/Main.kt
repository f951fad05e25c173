// Part of the stand-in server for the app's hosts (api.example, sms-api.example, ...), used for local runs and tests only.
package stub

import java.io.FileInputStream
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.Headers
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/** One area of the server (sign-in, forum, chat, mall ...), each in its own file. */
interface Module {
    /** Answers a request this module owns, or returns null so the next module is asked. */
    fun handle(r: Req): MockResponse?
}

/** Asked in this order; the first non-null answer wins. A new module is one more line here. */
val modules: List<Module> = listOf(
    Auth,
    Location,
    Forum,
    Uploads,
    Mall,
    Chat,
    Interactions,
    People,
    Profile,
)

/** One request, as the modules see it. */
class Req(
    /** From `Host`, else `:authority`; lower-cased, port stripped. */
    val host: String,
    val method: String,
    /** Path as sent (still percent-encoded), without the query. */
    val path: String,
    /** Decoded query parameters (first value of each name; all values via raw.requestUrl). */
    val query: Map<String, String>,
    val headers: Headers,
    val body: ByteArray,
    /** The request as MockWebServer recorded it (body already read into [body]). */
    val raw: RecordedRequest,
) {
    val text: String by lazy { body.toString(Charsets.UTF_8) }

    /** The body parsed as a JSON object, or null if it is not one. */
    val json: JSONObject? by lazy {
        val t = text.trim()
        if (t.startsWith("{")) runCatching { JSONObject(t) }.getOrNull() else null
    }

    fun header(name: String): String? = headers[name]

    /** A field of the JSON body (numbers as text), else the query parameter; trimmed. */
    fun str(name: String): String? = (json?.optString(name, null) ?: query[name])?.trim()

    /** True when method, host and path are exactly these. */
    fun on(method: String, host: String, path: String) =
        this.method == method && this.host == host && this.path == path

    /** The user whose session id is in header `x-session-id`, or null if missing/unknown. */
    fun sessionUser(): User? = header("x-session-id")?.trim()?.takeIf { it.isNotEmpty() }?.let { Store.userForSession(it) }
}

/**
 * A JSON response. [body] may be a JSONObject/JSONArray, a Map or List (turned into JSON; map
 * entries whose value is null are left out, use JSONObject.NULL for an explicit null), or a
 * String that already is JSON.
 */
fun json(code: Int, body: Any?): MockResponse {
    val text = when (body) {
        is JSONObject, is JSONArray -> body.toString()
        is Map<*, *> -> JSONObject(body).toString()
        is Collection<*> -> JSONArray(body).toString()
        is String -> body
        else -> JSONObject.wrap(body).toString()
    }
    return MockResponse()
        .setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(text)
}

/** `{"success":false,"message":…}` with the given HTTP status. */
fun fail(code: Int, message: String) = json(code, mapOf("success" to false, "message" to message))

/** 401 for a missing or unknown `x-session-id`. */
fun notSignedIn() = fail(401, "登录已过期，请重新登录")

private fun hostOf(h: String?): String {
    val v = h?.trim()?.lowercase() ?: return ""
    return if (v.startsWith("[")) v.substringBefore("]") + "]" else v.substringBefore(":")
}

fun toReq(rr: RecordedRequest): Req {
    val url = rr.requestUrl
    val query = url?.queryParameterNames?.associateWith { url.queryParameter(it) ?: "" } ?: emptyMap()
    return Req(
        host = hostOf(rr.getHeader("Host") ?: rr.getHeader(":authority")),
        method = rr.method ?: "",
        path = (rr.path ?: "").substringBefore('?'),
        query = query,
        headers = rr.headers,
        body = rr.body.readByteArray(),
        raw = rr,
    )
}

class StubDispatcher(private val server: MockWebServer) : Dispatcher() {
    override fun dispatch(request: RecordedRequest): MockResponse {
        // MockWebServer queues every request it records; nobody reads that queue, so empty it.
        while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit
        val r = toReq(request)
        val resp = try {
            modules.firstNotNullOfOrNull { it.handle(r) } ?: fail(404, "not found")
        } catch (e: Exception) {
            e.printStackTrace()
            fail(500, "server error: $e")
        }
        println("${r.method} ${r.host}${r.path} -> ${resp.status.substringAfter(' ')}")
        return resp
    }
}

// Kept so the logger (and the level set on it) is not garbage-collected.
private val mockWebServerLog: Logger = Logger.getLogger(MockWebServer::class.java.name)

/**
 * Args (or system properties): keystore path (`stub.keystore`), keystore password
 * (`stub.keystorePassword`, default changeit). Also `stub.bind` (default 127.0.0.1) and
 * `stub.port` (default 443).
 */
fun main(args: Array<String>) {
    val keystore = args.getOrNull(0) ?: System.getProperty("stub.keystore")
        ?: error("PKCS12 keystore path needed: first argument or -Dstub.keystore=")
    val password = (args.getOrNull(1) ?: System.getProperty("stub.keystorePassword", "changeit")).toCharArray()
    val bind = System.getProperty("stub.bind", "127.0.0.1")
    val port = System.getProperty("stub.port", "443").toInt()

    val ks = KeyStore.getInstance("PKCS12").apply { FileInputStream(keystore).use { load(it, password) } }
    val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, password) }
    val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }

    mockWebServerLog.level = Level.WARNING // one line per request is printed by the dispatcher instead
    val server = MockWebServer()
    server.dispatcher = StubDispatcher(server)
    server.useHttps(ssl.socketFactory, false)
    server.start(InetAddress.getByName(bind), port)
    Runtime.getRuntime().addShutdownHook(Thread { server.shutdown() })

    for (u in Store.allUsers()) println("seed user ${u.id}: ${u.phone} / ${u.password} (${u.nicheng})")
    println("stand-in server ready on https://$bind:$port")
    CountDownLatch(1).await()
}
