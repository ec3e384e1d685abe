/*
 * Runs SMS campaigns in the background and reports their progress. startCampaign saves the
 * campaign as running and launches run on its own IO scope behind a Mutex. run waits between
 * recipients and sends each one, writing its row, recounting the campaign counters from all rows
 * and mirroring the result to the account server; it then polls Infobip for delivery reports and
 * saves the final status. pauseCampaign, resumeCampaign and cancelCampaign only flip two volatile
 * flags that the loop checks between sends. Every step reports into one StateFlow of counters and
 * log lines that observers read.
 */
package com.example.service

import android.content.Context
import android.telephony.SmsManager
import com.example.data.api.HostingerApiClient
import com.example.data.api.InfobipApiService
import com.example.data.api.InfobipDestination
import com.example.data.api.InfobipSmsContent
import com.example.data.api.InfobipSmsMessage
import com.example.data.api.InfobipSmsOptions
import com.example.data.api.InfobipSmsRequestEnvelope
import com.example.data.api.SyncLogPayload
import com.example.data.local.AppDatabase
import com.example.data.local.entity.CampaignEntity
import com.example.data.local.entity.CampaignRecipientEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Sends a campaign's recipients one after another, through the phone's SIM (senderMode
 * "PHONE_SIM") or the Infobip API (any other mode, "INFOBIP"), and keeps the rows and counters
 * in the database up to date. Campaigns started while one is running wait their turn.
 */
