/*
 * Sends campaigns from the Home screen of a signed-in MainActivity through a shadow SIM and
 * watches the live dispatch screen. It covers recipients turning SENT, pause and resume, cancel,
 * and retrying a seeded campaign's failed recipient from History. sendNow fills the activity's own
 * view model on the UI thread, scrolls to the send button and waits for the live screen. lastSmsTo
 * reads the shadow SmsManager of subscription 1, which TestApp.sim() sets up before each test.
 */
package com.example.ui

import android.telephony.SmsManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import com.example.MainActivity
import com.example.TestApp
import com.example.ui.viewmodel.BulkSmsViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Any compose rule whose activity is a ComponentActivity, so these helpers accept the MainActivity
 * rule used here.
 */
internal typealias AppRule = AndroidComposeTestRule<*, out ComponentActivity>

/**
 * Counts matching nodes without asserting, so it can run inside waitUntil polls.
 */
internal fun AppRule.count(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().size
internal fun AppRule.shows(text: String) = count(text) > 0
internal fun AppRule.open(text: String) = onAllNodesWithText(text)[0].performClick()
/**
 * Only the destination of the most recent text, or null if the SIM has sent nothing.
 */
internal val lastSmsTo get() = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).lastSentTextMessageParams?.destinationAddress

/** Pastes [numbers] into Home's composer (no group), sends now, and waits for the live screen it opens. */
internal fun AppRule.sendNow(title: String, delay: Int, vararg numbers: String) {
    waitUntil(10_000) { shows("Send SMS") }
    runOnUiThread {
        ViewModelProvider(activity)[BulkSmsViewModel::class.java].run {
            // Set on the UI thread, where the screen reads these values. "-" selects no group, so
            // only the pasted numbers become recipients.
            selectedGroup.value = "-"; manualNumbersText.value = numbers.joinToString("\n")
            delaySeconds.value = delay; campaignTitle.value = title
        }
    }
    // The composer scrolls, so the first scrollable container is scrolled until the send button is
    // on screen.
    onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("🚀 Send now"))
    onNodeWithText("🚀 Send now").performClick()
    // Waits for both the live screen heading and this campaign's title.
    waitUntil(10_000) { shows("Live Dispatch") && shows(title) }
}

/**
 * "Name, number" lines in the format the manual-entry field takes.
 */
internal val numbers = arrayOf("Ann, +15551230001", "Bob, +15551230002", "Cid, +15551230003", "Dee, +15551230004")

/**
 * The qualifiers fix the window size for every test in the class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CampaignExecutionScreenTest {
    @get:Rule(order = 0)
    val testApp = TestApp(signedIn = true)

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    // Runs after both rules have started and before any test sends, so the dispatcher finds the
    // SIM.
    @Before
    fun sim() = testApp.sim()

    // The text of the first node containing "Progress:", for example "Progress: 4 / 4".
    private fun progress() = compose.onNodeWithText("Progress:", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text][0].text

    @Test
    fun sentNowShowsRecipientsTurningSentOneByOneAndTheLogGrowing() {
        // The 2 s delay leaves a window in which one recipient is SENT, the rest are PENDING and
        // one log line starts with "Sent to".
        compose.sendNow("Live run", 2, *numbers.sliceArray(0..2))
        compose.waitUntil(10_000) { compose.count("SENT") == 1 && compose.shows("PENDING") }
        assertEquals(1, compose.onAllNodesWithText("Sent to", substring = true).fetchSemanticsNodes().size)
        compose.waitUntil(15_000) { compose.shows("COMPLETED") }
        compose.onNodeWithText("✅ 3 sent", substring = true).assertExists()
        assertEquals(3, compose.onAllNodesWithText("Sent to", substring = true).fetchSemanticsNodes().size)
        // The third number is the last one the SIM sent to.
        assertEquals("+15551230003", lastSmsTo)
    }

    @Test
    fun pauseHoldsTheCountAndResumeFinishes() {
        compose.sendNow("Pausable", 2, *numbers)
        compose.waitUntil(10_000) { compose.count("SENT") >= 1 }
        compose.open("Pause")
        compose.waitUntil(5_000) { compose.shows("Resume") && compose.shows("PAUSED") }
        // The short sleep lets a send already in progress settle before the count is sampled. The
        // count must then stay the same for 3 s and still be below 4 of 4.
        Thread.sleep(500)
        val held = progress()
        Thread.sleep(3_000)
        assertEquals(held, progress())
        assertNotEquals("Progress: 4 / 4", held)
        compose.open("Resume")
        compose.waitUntil(20_000) { compose.shows("COMPLETED") }
        compose.onNodeWithText("✅ 4 sent", substring = true).assertExists()
    }

    @Test
    fun cancelStopsTheCampaignAsCancelled() {
        compose.sendNow("Cancellable", 2, *numbers)
        compose.waitUntil(10_000) { compose.count("SENT") >= 1 }
        compose.open("Cancel")
        compose.waitUntil(5_000) { compose.shows("CANCELLED") }
        // Recipients not reached before the cancel stay PENDING.
        assertTrue(compose.shows("PENDING"))
        compose.onNodeWithText("Campaign CANCELLED", substring = true).assertExists()
    }

    @Test
    fun retryFailedSendsTheFailedRecipientAgain() {
        compose.open("History")
        compose.waitUntil(10_000) { compose.shows("Flash Sale Weekend Announcement") }
        compose.open("Flash Sale Weekend Announcement")
        compose.waitUntil(10_000) { compose.shows("Retry failed") }
        compose.open("Retry failed")
        // Retrying the seeded campaign ends with all 5 sent and none failed or pending.
        compose.waitUntil(10_000) { compose.shows("✅ 5 sent · 📬 4 delivered · ❌ 0 failed · ⏳ 0 pending") && compose.shows("COMPLETED") }
        assertEquals("+15551002005", lastSmsTo)
    }
}
