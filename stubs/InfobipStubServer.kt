// Local stand-in for the Infobip SMS API (send, delivery reports, preview), used by tests and the start script.
package stubs

import com.example.data.api.InfobipDeliveryReport
import com.example.data.api.InfobipDetails
import com.example.data.api.InfobipPreviewItem
import com.example.data.api.InfobipPreviewRequest
import com.example.data.api.InfobipPreviewResponse
import com.example.data.api.InfobipReportsResponse
import com.example.data.api.InfobipResponseMessage
import com.example.data.api.InfobipSmsRequestEnvelope
import com.example.data.api.InfobipSmsResponseEnvelope
import com.example.data.api.InfobipStatus
import com.example.service.ContactImportHelper
import com.example.service.SmsCalculator
import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID

/**
 * Accepts messages with an "App <key>" Authorization header (any non-blank key, or only [apiKey]
 * when given). Each accepted message gets a final report: DELIVERED, or UNDELIVERABLE when the
 * destination is not a plausible phone number. Reports are handed out once, as the real API does.
 */
class InfobipStubServer(
    private val port: Int = 0,
    private val apiKey: String? = null
) {
    private val moshi = Moshi.Builder().build()
    private val sendRequest = moshi.adapter(InfobipSmsRequestEnvelope::class.java)
    private val sendResponse = moshi.adapter(InfobipSmsResponseEnvelope::class.java)
    private val reportsResponse = moshi.adapter(InfobipReportsResponse::class.java)
    private val previewRequest = moshi.adapter(InfobipPreviewRequest::class.java)
    private val previewResponse = moshi.adapter(InfobipPreviewResponse::class.java)

    private val pendingReports = mutableListOf<InfobipDeliveryReport>()
    private var server: HttpServer? = null

    val baseUrl: String get() = "http://127.0.0.1:${server?.address?.port ?: port}"

    /** Starts listening on 127.0.0.1 and returns the port. */
    fun start(): Int {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext("/") { handle(it) }
        http.start()
        server = http
        return http.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val header = exchange.requestHeaders.getFirst("Authorization").orEmpty()
        val key = header.removePrefix("App ").trim()
        val authorized = header.startsWith("App ") && key.isNotEmpty() && (apiKey == null || key == apiKey)
        val route = "${exchange.requestMethod} ${exchange.requestURI.path}"
        val (code, body) = try {
            when {
                !authorized -> 401 to """{"requestError":{"serviceException":{"messageId":"UNAUTHORIZED","text":"Invalid login details"}}}"""
                route == "POST /sms/3/messages" -> 200 to send(exchange.requestBody.readBytes().decodeToString())
                route == "GET /sms/3/reports" -> 200 to reports(query(exchange.requestURI.rawQuery))
                route == "POST /sms/1/preview" -> 200 to preview(exchange.requestBody.readBytes().decodeToString())
                else -> 404 to """{"requestError":{"serviceException":{"messageId":"NOT_FOUND","text":"$route"}}}"""
            }
        } catch (e: Exception) {
            400 to """{"requestError":{"serviceException":{"messageId":"BAD_REQUEST","text":"Bad request"}}}"""
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun send(json: String): String {
        val request = sendRequest.fromJson(json) ?: throw IllegalArgumentException("empty body")
        val bulkId = UUID.randomUUID().toString()
        val now = Instant.now().toString()
        val accepted = request.messages.flatMap { message ->
            val parts = SmsCalculator.calculateSegments(message.content.text).segmentCount
            message.destinations.map { destination ->
                val messageId = destination.messageId ?: UUID.randomUUID().toString()
                val reachable = ContactImportHelper.cleanPhoneNumber(destination.to).isNotBlank()
                // The final report is stored as soon as the message is accepted and is ready for
                // the next reports call. The real service adds a report only after the network
                // returns a status, and it bases the report on that status rather than on
                // ContactImportHelper.cleanPhoneNumber.
                synchronized(pendingReports) {
                    pendingReports.add(
                        InfobipDeliveryReport(
                            bulkId, messageId, destination.to,
                            if (reachable) DELIVERED else UNDELIVERABLE, now, Instant.now().toString(), parts
                        )
                    )
                }
                InfobipResponseMessage(messageId, destination.to, PENDING, InfobipDetails(parts))
            }
        }
        return sendResponse.toJson(InfobipSmsResponseEnvelope(bulkId, accepted))
    }

    private fun reports(params: Map<String, String>): String {
        val limit = params["limit"]?.toIntOrNull() ?: 50
        val results = synchronized(pendingReports) {
            pendingReports
                .filter { (params["bulkId"] ?: it.bulkId) == it.bulkId && (params["messageId"] ?: it.messageId) == it.messageId }
                .take(limit)
                .also { pendingReports.removeAll(it) }
        }
        return reportsResponse.toJson(InfobipReportsResponse(results))
    }

    private fun preview(json: String): String {
        val text = (previewRequest.fromJson(json) ?: throw IllegalArgumentException("empty body")).text
        val info = SmsCalculator.calculateSegments(text)
        // This always returns one preview item for the text as sent, whereas the real preview can
        // add items for transliteration or language settings.
        return previewResponse.toJson(
            InfobipPreviewResponse(text, listOf(InfobipPreviewItem(text, info.segmentCount, info.charactersRemaining)))
        )
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&')
        .filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private companion object {
        val PENDING = InfobipStatus(1, "PENDING", 26, "PENDING_ACCEPTED", "Message sent to next instance")
        val DELIVERED = InfobipStatus(3, "DELIVERED", 5, "DELIVERED_TO_HANDSET", "Message delivered to handset")
        val UNDELIVERABLE = InfobipStatus(2, "UNDELIVERABLE", 9, "UNDELIVERABLE_NOT_DELIVERED", "Message sent not delivered")
    }
}
