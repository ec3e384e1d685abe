/*
 * Runs campaigns end to end through BulkSmsViewModel and reads the results back from the campaign
 * DAO. Sends go either through a Robolectric shadow SIM or through the local Infobip stub server.
 * Each test sets the sender up with sim() or infobip() and starts a campaign with launch() or the
 * view model directly. It then polls with await, which idles the paused main looper and, when
 * given the SmsManager, records each text the shadow reports as sent. awaitDone returns once the
 * campaign row is COMPLETED and the dispatcher is no longer running, while the last test calls
 * SmsCalculator and ContactImportHelper directly.
 */
package com.example

import android.os.Looper
import android.telephony.SmsManager
import androidx.lifecycle.viewModelScope
import com.example.data.local.AppDatabase
import com.example.data.local.entity.CampaignEntity
import com.example.data.local.entity.ContactEntity
import com.example.service.ContactImportHelper
import com.example.service.SmsCalculator
import com.example.ui.viewmodel.BulkSmsViewModel
import java.time.Duration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sending through the SIM and Infobip, import, pause, schedule and retry via the view model. */
@RunWith(RobolectricTestRunner::class)
class SendingTest {
    /**
     * Each test starts with an account already signed in.
     */
    @get:Rule val testApp = TestApp(signedIn = true)

    private val vm by lazy { BulkSmsViewModel(testApp.app) }
    private val dao get() = AppDatabase.getInstance(testApp.app).campaignDao()
    /**
     * Texts seen by the shadow SmsManager, each as "number: text", in the order await found them.
     */
    private val sent = mutableListOf<String>()