class BulkSmsDispatcher(
    private val context: Context,
    private val database: AppDatabase
) {
    /**
     * SupervisorJob keeps the scope usable when one launched run fails; IO is used because
     * database writes, SmsManager calls and HTTP requests block.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Held for a whole run, including the delivery-report rounds after the last send, so the next
     * campaign starts only once all of that is over.
     */
    private val runLock = Mutex()

    private val _state = MutableStateFlow(DispatcherState())
    /**
     * Read-only view for observers; only this class writes _state.
     */
    val state: StateFlow<DispatcherState> = _state.asStateFlow()

    /**
     * Volatile because pause, resume and cancel are called from other threads while the IO loop
     * reads the flags.
     */
    @Volatile
    private var paused = false

    /**
     * Checked after each wait and before a send; a send that is already under way finishes first.
     */
    @Volatile
    private var cancelled = false

    /**
     * Writes the campaign row as RUNNING with its schedule cleared, so the scheduler does not
     * start it again, then returns while the sending goes on in the background.
     */
    suspend fun startCampaign(
        campaign: CampaignEntity,
        recipients: List<CampaignRecipientEntity>,
        infobipBaseUrl: String,
        infobipApiKey: String,
        infobipSender: String
    ) {
        val running = campaign.copy(status = "RUNNING", scheduledAt = null)
        database.campaignDao().updateCampaign(running)
        // Leaves the state alone while a campaign is already being sent, so a queued start does
        // not overwrite its progress; run sets the state itself once it holds the lock.
        if (!_state.value.isRunning) {
            _state.value = DispatcherState(
                isRunning = true, campaignId = running.id, campaignTitle = running.title, total = recipients.size
            )
        }
        // Returns without waiting for the sends; an exception from the database write above
        // reaches the caller, but none from the sending does.
        scope.launch {
            runLock.withLock { run(running, recipients, infobipBaseUrl, infobipApiKey, infobipSender) }
        }
    }

    fun pauseCampaign() {
        // Does nothing when idle or already paused, so repeated calls log only once.
        if (!_state.value.isRunning || paused) return
        paused = true
        _state.update { it.copy(isPaused = true) }
        log("Paused")
    }

    fun resumeCampaign() {
        if (!paused) return
        paused = false
        _state.update { it.copy(isPaused = false) }
        log("Resumed")
    }

    fun cancelCampaign() {
        if (!_state.value.isRunning) return
        cancelled = true
        // waitBeforeNext stops on the cancel flag by itself; clearing paused also turns a later
        // resumeCampaign into a no-op.
        paused = false
        log("Cancelling…")
    }

    private suspend fun run(
        campaign: CampaignEntity,
        recipients: List<CampaignRecipientEntity>,
        baseUrl: String,
        apiKey: String,
        sender: String
    ) {
        // Both flags are reset here, or a cancel or pause from the previous campaign would carry
        // over.
        paused = false
        cancelled = false
        _state.value = DispatcherState(
            isRunning = true, campaignId = campaign.id, campaignTitle = campaign.title, total = recipients.size
        )
        // Any senderMode other than exactly "PHONE_SIM" sends through Infobip.
        val viaSim = campaign.senderMode == "PHONE_SIM"
        log("Started \"${campaign.title}\": ${recipients.size} recipients via ${if (viaSim) "SIM" else "Infobip"}")
        // The Infobip API-key header value: a key abc gives "App abc".
        val auth = "App $apiKey"
        // Both are built on first use, so a run that never reaches one never builds it.
        val api by lazy { InfobipApiService.create(baseUrl) }
        val smsManager by lazy { smsManagerFor(campaign.simSlot) }
        // Rows accepted with a gateway message id, kept for the delivery-report rounds after the
        // loop.
        val awaitingReport = mutableListOf<CampaignRecipientEntity>()
        // Carries the latest counters forward so the final save builds on them.
        var current = campaign
        try {
            for ((index, recipient) in recipients.withIndex()) {
                // There is no wait before the first recipient. With delaySeconds 5, each later one
                // starts about 5000 ms after the previous one was processed, or longer while
                // paused.
                waitBeforeNext(if (index == 0) 0L else campaign.delaySeconds * 1000L)
                if (cancelled) break
                val result = try {
                    if (viaSim) sendViaSim(smsManager, recipient) else sendViaInfobip(api, auth, sender, recipient)
                } catch (e: Exception) {
                    // A throwing send fails only that recipient: the exception message, or the
                    // class name if it has none, goes into errorMessage and the loop moves on.
                    recipient.copy(status = "FAILED", errorMessage = e.message ?: e.javaClass.simpleName)
                }
                // Stamped on failures too, so every processed row records when it was tried.
                val done = result.copy(dispatchedAt = System.currentTimeMillis())
                database.campaignDao().updateRecipient(done)
                // Both send paths and the catch above return either SENT or FAILED, so ok means
                // the message was accepted.
                val ok = done.status != "FAILED"
                if (ok && done.gatewayMessageId != null) awaitingReport.add(done)
                _state.update {
                    it.copy(
                        processed = it.processed + 1,
                        sent = it.sent + if (ok) 1 else 0,
                        failed = it.failed + if (ok) 0 else 1
                    )
                }
                if (ok) log("Sent to ${done.contactName} (${done.phoneNumber}), ${done.partsCount} part(s)")
                else log("Failed ${done.contactName} (${done.phoneNumber}): ${done.errorMessage}", true)
                // Recounted after every recipient, so the stored counters track progress even if
                // the run stops early.
                current = saveCounters(current)
                mirror(campaign, done)
            }
            // Delivery reports are asked for only after every recipient has been tried or the run
            // was cancelled.
            if (awaitingReport.isNotEmpty()) applyDeliveryReports(api, auth, awaitingReport)
        } catch (e: Exception) {
            // An exception outside a single send, such as a failed database write, ends the loop
            // here. Recipients not yet reached keep their rows as they were, and the final status
            // is still saved below.
            log("Dispatch stopped: ${e.message}", true)
        }
        // CANCELLED when cancelCampaign was called during the run, otherwise COMPLETED;
        // completedAt is set either way.
        val status = if (cancelled) "CANCELLED" else "COMPLETED"
        saveCounters(current.copy(status = status, completedAt = System.currentTimeMillis()))
        log("Campaign $status")
        _state.update { it.copy(isRunning = false, isPaused = false) }
    }

    /** Waits [millis] and then for as long as the campaign is paused; a cancel ends the wait. */
    private suspend fun waitBeforeNext(millis: Long) {
        var waited = 0L
        // Counts in 100 ms steps that advance only while not paused, so paused time adds to the
        // wait: 3000 ms with a 2 s pause in the middle takes about 5 s. With millis 0 and no
        // pause, the loop is skipped.
        while (!cancelled && (paused || waited < millis)) {
            delay(100)
            if (!paused) waited += 100
        }
    }

    /** The SIM in the campaign's slot, else the default SMS SIM, else the system's default manager. */
    @Suppress("DEPRECATION")
    private fun smsManagerFor(simSlot: Int): SmsManager {
        val sims = SimManagerHelper.getActiveSimCards(context)
        // Matches slotIndex first, then the SIM flagged isDefault; when neither matches, the
        // system's SmsManager is used.
        val sim = sims.firstOrNull { it.slotIndex == simSlot } ?: sims.firstOrNull { it.isDefault }
        return if (sim != null) SmsManager.getSmsManagerForSubscriptionId(sim.subscriptionId)
        else context.getSystemService(SmsManager::class.java) ?: SmsManager.getDefault()
    }

    /** No exception from SmsManager counts as SENT; there is no sent-intent receiver. */
    private fun sendViaSim(smsManager: SmsManager, recipient: CampaignRecipientEntity): CampaignRecipientEntity {
        // The split decides between the single and the multipart call; neither is given sent or
        // delivery intents.
        val parts = smsManager.divideMessage(recipient.renderedMessage)
        if (parts.size > 1) {
            smsManager.sendMultipartTextMessage(recipient.phoneNumber, null, parts, null, null)
        } else {
            smsManager.sendTextMessage(recipient.phoneNumber, null, recipient.renderedMessage, null, null)
        }
        // At least 1, so a message that splits into no parts still counts as one.
        return recipient.copy(status = "SENT", errorMessage = null, partsCount = parts.size.coerceAtLeast(1))
    }

    private suspend fun sendViaInfobip(
        api: InfobipApiService,
        auth: String,
        sender: String,
        recipient: CampaignRecipientEntity
    ): CampaignRecipientEntity {
        // One message with one destination per request; a blank sender is passed as null.
        val request = InfobipSmsRequestEnvelope(
            messages = listOf(
                InfobipSmsMessage(
                    sender = sender.ifBlank { null },
                    destinations = listOf(InfobipDestination(to = recipient.phoneNumber)),
                    content = InfobipSmsContent(recipient.renderedMessage)
                )
            ),
            options = InfobipSmsOptions(includeSmsCountInResponse = true)
        )
        val response = api.sendSmsMessages(auth, request)
        // A missing body or an empty message list fails the recipient with the HTTP code, for
        // example "Infobip HTTP 401".
        val message = response.body()?.messages?.firstOrNull()
            ?: return recipient.copy(status = "FAILED", errorMessage = "Infobip HTTP ${response.code()}")
        // Only the groups in FINAL_FAILURE_GROUPS count as rejected; any other group, such as a
        // pending one, is treated as SENT.
        val rejected = message.status.groupName in FINAL_FAILURE_GROUPS
        // Prefers the part count Infobip reports and falls back to the local segment count; the
        // message id is kept for report polling.
        return recipient.copy(
            status = if (rejected) "FAILED" else "SENT",
            errorMessage = if (rejected) message.status.description else null,
            gatewayMessageId = message.messageId,
            partsCount = message.details?.messageCount
                ?: SmsCalculator.calculateSegments(recipient.renderedMessage).segmentCount
        )
    }

    /**
     * Each report is handed out once and may lag the send, so up to three rounds are asked for,
     * two seconds apart, while some messages still have none.
     */
    private suspend fun applyDeliveryReports(
        api: InfobipApiService,
        auth: String,
        awaiting: MutableList<CampaignRecipientEntity>
    ) {
        // At most three rounds, about 0, 2 and 4 seconds after the loop ends.
        for (round in 0 until 3) {
            if (round > 0) delay(2000)
            // Iterates a copy because recipients are removed from awaiting inside the loop.
            for (recipient in awaiting.toList()) {
                val report = api.getDeliveryReports(auth, messageId = recipient.gatewayMessageId).body()
                    ?.results?.firstOrNull { it.messageId == recipient.gatewayMessageId } ?: continue
                val group = report.status?.groupName.orEmpty()
                // A group that is neither DELIVERED nor a final failure leaves the recipient
                // waiting for the next round.
                val updated = when {
                    group == "DELIVERED" -> recipient.copy(status = "DELIVERED", deliveredAt = System.currentTimeMillis())
                    group in FINAL_FAILURE_GROUPS -> recipient.copy(status = "FAILED", errorMessage = report.status?.description)
                    else -> continue
                }
                database.campaignDao().updateRecipient(updated)
                awaiting.remove(recipient)
                // A delivered row was already counted as sent; a late failure moves one from sent
                // to failed.
                if (updated.status == "FAILED") _state.update { it.copy(sent = it.sent - 1, failed = it.failed + 1) }
                log("${updated.status}: ${updated.phoneNumber}", updated.status == "FAILED")
            }
            if (awaiting.isEmpty()) return
        }
    }

    /** Counters are recounted from the rows, so retries and delivery reports stay consistent. */
    private suspend fun saveCounters(campaign: CampaignEntity): CampaignEntity {
        // Reads all of the campaign's rows each time. SENT and DELIVERED both count as sent: rows
        // SENT, DELIVERED, FAILED and PENDING give sent 2, delivered 1, failed 1 and pending 1.
        val rows = database.campaignDao().getRecipientsByCampaignId(campaign.id)
        val updated = campaign.copy(
            sentCount = rows.count { it.status == "SENT" || it.status == "DELIVERED" },
            deliveredCount = rows.count { it.status == "DELIVERED" },
            failedCount = rows.count { it.status == "FAILED" },
            pendingCount = rows.count { it.status == "PENDING" }
        )
        database.campaignDao().updateCampaign(updated)
        return updated
    }

    /** Mirrors a processed message to the account server while a user is signed in. */
    private suspend fun mirror(campaign: CampaignEntity, recipient: CampaignRecipientEntity) {
        // With no stored uid nobody is signed in, and the mirror is skipped.
        val uid = context.getSharedPreferences("sms_agent_auth_prefs", Context.MODE_PRIVATE)
            .getString("user_uid", null) ?: return
        // Any status other than FAILED is reported as SENT; a success carries the gateway id, or
        // "Accepted by SIM" when there is none.
        val failed = recipient.status == "FAILED"
        // A failed sync is only logged, so the campaign keeps sending.
        try {
            // sentAt is formatted in the device's default time zone, and Locale.US keeps the
            // digits ASCII.
            HostingerApiClient.syncLog(
                uid,
                SyncLogPayload(
                    recipient = recipient.phoneNumber,
                    message = recipient.renderedMessage,
                    simSlot = campaign.simSlot,
                    status = if (failed) "FAILED" else "SENT",
                    carrierResponse = if (failed) null else recipient.gatewayMessageId ?: "Accepted by SIM",
                    errorLog = recipient.errorMessage,
                    sentAt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                        .format(Date(recipient.dispatchedAt ?: System.currentTimeMillis()))
                )
            )
        } catch (e: Exception) {
            log("Cloud sync failed: ${e.message}", true)
        }
    }

    private fun log(message: String, isError: Boolean = false) {
        // Appends to the log list in state; each call copies the whole list.
        _state.update { it.copy(logs = it.logs + DispatcherLogItem(System.currentTimeMillis(), message, isError)) }
    }

    private companion object {
        /**
         * Infobip status groups treated as final failures, both at submit time and in delivery
         * reports.
         */
        val FINAL_FAILURE_GROUPS = setOf("UNDELIVERABLE", "REJECTED", "EXPIRED")
    }
}
