package com.example.ui.viewmodel

import com.example.service.SmsCalculator
import com.example.service.SmsSegmentInfo

// Only the message text affects the segment count; the second value is ignored.
internal suspend fun BulkSmsViewModel.segmentInfo(
    text: String,
    mode: String,
): SmsSegmentInfo = SmsCalculator.calculateSegments(text)
