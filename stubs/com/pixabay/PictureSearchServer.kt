// Stand-in for the web picture-search service (a Pixabay-style "GET /api/" search, not reachable here): a
// plain JVM HTTP server on this machine that answers searches from the local pictures in a folder
// (stubs/com/pixabay/pictures by default) and serves those pictures. A picture's tags are the words of its
// file name ("red-apple.png" -> "red, apple"), its type is "photo". Parameters read: key (must equal the
// server's key), q (every word must be among the tags; none lists all), image_type ("all" or the type),
// page (1-based, 20 hits a page), pretty. Start: PictureSearchServer(...).start(), or main [port] [key] [folder].
package com.pixabay

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class PictureSearchServer(
    private val pictures: File = File("stubs/com/pixabay/pictures"),
    private val key: String = "",
    port: Int = 8093
) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/api/") { search(it) }
        server.createContext("/pictures/") { picture(it) }
    }

    fun start(): PictureSearchServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun search(exchange: HttpExchange) {
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        if (query["key"] != key) return reply(exchange, 400, "text/plain", "[ERROR 400] \"key\" is missing or invalid.".toByteArray())
        val words = (query["q"] ?: "").lowercase().split(Regex("[\\s+]+")).filter { it.isNotEmpty() }
        val type = query["image_type"] ?: "all"
        val page = query["page"]?.toIntOrNull() ?: 1
        val found = (pictures.listFiles() ?: arrayOf()).filter { it.isFile }.sortedBy { it.name }.mapNotNull { file ->
            val tags = file.nameWithoutExtension.lowercase().split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }
            if ((type != "all" && type != "photo") || !tags.containsAll(words)) return@mapNotNull null
            mapOf(
                "id" to file.name.hashCode(), "type" to "photo", "tags" to tags.joinToString(", "),
                "previewURL" to "${url}pictures/${file.name}", "webformatURL" to "${url}pictures/${file.name}"
            )
        }
        val hits = found.drop((page - 1).coerceAtLeast(0) * PER_PAGE).take(PER_PAGE)
        val gson = if (query["pretty"] == "true") GsonBuilder().setPrettyPrinting().create() else GsonBuilder().create()
        val body = gson.toJson(mapOf("total" to found.size, "totalHits" to found.size, "hits" to hits))
        reply(exchange, 200, "application/json", body.toByteArray())
    }

    private fun picture(exchange: HttpExchange) {
        val file = File(pictures, exchange.requestURI.path.substringAfterLast("/"))
        if (!file.isFile) return reply(exchange, 404, "text/plain", "not found".toByteArray())
        val type = if (file.extension.lowercase() == "png") "image/png" else "image/jpeg"
        reply(exchange, 200, type, file.readBytes())
    }

    private fun reply(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    companion object {
        const val PER_PAGE = 20
    }
}

fun main(args: Array<String>) {
    val server = PictureSearchServer(
        args.getOrNull(2)?.let { File(it) } ?: File("stubs/com/pixabay/pictures"),
        args.getOrNull(1) ?: "",
        args.getOrNull(0)?.toInt() ?: 8093
    ).start()
    println("picture search stand-in at ${server.url}api/")
}
