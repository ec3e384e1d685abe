/*
 * One Robolectric test of the dashboard. It checks per-day totals and overall totals built from
 * the seeded campaigns, then retries the failed messages through a SIM and expects a new row for
 * today. day() matches a row that contains the date daysBack days ago, formatted "MMM d", and
 * exactly the given counts text.
 */
package com.example.ui

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.MainActivity
import com.example.TestApp
import java.text.SimpleDateFormat
import java.util.Locale
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DashboardScreenTest {
    @get:Rule(order = 0)
    val testApp = TestApp(signedIn = true)

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * 86_400_000 ms is one day. The L makes the product a Long, so it does not overflow Int.
     */
    private fun day(daysBack: Int, counts: String): SemanticsMatcher = hasText(
        SimpleDateFormat("MMM d", Locale.getDefault()).format(System.currentTimeMillis() - daysBack * 86_400_000L), substring = true
    ) and hasText(counts)

    private fun shows(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun showsSeededDaysAndRetryAllSendsTodaysCampaign() {
        compose.onNodeWithText("Dashboard \u2b8c").performClick()
        // The seeded campaigns: 4 delivered and 1 failed three days back, 3 and 1 eight days back.
        compose.waitUntil(10_000) { shows(day(3, "✅ 4 · ❌ 1 · 80%")) && shows(day(8, "✅ 3 · ❌ 1 · 75%")) }
        // 4 + 3 = 7 delivered and 1 + 1 = 2 failed. 7 of 9 is 77.8 %, shown as 77, so the
        // percentage is cut off, not rounded (the days show 4/5 = 80 % and 3/4 = 75 %).
        compose.onNodeWithText("✅ 7 delivered · ❌ 2 failed · 77% success").assertExists()
        compose.onNodeWithText("⚠️ 2 failed message(s)").assertExists()

        // A SIM for the retry to go out through.
        testApp.sim()
        compose.onNodeWithText("🔁 Retry All").performScrollTo().performClick()
        // The retry has started once its button is gone.
        compose.waitUntil(5_000) { !shows(hasText("🔁 Retry All")) }
        // Going back returns to the dashboard, where today's row is expected.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // The retry campaign sends both failed numbers again today through the SIM.
        compose.waitUntil(15_000) { shows(day(0, "✅ 2 · ❌ 0 · 100%")) }
    }
}
