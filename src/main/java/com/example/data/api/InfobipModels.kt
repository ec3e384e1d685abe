/*
 * Holds the JSON shapes for sending SMS, reading delivery reports and previewing message text. A
 * send request wraps messages, each with its content and one or more destinations, and the reply
 * lists a status per destination. Nullable fields with defaults let missing keys parse, while
 * fields without a default must appear in the JSON.
 */
package com.example.data.api

import com.squareup.moshi.JsonClass

/**
 * Request and response bodies of [InfobipApiService]. Parameter order must match the options order
 * of each checked-in *JsonAdapter, which builds these classes positionally.
 */
@JsonClass(generateAdapter = true)
data class InfobipSmsRequestEnvelope(
    val messages: List<InfobipSmsMessage>,
    val options: InfobipSmsOptions? = null
)

/**
 * With Moshi's default writer a null sender is left out of the request rather than sent as null.
 */
@JsonClass(generateAdapter = true)
data class InfobipSmsMessage(
    val sender: String? = null,
    val destinations: List<InfobipDestination>,
    val content: InfobipSmsContent
)

@JsonClass(generateAdapter = true)
data class InfobipDestination(
    val to: String,
    val messageId: String? = null
)

@JsonClass(generateAdapter = true)
data class InfobipSmsContent(
    val text: String
)

@JsonClass(generateAdapter = true)
data class InfobipSmsOptions(
    val includeSmsCountInResponse: Boolean = false
)

@JsonClass(generateAdapter = true)
data class InfobipSmsResponseEnvelope(
    val bulkId: String? = null,
    val messages: List<InfobipResponseMessage>? = null
)

/**
 * messageId, destination and status have no default, so a reply item lacking one makes the whole
 * envelope fail to parse.
 */
@JsonClass(generateAdapter = true)
data class InfobipResponseMessage(
    val messageId: String,
    val destination: String,
    val status: InfobipStatus,
    val details: InfobipDetails? = null
)

/**
 * groupName is the coarse state ("PENDING", "DELIVERED", "UNDELIVERABLE", "REJECTED", "EXPIRED").
 */
@JsonClass(generateAdapter = true)
data class InfobipStatus(
    val groupId: Int,
    val groupName: String,
    val id: Int,
    val name: String,
    val description: String
)

@JsonClass(generateAdapter = true)
data class InfobipDetails(
    val messageCount: Int? = null
)

@JsonClass(generateAdapter = true)
data class InfobipReportsResponse(
    val results: List<InfobipDeliveryReport>? = null
)

/**
 * Every field has a default, so a report with only some keys still parses; messageCount then reads
 * 0.
 */
@JsonClass(generateAdapter = true)
data class InfobipDeliveryReport(
    val bulkId: String? = null,
    val messageId: String? = null,
    val to: String? = null,
    val status: InfobipStatus? = null,
    val sentAt: String? = null,
    val doneAt: String? = null,
    val messageCount: Int = 0
)

@JsonClass(generateAdapter = true)
data class InfobipPreviewRequest(
    val text: String,
    val languageCode: String? = null,
    val transliteration: String? = null
)

@JsonClass(generateAdapter = true)
data class InfobipPreviewResponse(
    val originalText: String? = null,
    val previews: List<InfobipPreviewItem>? = null
)

@JsonClass(generateAdapter = true)
data class InfobipPreviewItem(
    val textPreview: String? = null,
    val messageCount: Int = 0,
    val charactersRemaining: Int = 0
)
