package com.example.service

/**
 * SMS segment calculation information.
 */
data class SmsSegmentInfo(
    val characterCount: Int,
    val segmentCount: Int,
    val charactersRemaining: Int,
    val isUnicode: Boolean,
    val encodingName: String
)
