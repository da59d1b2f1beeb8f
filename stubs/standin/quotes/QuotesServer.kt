/*
 * Stand-in for the quotes server (which can't be had) that api/ApiClient and com.garvenia.data.api.Api call at
 * the address of the setting R.string.quotes_api_url. A plain JVM HTTP server on this machine:
 * - POST api/v1/oauth/signup: gives a guest a new key (responseData.vAuthKey);
 * - GET api/v1/quotes/list: the categories and their quotes, read from a plain data file of
 *   "category<TAB>quote" lines (quotes.txt beside this file).
 * Each request must carry the signing headers nonce, timestamp and token, the token being the SHA-256 hex of
 * nonce + timestamp (as utils.Encrypt makes it); quotes/list also needs a vAuthKey this server gave out.
 * Run: QuotesServerKt [port] [data file]
 */
package standin.quotes

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class QuotesServer(port: Int, private val dataFile: File) {

    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val guestKeys = ConcurrentHashMap.newKeySet<String>()

    init {
        server.createContext("/api/v1/oauth/signup") { exchange -> handle(exchange, "POST") { signUp(exchange) } }
        server.createContext("/api/v1/quotes/list") { exchange ->
            handle(exchange, "GET") {
                if (exchange.requestHeaders.getFirst("vAuthKey") in guestKeys) 200 to quotesList()
                else 401 to failure(401, "Unknown vAuthKey")
            }
        }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange, method: String, answer: () -> Pair<Int, Map<String, Any?>>) {
        val (code, body) = when {
            exchange.requestMethod != method -> 405 to failure(405, "Method not allowed")
            !signed(exchange) -> 401 to failure(401, "Bad signature")
            else -> try {
                answer()
            } catch (e: Exception) {
                500 to failure(500, e.toString())
            }
        }
        val bytes = Gson().toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun signed(exchange: HttpExchange): Boolean {
        val nonce = exchange.requestHeaders.getFirst("nonce") ?: return false
        val timestamp = exchange.requestHeaders.getFirst("timestamp") ?: return false
        val token = exchange.requestHeaders.getFirst("token") ?: return false
        return nonce.isNotEmpty() && timestamp.toLongOrNull() != null && token == sha256(nonce + timestamp)
    }

    private fun signUp(exchange: HttpExchange): Pair<Int, Map<String, Any?>> {
        val form = exchange.requestBody.bufferedReader().readText().split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val deviceToken = form["vDeviceToken"]
        if (deviceToken.isNullOrEmpty()) return 400 to failure(400, "vDeviceToken is required")
        val key = UUID.randomUUID().toString()
        guestKeys.add(key)
        val user = mapOf(
            "iUserId" to guestKeys.size, "vName" to form["vName"], "tiUserType" to form["tiUserType"]?.toIntOrNull(),
            "vGuestId" to deviceToken, "vAuthKey" to key, "tiSubscrptionStatus" to 0
        )
        return 200 to mapOf("responseCode" to 200, "responseMessage" to "Signed up", "responseData" to user)
    }

    private fun quotesList(): Map<String, Any?> {
        val categories = LinkedHashMap<String, MutableList<String>>()
        dataFile.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") && it.contains('\t') }
            .forEach { categories.getOrPut(it.substringBefore('\t').trim()) { mutableListOf() }.add(it.substringAfter('\t').trim()) }
        var quoteId = 0
        val data = categories.entries.mapIndexed { index, (category, quotes) ->
            mapOf(
                "iCategoryId" to index + 1, "vCategoryName" to category, "iOrderNo" to (index + 1).toString(),
                "quotesList" to quotes.map { mapOf("iQuotesId" to ++quoteId, "vQuotesName" to it, "isFavourite" to "0") }
            )
        }
        return mapOf("responseCode" to 200, "responseMessage" to "Quotes list", "reponse_data" to data)
    }

    private fun failure(code: Int, message: String): Map<String, Any?> =
        mapOf("responseCode" to code, "responseMessage" to message)

    private fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 18086
    QuotesServer(port, File(args.getOrNull(1) ?: "stubs/standin/quotes/quotes.txt")).start()
    println("Quotes stand-in server on http://127.0.0.1:$port/api/v1/")
}
