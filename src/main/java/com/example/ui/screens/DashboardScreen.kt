/*
 * Groups the recipients from the last 30 days by local calendar day. It draws a 30-bar chart of
 * delivered and failed counts, lists the days that had any messages newest first, and offers a
 * retry of failed messages. dayTrends turns the recipients into a fixed list of 30 DayTrend
 * entries that feeds both the chart and the per-day rows. Bar heights are scaled against the
 * busiest day.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.local.entity.CampaignRecipientEntity
import com.example.ui.viewmodel.BulkSmsViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Colour of the delivered part of each bar.
 */
private val Delivered = Color(0xFF16A34A)

/** Delivered and failed messages per day over the last 30 days, and a retry of every failed one. */
@Composable
fun DashboardScreen(viewModel: BulkSmsViewModel, onOpenCampaign: (Long) -> Unit) {
    val recipients by viewModel.thirtyDaysRecipients.collectAsState()
    val failedCount by viewModel.failedRecipientsCount.collectAsState()
    // Collected so retryAllFailedMessages finds the campaign to open.
    val campaigns by viewModel.allCampaigns.collectAsState()
    // Recomputed only when the recipients list changes; the result always has 30 entries.
    val days = remember(recipients) { dayTrends(recipients) }
    // A summary DayTrend that sums all 30 days, so its counts and success rate cover the whole
    // window.
    val total = DayTrend("30 days", "", 0L, days.sumOf { it.delivered }, days.sumOf { it.failed })
    // maxOf never sees an empty list, because days always has 30 entries. The floor of 1 keeps the
    // division below defined when every day is empty. Example: with a peak of 20, a day with 5
    // failed gets a bar of 60.dp × 5 / 20 = 15.dp.
    val peak = days.maxOf { it.total }.coerceAtLeast(1)

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        SettingsSection("📊 Last 30 days") {
            Text("✅ ${total.delivered} delivered · ❌ ${total.failed} failed · ${total.successRate}% success", fontSize = 13.sp)
            Text("${campaigns.size} campaigns, ${total.total} messages", fontSize = 11.sp)
            Row(Modifier.fillMaxWidth().height(60.dp), verticalAlignment = Alignment.Bottom) {
                days.forEach { day ->
                    Column(Modifier.weight(1f).fillMaxHeight().padding(horizontal = 1.dp), verticalArrangement = Arrangement.Bottom) {
                        // Failed comes first, so in the bottom-arranged column it sits on top of
                        // the delivered bar. A zero count draws no bar.
                        if (day.failed > 0) Bar(60.dp * day.failed / peak, MaterialTheme.colorScheme.error)
                        if (day.delivered > 0) Bar(60.dp * day.delivered / peak, Delivered)
                    }
                }
            }
        }
        SettingsSection("⚠️ $failedCount failed message(s)") {
            // Enabled only when failed messages exist. onOpenCampaign is passed to the view model
            // together with the retry.
            Button(enabled = failedCount > 0, onClick = { viewModel.retryAllFailedMessages(onOpenCampaign) }) { Text("🔁 Retry All") }
        }
        SettingsSection("📅 Per day") {
            // asReversed gives a reversed view of the list, so the newest day comes first.
            val active = days.filter { it.total > 0 }.asReversed()
            if (active.isEmpty()) Text("No messages in the last 30 days.", fontSize = 12.sp)
            active.forEach { day ->
                Row(Modifier.fillMaxWidth().semantics(mergeDescendants = true) {}) {
                    Text("${day.dayLabel}, ${day.fullDate}", Modifier.weight(1f), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Text("✅ ${day.delivered} · ❌ ${day.failed} · ${day.successRate}%", fontSize = 12.sp)
                }
            }
        }
    }
}

@Composable
private fun Bar(height: Dp, color: Color) = Box(Modifier.fillMaxWidth().height(height).background(color))

/** One DayTrend per calendar day, oldest first, ending today; SENT and DELIVERED count as delivered. */
private fun dayTrends(recipients: List<CampaignRecipientEntity>): List<DayTrend> {
    // Recipients with no dispatch time are filed under the day of time 0. That key never matches
    // any of the 30 days, so these recipients are not counted.
    val byDay = recipients.groupBy { startOfDay(it.dispatchedAt ?: 0L) }
    val label = SimpleDateFormat("EEE", Locale.getDefault())
    val full = SimpleDateFormat("MMM d", Locale.getDefault())
    val now = System.currentTimeMillis()
    // Goes from 29 days back to 0, giving oldest first and today last. Example: back = 29 takes
    // now minus 29 × 24 hours and truncates it to local midnight, the same kind of key byDay uses.
    return (29 downTo 0).map { back ->
        val day = startOfDay(now - back * 86_400_000L)
        val rows = byDay[day].orEmpty()
        DayTrend(
            label.format(day), full.format(day), day,
            rows.count { it.status == "SENT" || it.status == "DELIVERED" }, rows.count { it.status == "FAILED" }
        )
    }
}

/**
 * Truncates to midnight in the device's default time zone, so the group keys and the day starts
 * use the same zone.
 */
private fun startOfDay(time: Long): Long = Calendar.getInstance().apply {
    timeInMillis = time
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}.timeInMillis
