/*
 * Sits between the screens and storage for a bulk SMS tool. Contacts, groups, templates and
 * campaigns are read and written through the database DAOs, while gateway settings and sending
 * defaults live in a private preferences file. The campaign-building methods follow one order:
 * insert a campaign row, use its returned id to insert one recipient row per target, read those
 * rows back, and pass them to the shared dispatcher with the current gateway settings. Scheduled
 * campaigns skip the dispatcher until checkAndExecuteDueCampaigns or triggerScheduledCampaignNow
 * starts them.
 */
package com.example.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.example.data.api.HostingerApiClient
import com.example.data.local.AppDatabase
import com.example.data.local.entity.CampaignEntity
import com.example.data.local.entity.CampaignRecipientEntity
import com.example.data.local.entity.ContactEntity
import com.example.data.local.entity.ContactGroupEntity
import com.example.data.local.entity.TemplateEntity
import com.example.service.BulkSmsDispatcher
import com.example.service.SimCardInfo
import com.example.service.SimManagerHelper
import com.example.service.SmsCalculator
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Apart from the SIM list, nothing is cached here; every query method forwards to a DAO obtained
 * from database on each call.
 */
class SmsRepository(
    private val context: Context,
    private val database: AppDatabase
) {
    // Dispatch controller
    val dispatcher = BulkSmsDispatcher(context, database)

    // App Shared Settings Preferences
    private val prefs: SharedPreferences = context.getSharedPreferences("sms_agent_settings", Context.MODE_PRIVATE)

    // Multi-SIM State Flow
    private val _simCards = MutableStateFlow<List<SimCardInfo>>(emptyList())
    /**
     * Read-only view of _simCards; collectors see the last list pushed by refreshSimCards,
     * starting with the one loaded in init.
     */
    val simCards: StateFlow<List<SimCardInfo>> = _simCards.asStateFlow()

    /**
     * Must stay below the _simCards declaration: property initializers and init blocks run in
     * source order, so an earlier init would write to a flow not yet created.
     */
    init {
        refreshSimCards()
    }

    /**
     * Replaces the whole list rather than merging, so a removed SIM disappears; nothing here calls
     * it again after construction, so callers must invoke it after SIM changes.
     */
    fun refreshSimCards() {
        _simCards.value = SimManagerHelper.getActiveSimCards(context)
    }

    // =========================================================================
    // Contacts & Groups
    // =========================================================================

    fun getAllContactsFlow(): Flow<List<ContactEntity>> {
        return database.contactDao().getAllContactsFlow()
    }

    suspend fun getAllContacts(): List<ContactEntity> {
        return database.contactDao().getAllContacts()
    }

    fun getContactsByGroupFlow(group: String): Flow<List<ContactEntity>> {
        // The exact, case-sensitive string "All" means every contact; any other value, including
        // an unknown group, goes to the group query as is.
        return if (group == "All") {
            database.contactDao().getAllContactsFlow()
        } else {
            database.contactDao().getContactsByGroupFlow(group)
        }
    }

    suspend fun insertContact(contact: ContactEntity): Long {
        return database.contactDao().insertContact(contact)
    }

    suspend fun insertContacts(contacts: List<ContactEntity>) {
        database.contactDao().insertContacts(contacts)
    }

    suspend fun updateContact(contact: ContactEntity) {
        database.contactDao().updateContact(contact)
    }

    suspend fun deleteContact(contact: ContactEntity) {
        database.contactDao().deleteContact(contact)
    }

    suspend fun deleteContactById(id: Long) {
        database.contactDao().deleteById(id)
    }

    // Contact Groups management
    fun getAllCustomGroupsFlow(): Flow<List<ContactGroupEntity>> {
        return database.contactGroupDao().getAllGroupsFlow()
    }

    suspend fun getAllCustomGroups(): List<ContactGroupEntity> {
        return database.contactGroupDao().getAllGroups()
    }

    suspend fun insertCustomGroup(group: ContactGroupEntity): Long {
        return database.contactGroupDao().insertGroup(group)
    }

    /**
     * Updates the group row first, then renames contacts only when the name changed. For example,
     * renaming Family to Relatives moves every contact tagged Family, while an edit that keeps the
     * name touches no contacts. oldName must be the name before the edit, because group already
     * carries the new one.
     */
    suspend fun updateCustomGroup(oldName: String, group: ContactGroupEntity) {
        database.contactGroupDao().updateGroup(group)
        if (oldName != group.name) {
            database.contactDao().renameGroup(oldName, group.name)
        }
    }

    /**
     * The contact reset is keyed by group.name, so the entity passed in must carry the name the
     * contacts are tagged with.
     */
    suspend fun deleteCustomGroup(group: ContactGroupEntity) {
        database.contactGroupDao().deleteGroup(group)
        database.contactDao().resetGroupContactsToAll(group.name)
    }

    suspend fun countContactsInGroup(groupName: String): Int {
        return database.contactDao().countByGroup(groupName)
    }

    // =========================================================================
    // Templates
    // =========================================================================

    fun getAllTemplatesFlow(): Flow<List<TemplateEntity>> {
        return database.templateDao().getAllTemplatesFlow()
    }

    suspend fun insertTemplate(template: TemplateEntity): Long {
        return database.templateDao().insertTemplate(template)
    }

    suspend fun updateTemplate(template: TemplateEntity) {
        database.templateDao().updateTemplate(template)
    }

    suspend fun deleteTemplate(template: TemplateEntity) {
        database.templateDao().deleteTemplate(template)
    }

    // =========================================================================
    // Campaigns
    // =========================================================================

    fun getAllCampaignsFlow(): Flow<List<CampaignEntity>> {
        return database.campaignDao().getAllCampaignsFlow()
    }

    fun getScheduledCampaignsFlow(): Flow<List<CampaignEntity>> {
        return database.campaignDao().getScheduledCampaignsFlow()
    }

    fun getAllRecipientsHistoryFlow(): Flow<List<CampaignRecipientEntity>> {
        return database.campaignDao().getAllRecipientsHistoryFlow()
    }

    fun getCampaignByIdFlow(id: Long): Flow<CampaignEntity?> {
        return database.campaignDao().getCampaignByIdFlow(id)
    }

    suspend fun getCampaignById(id: Long): CampaignEntity? {
        return database.campaignDao().getCampaignById(id)
    }

    fun getRecipientsByCampaignIdFlow(campaignId: Long): Flow<List<CampaignRecipientEntity>> {
        return database.campaignDao().getRecipientsByCampaignIdFlow(campaignId)
    }

    /**
     * Removes recipient rows before the campaign row, so no recipients are left pointing at a
     * campaign id that no longer exists.
     */
    suspend fun deleteCampaignById(campaignId: Long) {
        database.campaignDao().deleteRecipientsForCampaign(campaignId)
        database.campaignDao().deleteCampaignById(campaignId)
    }

    suspend fun cancelScheduledCampaign(campaignId: Long) {
        database.campaignDao().cancelCampaign(campaignId)
    }

    /**
     * Creates a broadcast campaign and its recipients.
     * If scheduledTimestamp lies in the future, the campaign is saved with status = "SCHEDULED".
     * Otherwise it is saved as "RUNNING" and the dispatcher is started right away.
     */
    suspend fun createCampaign(
        title: String,
        messageTemplate: String,
        targetContacts: List<ContactEntity>,
        senderMode: String,
        simSlot: Int,
        simCarrierName: String,
        delaySeconds: Int,
        scheduledTimestamp: Long? = null
    ): Long {
        // Every recipient starts out pending, so pendingCount equals the contact count and the
        // other counters start at zero; an empty list still creates a campaign.
        val count = targetContacts.size
        // Only a non-null time strictly after now schedules; null, now or a past time runs at
        // once. For example, a timestamp five seconds in the past yields RUNNING, yet that past
        // value is still stored in scheduledAt.
        val isScheduledCampaign = scheduledTimestamp != null && scheduledTimestamp > System.currentTimeMillis()
        val campaignStatus = if (isScheduledCampaign) "SCHEDULED" else "RUNNING"

        val campaign = CampaignEntity(
            title = title,
            messageTemplate = messageTemplate,
            senderMode = senderMode,
            simSlot = simSlot,
            simCarrierName = simCarrierName,
            totalRecipients = count,
            sentCount = 0,
            deliveredCount = 0,
            failedCount = 0,
            pendingCount = count,
            status = campaignStatus,
            delaySeconds = delaySeconds,
            scheduledAt = scheduledTimestamp,
            createdAt = System.currentTimeMillis()
        )

        // The database assigns the id, and the local copy takes it so the object handed to the
        // dispatcher matches the stored row.
        val cId = database.campaignDao().insertCampaign(campaign)
        val savedCampaign = campaign.copy(id = cId)

        // Render the template for each contact and save the recipients
        val recipients = targetContacts.map { contact ->
            val renderedMsg = SmsCalculator.renderTemplate(
                template = messageTemplate,
                name = contact.name,
                number = contact.phoneNumber,
                field1 = contact.customField1,
                field2 = contact.customField2,
                groupName = contact.groupTag
            )
            // Parts are counted on each rendered text rather than on the template, since
            // substituted names and fields change the length per contact.
            val info = SmsCalculator.calculateSegments(renderedMsg)

            CampaignRecipientEntity(
                campaignId = cId,
                contactName = contact.name,
                phoneNumber = contact.phoneNumber,
                renderedMessage = renderedMsg,
                status = "PENDING",
                partsCount = info.segmentCount
            )
        }

        database.campaignDao().insertRecipients(recipients)

        // If NOT scheduled, start dispatching execution immediately!
        if (!isScheduledCampaign) {
            // Read back instead of reusing recipients, because those in-memory objects were built
            // without database ids.
            val dbRecipients = database.campaignDao().getRecipientsByCampaignId(cId)
            dispatcher.startCampaign(
                campaign = savedCampaign,
                recipients = dbRecipients,
                infobipBaseUrl = infobipBaseUrl,
                infobipApiKey = infobipApiKey,
                infobipSender = infobipSenderId
            )
        }

        return cId
    }

    suspend fun triggerScheduledCampaignNow(campaignId: Long) {
        // Returns silently for an unknown id.
        val dbCampaign = database.campaignDao().getCampaignById(campaignId) ?: return
        val dbRecipients = database.campaignDao().getRecipientsByCampaignId(campaignId)
        // The dispatcher writes the RUNNING status and cleared schedule to the campaign row. If it
        // is already running another campaign, this one waits its turn.
        dispatcher.startCampaign(
            campaign = dbCampaign.copy(status = "RUNNING", scheduledAt = null),
            recipients = dbRecipients,
            infobipBaseUrl = infobipBaseUrl,
            infobipApiKey = infobipApiKey,
            infobipSender = infobipSenderId
        )
    }

    suspend fun checkAndExecuteDueCampaigns() {
        val now = System.currentTimeMillis()
        val dueCamps = database.campaignDao().getScheduledCampaignsDue(now)
        for (camp in dueCamps) {
            // The dispatcher state is checked for each due campaign. While it reports running,
            // none is started, and the due campaigns keep their rows unchanged until a later
            // check.
            if (!dispatcher.state.value.isRunning) {
                triggerScheduledCampaignNow(camp.id)
                break // only one campaign is started per check
            }
        }
    }

    suspend fun retryFailedCampaignMessages(campaignId: Long) {
        val dbCampaign = database.campaignDao().getCampaignById(campaignId) ?: return
        // Failed rows are reset before the read so that the PENDING query returns them. Rows that
        // were already pending are included too, and nothing starts when the list is empty.
        database.campaignDao().resetFailedRecipients(campaignId)
        val resetRecipients = database.campaignDao().getRecipientsByCampaignAndStatus(campaignId, "PENDING")
        if (resetRecipients.isNotEmpty()) {
            dispatcher.startCampaign(
                campaign = dbCampaign.copy(status = "RUNNING"),
                recipients = resetRecipients,
                infobipBaseUrl = infobipBaseUrl,
                infobipApiKey = infobipApiKey,
                infobipSender = infobipSenderId
            )
        }
    }

    /**
     * Retries ALL failed messages in the whole database as a new retry campaign!
     */
    suspend fun retryAllFailedMessages(): Int {
        // Collects failed recipients across all campaigns; with none, returns 0 without creating a
        // campaign.
        val allFailed = database.campaignDao().getAllFailedRecipients()
        if (allFailed.isEmpty()) return 0

        // For example, three failed rows give "Retry Failed Broadcast (3 recipients)".
        val title = "Retry Failed Broadcast (${allFailed.size} recipients)"
        // Sender mode, SIM slot and delay come from the saved defaults at the moment of the call,
        // not from the campaigns the failures belonged to.
        val campaign = CampaignEntity(
            title = title,
            messageTemplate = "Retry Transmission",
            senderMode = defaultSenderMode,
            simSlot = defaultSimSlot,
            simCarrierName = "Active SIM",
            totalRecipients = allFailed.size,
            pendingCount = allFailed.size,
            status = "RUNNING",
            delaySeconds = defaultDelaySeconds,
            createdAt = System.currentTimeMillis()
        )

        val cId = database.campaignDao().insertCampaign(campaign)
        // Each failed row keeps its id, so REPLACE moves it under the new campaign as PENDING: it
        // is no longer FAILED, and a later retry-all does not send it again.
        val cloneRecipients = allFailed.map { rcp ->
            rcp.copy(
                campaignId = cId,
                status = "PENDING",
                errorMessage = null,
                dispatchedAt = null,
                gatewayMessageId = null
            )
        }
        database.campaignDao().insertRecipients(cloneRecipients)

        // Read back by the new id so the dispatcher receives the moved rows as stored.
        val dbRecipients = database.campaignDao().getRecipientsByCampaignId(cId)
        dispatcher.startCampaign(
            campaign = campaign.copy(id = cId),
            recipients = dbRecipients,
            infobipBaseUrl = infobipBaseUrl,
            infobipApiKey = infobipApiKey,
            infobipSender = infobipSenderId
        )
        // Equals totalRecipients of the new campaign.
        return allFailed.size
    }

    fun getRecipientsSinceFlow(sinceTimestamp: Long): Flow<List<CampaignRecipientEntity>> {
        return database.campaignDao().getRecipientsSinceFlow(sinceTimestamp)
    }

    fun getFailedRecipientsCountFlow(): Flow<Int> {
        return database.campaignDao().getFailedRecipientsCountFlow()
    }

    // =========================================================================
    // App Settings & Config
    // =========================================================================

    var infobipBaseUrl: String
        get() = prefs.getString("infobip_base_url", "https://api.infobip.com") ?: "https://api.infobip.com"
        set(value) = prefs.edit().putString("infobip_base_url", value).apply()

    /**
     * Each setter uses apply(), which updates the in-memory values at once and writes the file in
     * the background. The elvis fallbacks cover the nullable return of getString.
     */
    var infobipApiKey: String
        get() = prefs.getString("infobip_api_key", "") ?: ""
        set(value) = prefs.edit().putString("infobip_api_key", value).apply()

    var infobipSenderId: String
        get() = prefs.getString("infobip_sender_id", "SMSAgent") ?: "SMSAgent"
        set(value) = prefs.edit().putString("infobip_sender_id", value).apply()

    /**
     * Read fresh on every access, so a retry-all campaign picks up the latest saved delay.
     */
    var defaultDelaySeconds: Int
        get() = prefs.getInt("default_delay_seconds", 2)
        set(value) = prefs.edit().putInt("default_delay_seconds", value).apply()

    var defaultSenderMode: String
        get() = prefs.getString("default_sender_mode", "PHONE_SIM") ?: "PHONE_SIM"
        set(value) = prefs.edit().putString("default_sender_mode", value).apply()

    /**
     * Reads -1 until a slot is saved; retry-all campaigns copy whatever value is here.
     */
    var defaultSimSlot: Int
        get() = prefs.getInt("default_sim_slot", -1)
        set(value) = prefs.edit().putInt("default_sim_slot", value).apply()

    suspend fun restoreHistoryFromHostinger(uid: String): Int {
        // A blank uid returns 0 before any remote call is made.
        if (uid.isBlank()) return 0
        val remoteLogs = HostingerApiClient.getHistory(uid)
        // An empty remote result creates no campaign row.
        if (remoteLogs.isEmpty()) return 0

        val totalCount = remoteLogs.size
        // SENT and DELIVERED both count as sent. For statuses SENT, DELIVERED, FAILED and QUEUED,
        // this gives 4 total, 2 sent, 1 delivered and 1 failed, while QUEUED appears only in the
        // total.
        val successCount = remoteLogs.count { it.status == "SENT" || it.status == "DELIVERED" }
        val deliveredCount = remoteLogs.count { it.status == "DELIVERED" }
        val failedCount = remoteLogs.count { it.status == "FAILED" }

        // Summary campaign record for the restored history
        val recoveryCampaign = CampaignEntity(
            title = "Restored Hostinger Cloud History",
            messageTemplate = "Restored from https://history-host.example",
            senderMode = "PHONE_SIM",
            simSlot = 0,
            simCarrierName = "Hostinger Cloud",
            totalRecipients = totalCount,
            sentCount = successCount,
            deliveredCount = deliveredCount,
            failedCount = failedCount,
            pendingCount = 0,
            status = "COMPLETED",
            delaySeconds = 1,
            createdAt = System.currentTimeMillis(),
            completedAt = System.currentTimeMillis()
        )

        // The summary row is written first to get the id that each restored recipient is filed
        // under.
        val cId = database.campaignDao().insertCampaign(recoveryCampaign)
        val mappedRecipients = remoteLogs.map { log ->
            val parsedLogDate = try {
                // The pattern uses a 24-hour clock and is read in the device's default time zone.
                val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                // A null parse result or a parse exception falls back to the current time, so
                // every restored row gets a dispatchedAt.
                formatter.parse(log.sentAt)?.time ?: System.currentTimeMillis()
            } catch (e: Exception) {
                System.currentTimeMillis()
            }

            // The recipient value fills both name and number, and each message counts as one part
            // whatever its length; the remote status string is stored unchanged.
            CampaignRecipientEntity(
                campaignId = cId,
                contactName = log.recipient,
                phoneNumber = log.recipient,
                renderedMessage = log.message,
                status = log.status,
                errorMessage = log.errorLog,
                partsCount = 1,
                dispatchedAt = parsedLogDate
            )
        }

        database.campaignDao().insertRecipients(mappedRecipients)
        // Each remote entry became one recipient row, so this count matches the rows inserted.
        return remoteLogs.size
    }
}