    /** Idles the paused main looper until [block] gives a value, collecting each new text the SIM sends. */
    private fun <T> await(sms: SmsManager? = null, block: () -> T?): T {
        // Fifteen-second limit for each wait.
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            // The shadow keeps only the last sent text, so it is read and cleared on every pass
            // before the next send can replace it.
            sms?.let { shadowOf(it).lastSentTextMessageParams }?.let { sent += "${it.destinationAddress}: ${it.text}"; shadowOf(sms).clearLastSentTextMessageParams() }
            // Unlike the Boolean-aware await in DataLayerTest, false counts as a value here, so
            // callers use takeIf to turn an unmet condition into null.
            block()?.let { return it }
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
        }
    }

    private fun collect(flow: Flow<*>) = vm.viewModelScope.launch { flow.collect {} }

    private fun campaign(id: Long): CampaignEntity = runBlocking { dao.getCampaignById(id)!! }
    private fun recipients(id: Long) = runBlocking { dao.getRecipientsByCampaignId(id) }
    /**
     * Needs both the campaign row COMPLETED in the database and the dispatcher state no longer
     * running before it returns the row.
     */
    private fun awaitDone(id: Long, sms: SmsManager? = null) =
        await(sms) { campaign(id).takeIf { it.status == "COMPLETED" && !vm.dispatcherState.value.isRunning } }

    /**
     * Zero-padded to four digits, so number(7) is +15551230007.
     */
    private fun number(i: Int) = "+1555123%04d".format(i)

    /** A SIM in slot 0 as the default SMS SIM; returns its SmsManager. */
    private fun sim(): SmsManager {
        // The shadow subscription must exist before refreshSims reads the SIM list; only then are
        // PHONE_SIM mode and slot 0 selected.
        testApp.sim()
        vm.refreshSims()
        vm.senderMode.value = "PHONE_SIM"
        vm.selectedSimSlot.value = 0
        // Subscription id 1 matches the id TestApp.sim() gives the SIM, so the sends are recorded
        // on this manager's shadow.
        return SmsManager.getSmsManagerForSubscriptionId(1)
    }

    /**
     * Points the view model at the stub server and saves the settings before choosing Infobip
     * mode. With an empty key, the sends fail with an error mentioning 401, as the retry test
     * expects.
     */
    private fun infobip(key: String) {
        vm.infobipBaseUrl.value = TestServers.infobip.baseUrl
        vm.infobipApiKey.value = key
        vm.saveSettings()
        vm.senderMode.value = "INFOBIP"
    }

    /**
     * Builds count manual lines such as "P1, +15551230001" with the text "Hi {name}", launches,
     * and waits until the callback has given the new campaign's id.
     */
    private fun launch(count: Int, delay: Int = 0): Long {
        vm.delaySeconds.value = delay
        vm.messageText.value = "Hi {name}"
        vm.manualNumbersText.value = (1..count).joinToString("\n") { "P$it, ${number(it)}" }
        var id: Long? = null
        vm.launchBulkSms { id = it }
        return await { id }
    }

    @Test
    fun simCampaignSendsRenderedTextsInOrderWithDelayAndCompletes() {
        val sms = sim()
        runBlocking {
            // Three contacts in a new group, with customField1 values Co1 to Co3 for the {company}
            // placeholder.
            vm.repository.insertContacts((1..3).map { ContactEntity(name = "C$it", phoneNumber = number(it), groupTag = "Test", customField1 = "Co$it") })
        }
        collect(vm.allContacts)
        // Sorted by phone number, so the selected ids belong to C1, C2 and C3 in that order.
        val ids = await { vm.allContacts.value.filter { it.groupTag == "Test" }.takeIf { it.size == 3 } }.sortedBy { it.phoneNumber }.map { it.id }
        vm.selectedContactIds.value = ids.toSet()
        vm.messageText.value = "Hi {name} from {company}"
        vm.delaySeconds.value = 1
        var id: Long? = null
        vm.launchBulkSms { id = it }
        // The inner await also passes sms, so texts sent before the id arrives are still recorded.
        val done = awaitDone(await(sms) { id }, sms)

        val rows = recipients(done.id).sortedBy { it.id }
        // Texts are sent in the order of the recipient rows' ids, each with its placeholders
        // filled, for example "+15551230001: Hi C1 from Co1".
        assertEquals(rows.map { "${it.phoneNumber}: ${it.renderedMessage}" }, sent)
        assertEquals((1..3).map { "${number(it)}: Hi C$it from Co$it" }.toSet(), sent.toSet())
        assertEquals(listOf(3, 3, 0, 0), listOf(done.totalRecipients, done.sentCount, done.failedCount, done.pendingCount))
        val times = rows.map { it.dispatchedAt!! }
        // With delaySeconds at 1, the dispatchedAt times of consecutive rows must be at least 1000
        // ms apart.
        assertTrue("delay between sends: $times", times.zipWithNext().all { (a, b) -> b - a >= 1000 })
        assertEquals(3, vm.dispatcherState.value.sent)
    }

    @Test
    fun infobipCampaignEndsDelivered() {
        infobip("test-key")
        val done = awaitDone(launch(3))
        val rows = recipients(done.id)
        assertEquals(setOf("DELIVERED"), rows.map { it.status }.toSet())
        // Each delivered row carries its own gateway message id.
        assertEquals(3, rows.mapNotNull { it.gatewayMessageId }.toSet().size)
        assertEquals(listOf(3, 3, 0), listOf(done.sentCount, done.deliveredCount, done.failedCount))
    }

    @Test
    fun retrySendsFailedOnesAgain() {
        infobip("")
        val id = launch(2)
        // An empty API key makes both sends fail with an error mentioning 401.
        assertEquals(2, awaitDone(id).failedCount)
        assertTrue(recipients(id).all { it.status == "FAILED" && it.errorMessage!!.contains("401") })

        infobip("test-key")
        // After a key is set, the retry resends within the same campaign, which ends with 2 sent,
        // 2 delivered and 0 failed.
        vm.retryFailedCampaign(id)
        await { recipients(id).takeIf { rows -> rows.all { it.status == "DELIVERED" } } }
        val done = awaitDone(id)
        assertEquals(listOf(2, 2, 0), listOf(done.sentCount, done.deliveredCount, done.failedCount))
    }

    @Test
    fun retryAllSendsEachFailedMessageOnce() {
        val sms = sim()
        // The seed holds two failed recipients; this waits until the DAO reports both.
        await { runBlocking { dao.getAllFailedRecipients() }.takeIf { it.size == 2 } }
        vm.retryAllFailedMessages()
        // Retry-all creates a new campaign whose title begins with "Retry Failed".
        val retry = await { runBlocking { dao.getAllCampaignsFlow().first() }.find { it.title.startsWith("Retry Failed") } }
        val done = awaitDone(retry.id, sms)
        assertEquals(listOf(2, 2, 0), listOf(done.totalRecipients, done.sentCount, done.failedCount))
        // The retried messages no longer count as failed, so a second retry-all sends none again.
        assertEquals(0, runBlocking { dao.getAllFailedRecipients() }.size)
    }

    @Test
    fun pauseStopsSendingAndResumeGoesOn() {
        sim()
        val id = launch(3, delay = 1)
        // With a 1 s delay, pausing right after the first message is processed must hold the rest.
        // Over the next 2.5 s the processed count stays at 1 and the state reports paused.
        await { vm.dispatcherState.value.takeIf { it.processed == 1 } }
        vm.pauseDispatch()
        val until = System.currentTimeMillis() + 2500
        // Keeps idling the looper while real time passes, so the dispatcher gets the chance to run
        // if it does not honour the pause.
        await { Unit.takeIf { System.currentTimeMillis() > until } }
        assertEquals(1, vm.dispatcherState.value.processed)
        assertTrue(vm.dispatcherState.value.isPaused)

        vm.resumeDispatch()
        // Resuming continues the same campaign until 3 are sent.
        assertEquals(3, awaitDone(id).sentCount)
    }

    @Test
    fun dueScheduledCampaignStartsByItself() {
        sim()
        vm.delaySeconds.value = 0
        vm.manualNumbersText.value = "Ann, ${number(1)}"
        val at = System.currentTimeMillis() + 1000
        var scheduled = false
        // Scheduled one second ahead. The campaign is still SCHEDULED after that second has
        // passed, and only after the looper advances 30 s of virtual time does it run by itself to
        // one sent.
        vm.scheduleBulkSms(at) { scheduled = true }
        await { scheduled.takeIf { it } }
        // Long.MAX_VALUE as the cutoff returns every scheduled campaign, and there must be exactly
        // one.
        val id = runBlocking { dao.getScheduledCampaignsDue(Long.MAX_VALUE) }.single().id
        await { Unit.takeIf { System.currentTimeMillis() > at } }
        assertEquals("SCHEDULED", campaign(id).status)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals(1, awaitDone(id).sentCount)
    }

    @Test
    fun pastedLinesImportAndEmojiTextCountsAsUnicode() {
        // The third line has a number that is too short and is dropped, while the second line's
        // number is normalised to +15551230002.
        vm.importBulkText("Ann, +15551230001\nBob, +1 (555) 123-0002\nnot a number, 12", "Pasted")
        val contacts = await { runBlocking { vm.repository.getAllContacts() }.filter { it.groupTag == "Pasted" }.takeIf { it.isNotEmpty() } }
        assertEquals(listOf("Ann +15551230001", "Bob +15551230002"), contacts.map { "${it.name} ${it.phoneNumber}" }.sorted())

        collect(vm.segmentInfo)
        // The emoji forces the UCS-2 encoding, yet the text still fits one segment.
        vm.messageText.value = "Sale today 🎉"
        val info = await { vm.segmentInfo.value.takeIf { it.isUnicode } }
        assertEquals(listOf(1, "UCS-2"), listOf(info.segmentCount, info.encodingName))
    }

    @Test
    fun segmentBoundariesAndPhoneRules() {
        // Each case lists character count, segments and the Unicode flag. GSM-7 text fits 160
        // characters in one segment and 153 per part beyond that, so 161 needs 2 and 307 needs 3
        // (2×153 = 306). The euro sign counts as two GSM characters, so 80 of them fill 160 and 81
        // make 162. Cyrillic forces UCS-2, with 70 in one segment and 67 per part beyond, so 71
        // needs 2 and 135 needs 3 (2×67 = 134). Empty text has zero segments.
        fun seg(text: String) = SmsCalculator.calculateSegments(text).let { listOf(it.characterCount, it.segmentCount, it.isUnicode) }
        assertEquals(listOf(160, 1, false), seg("a".repeat(160)))
        assertEquals(listOf(161, 2, false), seg("a".repeat(161)))
        assertEquals(listOf(307, 3, false), seg("a".repeat(307)))
        assertEquals(listOf(160, 1, false), seg("€".repeat(80)))
        assertEquals(listOf(162, 2, false), seg("€".repeat(81)))
        assertEquals(listOf(70, 1, true), seg("й".repeat(70)))
        assertEquals(listOf(71, 2, true), seg("й".repeat(71)))
        assertEquals(listOf(135, 3, true), seg("й".repeat(135)))
        assertEquals(0, SmsCalculator.calculateSegments("").segmentCount)

        // Spaces, brackets and dashes are stripped. Letters, six digits, sixteen digits, a # sign
        // and empty input each give an empty string.
        assertEquals("+15551230001", ContactImportHelper.cleanPhoneNumber(" +1 (555) 123-0001 "))
        for (bad in listOf("555-CALL-NOW", "123456", "1234567890123456", "+1#5551230001", "")) {
            assertEquals(bad, "", ContactImportHelper.cleanPhoneNumber(bad))
        }
    }
}
