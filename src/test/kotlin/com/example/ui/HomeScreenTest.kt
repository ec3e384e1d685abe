/*
 * Robolectric tests of the home composer. They cover warnings for an empty message or no
 * recipients, sending to ticked contacts plus pasted numbers, scheduling, the encoding shown for
 * the segment count, and the permission banner. Screen steps go through node(), which waits for
 * and scrolls to a label. Results are then read straight from the Room database through
 * campaign().
 */
package com.example.ui

import android.Manifest
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.example.MainActivity
import com.example.TestApp
import com.example.data.local.AppDatabase
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule(order = 0)
    val testApp = TestApp(signedIn = true)

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Polls for up to 10 s, without scrolling, until some node shows the text (or contains it when
     * substring is true).
     */
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** Scrolls the composer to the node with [label] once it is there (contacts load late), and returns it. */
    private fun node(label: String): SemanticsNodeInteraction {
        // Scrolling to the node fails until it exists, so the failure is caught and the scroll
        // retried until it succeeds.
        compose.waitUntil(10_000) { runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(label)) }.isSuccess }
        // onNodeWithText needs exactly one node with this label.
        return compose.onNodeWithText(label).performScrollTo()
    }

    /** The campaign called [title]: the dao's list of all campaigns leaves the scheduled ones out. */
    private fun campaign(title: String, scheduled: Boolean = false) = runBlocking {
        // first() takes the flow's current list. single() throws unless exactly one campaign has
        // the title, so every test must use a title that no other campaign has.
        AppDatabase.getInstance(testApp.app).campaignDao()
            .run { if (scheduled) getScheduledCampaignsFlow() else getAllCampaignsFlow() }.first().single { it.title == title }
    }

    @Test
    fun emptyMessageOrNoRecipientIsWarned() {
        // An empty body must give the first warning.
        node("Message").performTextReplacement("")
        node("🚀 Send now").performClick()
        waitFor("Please enter message body to send.")
        // The second warning is checked only after the first one has disappeared.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Please enter message body to send.").fetchSemanticsNodes().isEmpty() }
        node("Message").performTextReplacement("Hello {name}")
        // Partners is seeded with no contacts, so choosing it leaves no recipients.
        node("Partners").performClick()
        node("🚀 Send now").performClick()
        waitFor("No recipients selected. Please choose a group or enter phone numbers.")
    }

    @Test
    fun sendNowToTickedAndPastedOpensLiveCampaign() {
        node("Campaign title").performTextReplacement("Three way")
        node("Alex Johnson").performClick()
        node("Sophia Miller").performClick()
        node("Paste numbers").performTextReplacement("+15550001111")
        // A delay of 0 keeps the messages from being spaced apart.
        node("Delay between messages (seconds)").performTextReplacement("0")
        node("🚀 Send now").performClick()
        waitFor("Live Dispatch")
        val sent = campaign("Three way")
        // Two ticked contacts plus one pasted number make 3 recipients.
        assertEquals(3, runBlocking { AppDatabase.getInstance(testApp.app).campaignDao().getRecipientsByCampaignId(sent.id) }.size)
    }

    @Test
    fun scheduleAMinuteAheadLandsInScheduled() {
        // Waits for the contacts to load before anything is typed.
        node("Alex Johnson")
        node("Campaign title").performTextReplacement("Later on")
        node("⏰ Schedule").performClick()
        // The time has minute precision, so two minutes ahead keeps it in the future while the
        // dialog is filled in. Splitting "yyyy-MM-dd HH:mm" on its single space gives the date and
        // the time, and Locale.US keeps the digits ASCII.
        val at = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(System.currentTimeMillis() + 120_000)).split(" ")
        compose.onNodeWithText("Date (yyyy-MM-dd)").performTextReplacement(at[0])
        compose.onNodeWithText("Time (HH:mm)").performTextReplacement(at[1])
        compose.onNodeWithText("Schedule").performClick()
        waitFor("Scheduled")
        // scheduled = true is needed because the list of all campaigns leaves scheduled ones out.
        assertEquals("SCHEDULED", campaign("Later on", scheduled = true).status)
    }

    @Test
    fun segmentCountChangesWithEmoji() {
        // A plain message is counted with GSM-7.
        waitFor("GSM-7", substring = true)
        node("Message").performTextReplacement("Hi 😀")
        // The emoji is not in the GSM-7 alphabet, so the counter must switch to UCS-2.
        waitFor("UCS-2", substring = true)
    }

    @Test
    fun bannerAsksForPermissionsAndGoesWhenGranted() {
        compose.onNodeWithText("Grant").performClick()
        // Robolectric records the permission request instead of showing a dialog.
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(
            setOf(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS),
            request.requestedPermissions.toSet()
        )
        // The grant and the callback are both done by hand: the shadow app grants the permissions,
        // and the next line delivers the result. The IntArray is all zeros, which is
        // PackageManager.PERMISSION_GRANTED.
        shadowOf(testApp.app).grantPermissions(*request.requestedPermissions)
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        // The banner is gone once no "Grant" node is left.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Grant").fetchSemanticsNodes().isEmpty() }
    }
}
