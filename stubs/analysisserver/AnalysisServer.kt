// Stand-in for the analysis server (the maker's machine-learning service can't be had here).
// It serves the app's three calls over HTTP on 127.0.0.1, under /covidtest/ like the real address.
// Its rule for an upload, in place of the model:
//   - an empty cough recording gives "udef" with chance 0.0 (too poor to analyse);
//   - otherwise chance = 0.10 for each symptom sent as true, plus 0.05 when a phrase was sent;
//     below 0.45 the status is "low", from 0.45 to 0.50 "udef", above 0.50 "high".
package analysisserver

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class AnalysisServer(private val version: String, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val issued = ConcurrentHashMap.newKeySet<String>()

    /** The diagnosis reported through `status`, by uuid. */
    val answers = ConcurrentHashMap<String, Boolean>()

    /** Every upload's form fields, by part name (file parts hold their bytes as ISO-8859-1 text). */
    val uploads = CopyOnWriteArrayList<Map<String, String>>()

    val url: String get() = "http://127.0.0.1:${server.address.port}/covidtest/"

    init {
        server.createContext("/covidtest/version/") { exchange ->
            reply(exchange, 200, JsonObject().apply { addProperty("version", version) })
        }
        server.createContext("/covidtest/upload") { upload(it) }
        server.createContext("/covidtest/status") { status(it) }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun upload(exchange: HttpExchange) {
        val form = parts(exchange)
        val cough = form["cough"]
        val deviceId = form["device_id"]
        if (cough == null || deviceId == null) {
            return reply(exchange, 400, error("cough and device_id are required"))
        }
        uploads.add(form)
        val symptoms = JsonParser().parse(form["symptoms"] ?: "{}").asJsonObject
        val tenths = symptoms.entrySet().count { it.value.asBoolean } * 10 + (if ("phrase" in form) 5 else 0)
        val chance = if (cough.isEmpty()) 0.0 else tenths / 100.0
        val status = when {
            cough.isEmpty() -> "udef"
            chance < 0.45 -> "low"
            chance <= 0.50 -> "udef"
            else -> "high"
        }
        val uuid = UUID.randomUUID().toString()
        issued.add(uuid)
        reply(exchange, 200, JsonObject().apply {
            addProperty("covid_status", status)
            addProperty("covid_chance", chance)
            addProperty("device_id", deviceId)
            addProperty("uuid", uuid)
        })
    }

    private fun status(exchange: HttpExchange) {
        val body = JsonParser().parse(String(exchange.requestBody.readBytes(), Charsets.UTF_8)).asJsonObject
        val uuid = body.get("uuid")?.asString
        if (uuid == null || uuid !in issued) {
            return reply(exchange, 404, error("unknown uuid"))
        }
        answers[uuid] = body.get("checkbox").asBoolean
        reply(exchange, 200, JsonObject().apply { addProperty("uuid", uuid) })
    }

    // Splits a multipart/form-data body into its parts, by the boundary its Content-Type names.
    private fun parts(exchange: HttpExchange): Map<String, String> {
        val type = exchange.requestHeaders.getFirst("Content-Type") ?: ""
        val boundary = "--" + type.substringAfter("boundary=", "").trim('"')
        val body = String(exchange.requestBody.readBytes(), Charsets.ISO_8859_1)
        if (boundary == "--") return emptyMap()
        return body.split(boundary).filter { "\r\n\r\n" in it }.associate { part ->
            val head = part.substringBefore("\r\n\r\n")
            val name = Regex("; name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: ""
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
        }
    }

    private fun error(message: String) = JsonObject().apply { addProperty("error", message) }

    private fun reply(exchange: HttpExchange, code: Int, json: JsonObject) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
