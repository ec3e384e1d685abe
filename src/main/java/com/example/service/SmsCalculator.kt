package com.example.service

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * SMS length rules (GSM 03.38 7-bit or UCS-2) and merge-tag rendering.
 */
object SmsCalculator {

    private const val GSM_BASIC = "@£\$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?" +
        "¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà"

    /** Extension-table characters: each takes an escape plus the character, so counts as 2. */
    private const val GSM_EXTENSION = "^{}\\[~]|€\u000C"

    /**
     * Empty text is 0 segments. characterCount is in encoded units (GSM septets or UTF-16 units),
     * and charactersRemaining is what still fits in the last segment.
     */
    fun calculateSegments(text: String): SmsSegmentInfo {
        val isUnicode = text.any { it !in GSM_BASIC && it !in GSM_EXTENSION }
        val units = if (isUnicode) text.length else text.length + text.count { it in GSM_EXTENSION }
        val single = if (isUnicode) 70 else 160
        val perPart = if (isUnicode) 67 else 153
        val segments = when {
            units == 0 -> 0
            units <= single -> 1
            else -> (units + perPart - 1) / perPart
        }
        val capacity = if (segments <= 1) single else segments * perPart
        return SmsSegmentInfo(
            characterCount = units,
            segmentCount = segments,
            charactersRemaining = capacity - units,
            isUnicode = isUnicode,
            encodingName = if (isUnicode) "UCS-2" else "GSM-7"
        )
    }

    /**
     * Fills {name}, {number}/{phone}, {company} and {field1} (both field1), {field2}, {group},
     * {date} and {time} (now, device locale).
     */
    fun renderTemplate(
        template: String,
        name: String,
        number: String,
        field1: String,
        field2: String,
        groupName: String
    ): String {
        val now = Date()
        return template
            .replace("{name}", name)
            .replace("{number}", number)
            .replace("{phone}", number)
            .replace("{company}", field1)
            .replace("{field1}", field1)
            .replace("{field2}", field2)
            .replace("{group}", groupName)
            .replace("{date}", SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(now))
            .replace("{time}", SimpleDateFormat("HH:mm", Locale.getDefault()).format(now))
    }
}
