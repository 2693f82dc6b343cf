/*
 * Stand-in for the app's servers (its own API, the upstream catalogue and player API, the live-TV
 * playlists, DNS-over-HTTPS, posters and media), which can't be had here. An in-process HTTP server
 * on 127.0.0.1 that answers from Catalog; it never connects anywhere itself. Tests start it, point
 * the setting lanmeren.server at baseUrl, and steer it: edit the served config, take it down, make
 * the next requests to a path fail or answer late, and read which paths were requested.
 */
package stubs.server

import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class StandInServer private constructor(private val http: HttpServer, private val pool: ExecutorService) {

    val port: Int get() = http.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** While true every request is answered 503, as by a server that is down. */
    @Volatile
    var down = false

    private val media = StandInServer::class.java.getResourceAsStream("/stubs/server/sample.mp4")!!.use { it.readBytes() }
    private val segment = StandInServer::class.java.getResourceAsStream("/stubs/server/sample.ts")!!.use { it.readBytes() }
    private val catalog = Catalog.load(media.size)
    private val config: JsonObject = catalog.data.config.deepCopy()
    private val failures = HashMap<String, Int>()
    private val delays = HashMap<String, Long>()
    private val log = Collections.synchronizedList(mutableListOf<String>())

    /** Every request so far, oldest first, as path plus "?query" when there is one. */
    val requests: List<String> get() = synchronized(log) { log.toList() }

    fun requested(pathPrefix: String): Boolean = requests.any { it.startsWith(pathPrefix) }

    /** Edits the config that /api/v1/config serves (AppConfig JSON: maintenance, update, announcement, support). */
    fun updateConfig(edit: (JsonObject) -> Unit) = synchronized(config) { edit(config) }

    fun setMaintenance(enabled: Boolean) = updateConfig { it.getAsJsonObject("maintenance").addProperty("enabled", enabled) }

    fun setUpdate(latestVersionCode: Int, minVersionCode: Int = 1, force: Boolean = false) = updateConfig {
        it.getAsJsonObject("update").apply {
            addProperty("latest_version_code", latestVersionCode)
            addProperty("latest_version_name", "1.0.$latestVersionCode")
            addProperty("min_version_code", minVersionCode)
            addProperty("force_update", force)
        }
    }

    fun setAnnouncement(enabled: Boolean) = updateConfig { it.getAsJsonObject("announcement").addProperty("enabled", enabled) }

    /** The next [times] requests whose path starts with [pathPrefix] are answered 500. */
    fun failNext(pathPrefix: String, times: Int = 1) = synchronized(failures) { failures[pathPrefix] = times }

    /** The next request whose path starts with [pathPrefix] is answered after [ms] milliseconds. */
    fun delayNext(pathPrefix: String, ms: Long) = synchronized(delays) { delays[pathPrefix] = ms }

    fun stop() {
        http.stop(0)
        pool.shutdownNow()
    }

    private fun takeFailure(path: String): Boolean = synchronized(failures) {
        val prefix = failures.keys.firstOrNull { path.startsWith(it) && failures.getValue(it) > 0 } ?: return false
        failures[prefix] = failures.getValue(prefix) - 1
        true
    }

    private fun takeDelay(path: String): Long? = synchronized(delays) {
        delays.keys.firstOrNull { path.startsWith(it) }?.let { delays.remove(it) }
    }

    private class Request(val method: String, val path: String, val query: Map<String, String>, val host: String, val body: String, val range: String?) {
        fun int(name: String, default: Int) = query[name]?.toIntOrNull() ?: default
    }

    private class Reply(val status: Int, val type: String, val body: ByteArray, val headers: Map<String, String> = emptyMap())

    private fun json(value: Any, status: Int = 200) = Reply(status, "application/json; charset=utf-8", value.toString().toByteArray())

    private fun handle(exchange: HttpExchange) {
        try {
            val uri = exchange.requestURI
            log += uri.rawPath + (uri.rawQuery?.let { "?$it" } ?: "")
            takeDelay(uri.rawPath)?.let { Thread.sleep(it) }
            val reply = when {
                down -> json(obj("code" to 503, "message" to "service unavailable"), 503)
                takeFailure(uri.rawPath) -> json(obj("code" to 500, "message" to "internal error"), 500)
                else -> try {
                    route(Request(
                        exchange.requestMethod, uri.rawPath,
                        uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) },
                        exchange.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port",
                        exchange.requestBody.use { it.readBytes().decodeToString() },
                        exchange.requestHeaders.getFirst("Range")
                    ))
                } catch (e: Exception) {
                    json(obj("code" to 500, "message" to e.toString()), 500)
                }
            }
            exchange.responseHeaders.set("Content-Type", reply.type)
            reply.headers.forEach { (name, value) -> exchange.responseHeaders.set(name, value) }
            if (exchange.requestMethod == "HEAD") {
                exchange.responseHeaders.set("Content-Length", reply.body.size.toString())
                exchange.sendResponseHeaders(reply.status, -1)
            } else {
                exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
                exchange.responseBody.use { it.write(reply.body) }
            }
        } finally {
            exchange.close()
        }
    }

    private fun decode(text: String) = URLDecoder.decode(text, Charsets.UTF_8)

    private fun route(r: Request): Reply {
        val p = r.path
        val host = r.host
        val native = "/wefeed-h5api-bff"
        return when {
            // The app's own API
            p == "/api/v1/config" -> json(synchronized(config) { catalog.config(config, host) })
            p == "/api/v1/catalog" -> json(catalog.catalog(listOf("home", "2"), r.int("page", 1), r.int("limit", 6), host))
            p == "/api/v1/trending" -> json(catalog.catalog(listOf("home", "2"), r.int("page", 1), r.int("page_size", 6), host))
            p == "/api/v1/movies" -> json(catalog.catalog(listOf("2", "0"), r.int("page", 1), r.int("page_size", 6), host))
            p == "/api/v1/detail" -> (catalog.find(r.query["detail_path"]?.ifBlank { null }) ?: catalog.find(r.query["subject_id"]))
                ?.let { json(catalog.detail(it, host)) } ?: json(obj("code" to 404, "message" to "subject not found"), 404)
            p.startsWith("/api/v1/detail/") -> json(catalog.detailEnvelope(decode(p.removePrefix("/api/v1/detail/")), host))
            p == "/api/v1/stream" -> json(catalog.stream(catalog.find(r.query["subject_id"]) ?: catalog.find(r.query["detail_path"]), r.int("se", 0), r.int("ep", 0), host))
            p == "/api/v1/search" -> json(catalog.searchItems(r.query["q"].orEmpty(), host))
            // The upstream catalogue and player API
            p == "$native/home" -> json(catalog.operating("home", host))
            p == "$native/tab-operating" -> json(catalog.operating(r.query["tabId"].orEmpty(), host))
            p == "$native/app/sections" -> json(catalog.operating("2", host))
            p == "$native/subject/search" -> {
                val body = runCatching { gson.fromJson(r.body, JsonObject::class.java) }.getOrNull() ?: JsonObject()
                fun field(name: String) = body.get(name)?.takeIf { it.isJsonPrimitive }
                json(catalog.search(field("keyword")?.asString.orEmpty(), field("page")?.asInt ?: 1, field("perPage")?.asInt ?: 20, host))
            }
            p == "$native/detail" -> json(catalog.detailEnvelope(r.query["detailPath"], host))
            p == "$native/media-player/get-domain" -> json(obj("code" to 0, "message" to "ok", "data" to "http://$host"))
            p == "$native/subject/play" -> json(catalog.play(catalog.find(r.query["subjectId"]) ?: catalog.find(r.query["detailPath"]), r.int("se", 0), r.int("ep", 0), host))
            // DNS-over-HTTPS: every name is this machine
            p == "/dns-query" || p == "/resolve" -> json(obj("Status" to 0, "Answer" to listOf(
                obj("name" to r.query["name"].orEmpty(), "type" to 1, "TTL" to 300, "data" to "127.0.0.1")
            )))
            // Live-TV playlists, e.g. /iptv/countries/in.m3u
            p.startsWith("/iptv/") && p.endsWith(".m3u") -> catalog.playlist(p.substringAfterLast('/').removeSuffix(".m3u"), host)
                ?.let { Reply(200, "audio/x-mpegurl", it.toByteArray()) } ?: json(obj("code" to 404, "message" to "no such playlist"), 404)
            // Every path under /media/ or /live/ gets the same sample MP4, whatever title, season,
            // episode, resolution or channel the path names. A real media host serves each stream
            // its own file, so every stream here plays identical content.
            p.startsWith("/media/") || p.startsWith("/live/") -> media(r.range)
            // Any HLS stream, e.g. a built-in channel's index.m3u8: one MPEG-TS segment beside the playlist
            p.endsWith(".m3u8") -> Reply(200, "application/vnd.apple.mpegurl",
                "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:1.05,\nsegment0.ts\n#EXT-X-ENDLIST\n".toByteArray())
            // Any path ending in .ts gets the one sample segment, whatever its name or folder. A
            // real HLS host serves the segment file that the path names.
            p.endsWith(".ts") -> Reply(200, "video/mp2t", segment)
            // Anything under /posters/, and any path ending in png, jpg, jpeg or webp, gets a
            // generated PNG sent as image/png. A .jpg or .webp request therefore receives PNG
            // bytes, not the format its extension names, as a real image host would serve.
            p.startsWith("/posters/") || p.substringAfterLast('.').lowercase() in setOf("png", "jpg", "jpeg", "webp") ->
                Reply(200, "image/png", poster(p))
            else -> json(obj("code" to 404, "message" to "not found"), 404)
        }
    }

    /** The sample MP4, whole or from a "bytes=N-" or "bytes=N-M" range. */
    private fun media(range: String?): Reply {
        val ranges = mapOf("Accept-Ranges" to "bytes")
        val match = range?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it.trim()) } ?: return Reply(200, "video/mp4", media, ranges)
        val (first, last) = match.destructured
        val start = first.toIntOrNull() ?: (media.size - (last.toIntOrNull() ?: 0)).coerceAtLeast(0)
        val end = (if (first.isEmpty()) null else last.toIntOrNull())?.coerceAtMost(media.size - 1) ?: (media.size - 1)
        if (start >= media.size || start > end) return Reply(416, "video/mp4", ByteArray(0), ranges + ("Content-Range" to "bytes */${media.size}"))
        return Reply(206, "video/mp4", media.copyOfRange(start, end + 1), ranges + ("Content-Range" to "bytes $start-$end/${media.size}"))
    }

    companion object {
        /** Starts the server on 127.0.0.1 at [port], or at a free port when it is 0. */
        fun start(port: Int = 0): StandInServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
            val pool = Executors.newCachedThreadPool { task -> Thread(task, "stand-in-server").apply { isDaemon = true } }
            http.executor = pool
            val server = StandInServer(http, pool)
            http.createContext("/") { server.handle(it) }
            http.start()
            return server
        }
    }
}

/** Starts the server alone on the port given (8099 by default) and serves until stopped. */
fun main(args: Array<String>) {
    val server = StandInServer.start(args.firstOrNull()?.toIntOrNull() ?: 8099)
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println("Stand-in server at ${server.baseUrl}")
    Thread.currentThread().join()
}
