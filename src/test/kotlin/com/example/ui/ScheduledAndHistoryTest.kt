/*
 * Robolectric tests of the scheduled list and the campaign history screens: messages, receipts,
 * opening and deleting campaigns, and retrying failed messages. The screen is fixed at 411 × 891
 * dp, and testApp.sim() runs before each test after the rules have launched MainActivity. Several
 * seeded campaigns and messages are expected, including two named campaigns 3 and 8 days back.
 */
package com.example.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import com.example.MainActivity
import com.example.TestApp
import com.example.ui.viewmodel.BulkSmsViewModel
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Fixes the screen at 411 × 891 dp for every test in this class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ScheduledAndHistoryTest {
    @get:Rule(order = 0)
    val testApp = TestApp(signedIn = true)

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun sim() = testApp.sim()

    /**
     * Titles of the two seeded campaigns that the history tests look for.
     */
    private val flashSale = "Flash Sale Weekend Announcement"
    private val maintenance = "System Maintenance Notification"

    private fun back() = compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun scheduledListsACampaignSendNowOpensItAndCancelRemovesOne() {
        compose.waitUntil(10_000) { compose.shows("Send SMS") }
        // The view model is changed on the UI thread. Each scheduleBulkSms call comes right after
        // the number and title it is meant to use, one hour (3_600_000 ms) and two hours
        // (7_200_000 ms) ahead.
        compose.runOnUiThread {
            ViewModelProvider(compose.activity)[BulkSmsViewModel::class.java].run {
                selectedGroup.value = "-"; delaySeconds.value = 0
                manualNumbersText.value = numbers[0]; campaignTitle.value = "Later one"
                scheduleBulkSms(System.currentTimeMillis() + 3_600_000) {}
                manualNumbersText.value = numbers[1]; campaignTitle.value = "Later two"
                scheduleBulkSms(System.currentTimeMillis() + 7_200_000) {}
            }
        }
        compose.open("Settings")
        // Clicked by its action: the "scheduled" snackbar covers the button.
        compose.onNodeWithText("⏰ Scheduled Messages").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(10_000) { compose.shows("Later one") && compose.shows("Later two") }

        compose.open("Cancel")
        // Only "Later one" is cancelled.
        compose.waitUntil(5_000) { !compose.shows("Later one") }
        compose.open("Send now")
        compose.waitUntil(10_000) { compose.shows("Live Dispatch") && compose.shows("Later two") }
        compose.waitUntil(10_000) { compose.shows("COMPLETED") }
        // Sending the remaining "Later two" now must make its number, the second one, the last SMS
        // sent.
        assertEquals("+15551230002", lastSmsTo)
    }

    @Test
    fun historyListsOpensAndDeletesCampaigns() {
        compose.sendNow("Fresh send", 0, numbers[0])
        compose.open("History")
        compose.waitUntil(10_000) { compose.shows("Fresh send") && compose.shows(flashSale) && compose.shows(maintenance) }

        compose.open(flashSale)
        compose.waitUntil(10_000) { compose.shows("Live Dispatch") && compose.shows("Alex Johnson") }
        back()
        // Newest first: the fresh send, the flash sale (3 days back), the maintenance notice (8 days back).
        compose.waitUntil(5_000) { compose.shows(maintenance) }
        // Index 2 is the third delete button, which is the maintenance notice in newest-first
        // order.
        compose.onAllNodesWithContentDescription("Delete campaign")[2].performClick()
        compose.waitUntil(5_000) { !compose.shows(maintenance) }
        compose.open("Messages")
        compose.waitUntil(5_000) { compose.shows("Ann · +15551230001") }
        // The Unknown Subscriber message is present in the seeded data, as the next test shows,
        // and is gone here, so deleting the campaign removed its messages too.
        assertEquals(false, compose.shows("Unknown Subscriber · +15559990001"))
    }

    @Test
    fun messageHistoryListsEachSentMessageWithItsStatus() {
        compose.sendNow("Two texts", 0, numbers[0], numbers[1])
        compose.waitUntil(10_000) { compose.shows("COMPLETED") }
        compose.open("History")
        compose.open("Messages")
        compose.waitUntil(10_000) { compose.shows("Ann · +15551230001") && compose.shows("Bob · +15551230002") }
        // Exactly two rows show SENT: the two messages just sent.
        assertEquals(2, compose.count("SENT"))
        // The seeded messages are there too, and the delivered ones show their receipts.
        compose.onNodeWithText("Unknown Subscriber · +15559990001").assertExists()
        compose.open("Receipts")
        compose.waitUntil(5_000) { compose.shows("📬 Mia Davis · +15551002008") }
    }

    @Test
    fun retryAllFailedStartsARetryCampaign() {
        compose.open("History")
        compose.waitUntil(10_000) { compose.shows("Retry all failed") }
        compose.open("Retry all failed")
        compose.waitUntil(10_000) { compose.shows("Live Dispatch") }
        back()
        // The retry campaign is named after its 2 recipients, the seeded failed messages.
        compose.waitUntil(15_000) { compose.shows("Retry Failed Broadcast (2 recipients)") }
        // Both retried messages are sent, and none is delivered or failed yet.
        compose.waitUntil(15_000) { compose.shows("✅ 2 sent · 📬 0 delivered · ❌ 0 failed of 2") }
    }
}
