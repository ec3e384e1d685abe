/*
 * Serves as the Android ViewModel behind the bulk SMS screens. It exposes repository data as
 * StateFlows, holds composer and settings inputs as MutableStateFlows, and turns user actions into
 * coroutine calls on SmsRepository, AuthRepository and the remote API client. To send a campaign,
 * it reads the composer state, resolves recipients from explicit selection, group and pasted
 * numbers, checks quota, and passes the final list to repository.createCampaign. Database and
 * network actions run in viewModelScope and usually report their outcome through the userMessage
 * SharedFlow, with optional callbacks for navigation. Construction refreshes SIM info, starts a
 * 30-second scheduler loop and runs a silent update check.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.api.AppUpdateInfo
import com.example.data.api.HostingerApiClient
import com.example.data.local.AppDatabase
import com.example.data.local.entity.CampaignEntity
import com.example.data.local.entity.CampaignRecipientEntity
import com.example.data.local.entity.ContactEntity
import com.example.data.local.entity.ContactGroupEntity
import com.example.data.local.entity.TemplateEntity
import com.example.data.repository.AuthRepository
import com.example.data.repository.AuthResult
import com.example.data.repository.SmsRepository
import com.example.data.repository.UserProfile
import com.example.service.ContactImportHelper
import com.example.service.DispatcherState
import com.example.service.SimCardInfo
import com.example.service.SmsCalculator
import com.example.service.SmsSegmentInfo
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.SharingStarted.Companion.WhileSubscribed
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class BulkSmsViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The database instance is obtained once and passed into SmsRepository, so every repository
     * call in this class works against the same database.
     */
    private val database = AppDatabase.getInstance(application)
    val repository = SmsRepository(application, database)
    val authRepository = AuthRepository(application)

    /**
     * Several places read this flow's value directly: quota checks, history restore and profile
     * lookups. A null value means no signed-in user, and each caller handles that case
     * differently.
     */
    val currentUser: StateFlow<UserProfile?> = authRepository.currentUserState

    // Core state flows
    val dispatcherState: StateFlow<DispatcherState> = repository.dispatcher.state
    /**
     * Filled by repository.refreshSimCards(). Both send paths look up the carrier name here by
     * slotIndex, so an empty list makes them fall back to the "Default SIM" label.
     */
    val simCards: StateFlow<List<SimCardInfo>> = repository.simCards
    /**
     * WhileSubscribed(5000) keeps the database query active for 5 seconds after the last collector
     * leaves. When nothing collects, .value holds the last cached list, or the initial emptyList()
     * if it was never collected. resolveTargetContacts and the selection helpers read .value, so
     * they see contacts only once the UI has collected this flow.
     */
    val allContacts: StateFlow<List<ContactEntity>> = repository.getAllContactsFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val customGroups: StateFlow<List<ContactGroupEntity>> = repository.getAllCustomGroupsFlow()
        .stateIn(viewModelScope, WhileSubscribed(5000), emptyList())
    val allTemplates: StateFlow<List<TemplateEntity>> = repository.getAllTemplatesFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val allCampaigns: StateFlow<List<CampaignEntity>> = repository.getAllCampaignsFlow()
        .stateIn(viewModelScope, WhileSubscribed(5000), emptyList())
    val scheduledCampaigns: StateFlow<List<CampaignEntity>> = repository.getScheduledCampaignsFlow()
        .stateIn(viewModelScope, WhileSubscribed(5000), emptyList())
    val messageHistory: StateFlow<List<CampaignRecipientEntity>> = repository.getAllRecipientsHistoryFlow()
        .stateIn(viewModelScope, WhileSubscribed(5000), emptyList())
    /**
     * The cutoff is computed once, when the ViewModel is constructed: now minus 2,592,000,000 ms,
     * which is 30 × 24 × 60 × 60 × 1000. It stays fixed for the ViewModel's lifetime and does not
     * move forward as time passes.
     */
    val thirtyDaysRecipients: StateFlow<List<CampaignRecipientEntity>> = repository.getRecipientsSinceFlow(System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000)
        .stateIn(viewModelScope, WhileSubscribed(5000), emptyList())

    /**
     * Starts at 0 until the repository flow emits, so a zero shown right after launch may only
     * mean no data has arrived yet.
     */
    val failedRecipientsCount: StateFlow<Int> = repository.getFailedRecipientsCountFlow()
        .stateIn(viewModelScope, WhileSubscribed(5000), 0)

    /**
     * Written only by loadCampaignRecipients. It records which campaign campaignRecipients
     * currently mirrors.
     */
    private val _selectedCampaignId = MutableStateFlow<Long?>(null)
    val selectedCampaignId: StateFlow<Long?> = _selectedCampaignId.asStateFlow()

    /**
     * Holds the latest list from the single active recipientsJob collector. Each time
     * loadCampaignRecipients switches campaigns, that collector overwrites the list.
     */
    internal val _campaignRecipients = MutableStateFlow<List<CampaignRecipientEntity>>(emptyList())
    val campaignRecipients: StateFlow<List<CampaignRecipientEntity>> = _campaignRecipients.asStateFlow()

    // Composer states
    val messageText = MutableStateFlow("Hi {name}! Check out our special update from {company}. Reply YES for details!")
    /**
     * Holds either "All" or a groupTag value. The group filters in this class compare
     * ContactEntity.groupTag against this string exactly.
     */
    val selectedGroup = MutableStateFlow("All") // Can be "All" or specific custom group names
    /**
     * A non-empty set takes precedence over selectedGroup in resolveTargetContacts. The empty set
     * means "use the group", not "no recipients".
     */
    val selectedContactIds = MutableStateFlow<Set<Long>>(emptySet())
    /**
     * Raw pasted text that is parsed only at send time, by ContactImportHelper.parseBulkText. Its
     * numbers are added on top of the selected or group contacts.
     */
    val manualNumbersText = MutableStateFlow("")

    /**
     * This default is also a sentinel: onSelectTemplate replaces the title only while it is blank
     * or still exactly equal to this string.
     */
    val campaignTitle = MutableStateFlow("Quick Broadcast")
    /**
     * These three fields start from repository defaults. saveSettings writes their current values
     * back, so they become the starting values for the next ViewModel instance.
     */
    val senderMode = MutableStateFlow(repository.defaultSenderMode)
    val selectedSimSlot = MutableStateFlow(repository.defaultSimSlot)
    val delaySeconds = MutableStateFlow(repository.defaultDelaySeconds)

    // Settings states
    val infobipBaseUrl = MutableStateFlow(repository.infobipBaseUrl)
    /**
     * Together with infobipBaseUrl above, these are edit buffers. Changes stay local until
     * saveSettings copies all three back into the repository.
     */
    val infobipApiKey = MutableStateFlow(repository.infobipApiKey)
    val infobipSenderId = MutableStateFlow(repository.infobipSenderId)

    /**
     * Created with no replay and no buffer. emit suspends until every current subscriber has
     * received the value, and with no subscriber the message is dropped. A screen that starts
     * collecting later never sees earlier messages.
     */
    private val _userMessage = MutableSharedFlow<String>()
    val userMessage: SharedFlow<String> = _userMessage.asSharedFlow()

    // Auto-update state
    private val _appUpdateInfo = MutableStateFlow<AppUpdateInfo?>(null)
    /**
     * Set by checkForUpdates on every successful call, including silent ones. It is not cleared
     * when the check throws, so it keeps the previous result.
     */
    val appUpdateInfo: StateFlow<AppUpdateInfo?> = _appUpdateInfo.asStateFlow()

    // Derived segment calculation
    val segmentInfo: StateFlow<SmsSegmentInfo> = combine(
        messageText,
        selectedGroup
    ) { text, _ ->
        SmsCalculator.calculateSegments(text)
    }.stateIn(viewModelScope, WhileSubscribed(5000), SmsCalculator.calculateSegments(messageText.value))

    /**
     * The order is: SIM list first, so simCards is populated early; then the scheduler loop; then
     * the update check. Only refreshSims runs synchronously, and the other two launch coroutines
     * in viewModelScope.
     */
    init {
        refreshSims()
        startSchedulerLoop()
        // Silent startup update check against Hostinger
        checkForUpdates(silent = true)
    }

    /**
     * Polls for due scheduled campaigns for as long as viewModelScope is alive. The loop ends when
     * the ViewModel is cleared, because isActive turns false and delay throws cancellation.
     */
    private fun startSchedulerLoop() {
        viewModelScope.launch {
            while (isActive) {
                // The delay comes before the first check, so the first due-campaign check runs 30
                // seconds after construction, not immediately.
                delay(30000)
                repository.checkAndExecuteDueCampaigns()
            }
        }
    }

    /**
     * Synchronous call. The simCards flow reflects whatever the repository publishes as a result.
     */
    fun refreshSims() {
        repository.refreshSimCards()
    }

    /**
     * Clearing the explicit selection here matters: otherwise ids picked in the previous group
     * would still take precedence in resolveTargetContacts.
     */
    fun onSelectGroup(group: String) {
        selectedGroup.value = group
        selectedContactIds.value = emptySet() // reset manual selection
    }

    /**
     * Copies the set before editing it. MutableStateFlow only emits when the new value is unequal
     * to the old one, so assigning the same mutated instance would not notify collectors.
     */
    fun toggleContactSelection(id: Long) {
        val current = selectedContactIds.value.toMutableSet()
        if (current.contains(id)) {
            current.remove(id)
        } else {
            current.add(id)
        }
        selectedContactIds.value = current
    }

    /**
     * Replaces the selection rather than adding to it. For example, with selectedGroup "VIP" and
     * 12 contacts tagged "VIP", the selection becomes exactly those 12 ids. The result depends on
     * allContacts.value being populated.
     */
    fun selectAllContactsInCurrentGroup() {
        val list = allContacts.value
        val filtered = if (selectedGroup.value == "All") list else list.filter { it.groupTag == selectedGroup.value }
        selectedContactIds.value = filtered.map { it.id }.toSet()
    }

    fun clearContactSelection() {
        selectedContactIds.value = emptySet()
    }

    /**
     * Always overwrites the message body with the template content. The title is handled
     * separately below, so a title the user typed is kept.
     */
    fun onSelectTemplate(template: TemplateEntity) {
        messageText.value = template.content
        if (campaignTitle.value.isBlank() || campaignTitle.value == "Quick Broadcast") {
            campaignTitle.value = template.title
        }
    }

    /**
     * Appends the tag at the end of the text, not at a cursor position. The returned text has no
     * separator added.
     */
    fun insertMergeTag(tag: String) {
        val currentText = messageText.value
        messageText.value = currentText + tag
    }

    private var recipientsJob: Job? = null

    /**
     * Sets the selected id first, then restarts collection. Only one collector writes
     * _campaignRecipients at a time, so a slow emission from an earlier campaign cannot overwrite
     * the new list.
     */
    fun loadCampaignRecipients(campaignId: Long) {
        _selectedCampaignId.value = campaignId
        recipientsJob?.cancel()
        recipientsJob = viewModelScope.launch {
            // collect never completes on its own. This coroutine keeps copying updates into
            // _campaignRecipients until the next campaign is loaded or viewModelScope is cancelled.
            repository.getRecipientsByCampaignIdFlow(campaignId).collect { list ->
                _campaignRecipients.value = list
            }
        }
    }

    /**
     * Resolves the target recipients based on group selection and manual entered numbers
     */
    private fun resolveTargetContacts(): List<ContactEntity> {
        // Snapshot of the cached contact list. If allContacts has never been collected, this is
        // empty and only pasted numbers can produce targets.
        val allList = allContacts.value
        val finalTargets = mutableListOf<ContactEntity>()

        // Check selected manual checkbox contacts if any
        if (selectedContactIds.value.isNotEmpty()) {
            // Matches by id against the cached list. Selected ids whose contacts are no longer in
            // allContacts are silently skipped.
            finalTargets.addAll(allList.filter { selectedContactIds.value.contains(it.id) })
        } else {
            // Select by Group
            val target = selectedGroup.value
            if (target != "All") {
                finalTargets.addAll(allList.filter { it.groupTag == target })
            } else {
                finalTargets.addAll(allList)
            }
        }

        // Add manual raw input numbers (e.g. pasted list)
        if (manualNumbersText.value.isNotBlank()) {
            // Pasted entries are tagged with the "Quick Add" group and appended after the chosen
            // contacts without merging. For example, 3 selected contacts plus 2 pasted numbers
            // give 5 targets.
            val parsed = ContactImportHelper.parseBulkText(manualNumbersText.value, "Quick Add")
            finalTargets.addAll(parsed)
        }

        return finalTargets
    }

    /**
     * Auto-select the first N contacts from the current group selection (default 100).
     * Used to cap broadcast recipients to the daily quota target.
     */
    fun selectFirstNContacts(count: Int = 100) {
        // Launched as a coroutine only because emit is a suspend function; the selection itself is
        // computed from cached values. With a group of 250 contacts and count 100, the first 100
        // in allContacts order are chosen. An empty result clears the selection, which
        // resolveTargetContacts then reads as "use the whole group".
        viewModelScope.launch {
            val allList = allContacts.value
            val target = selectedGroup.value
            val filtered = if (target == "All") allList else allList.filter { it.groupTag == target }
            val capped = filtered.take(count)
            val ids = capped.map { it.id }.toSet()
            selectedContactIds.value = ids
            _userMessage.emit("Selected first ${ids.size} contacts (capped to $count numbers).")
        }
    }

    /**
     * Caps recipient selection to the user's remaining daily quota.
     * Convenience wrapper around selectFirstNContacts with the remaining quota.
     */
    fun capSelectionToDailyLimit() {
        // A missing user falls back to 100. This reads the cached profile, not the live quota that
        // launchBulkSms fetches.
        val remaining = currentUser.value?.remainingQuota ?: 100
        selectFirstNContacts(remaining)
    }

    /**
     * The checks run in order: non-blank body, at least one target, signed-in user, live quota.
     * Each failure emits a message and returns before anything is created, so onLaunched fires
     * only after repository.createCampaign returns an id.
     */
    fun launchBulkSms(onLaunched: (Long) -> Unit) {
        viewModelScope.launch {
            val text = messageText.value.trim()
            if (text.isBlank()) {
                _userMessage.emit("Please enter message body to send.")
                return@launch
            }
            // Recipients are resolved only after the body check, so an empty message never
            // triggers parsing of the pasted numbers.
            val targets = resolveTargetContacts()
            if (targets.isEmpty()) {
                _userMessage.emit("No recipients selected. Please choose a group or enter phone numbers.")
                return@launch
            }

            val user = currentUser.value
            if (user == null) {
                _userMessage.emit("⚠️ Account authentication required before sending messages.")
                return@launch
            }
            // Always fetch the live remaining quota from the server, since the user may
            // send from another device at any time. Falls back to the cached profile values.
            val freshQuota = HostingerApiClient.checkQuota(user.uid)
            // The live values are used only when the server call reports success. Otherwise the
            // quota falls back to the cached profile fields, which may be stale.
            val remaining = if (freshQuota.success) freshQuota.remainingQuota else user.remainingQuota
            val limit = if (freshQuota.success) freshQuota.dailyLimit else user.dailyLimit
            // Zero or negative remaining quota stops the launch entirely. Nothing is created in
            // this case.
            if (remaining <= 0) {
                _userMessage.emit("⚠️ Daily Quota Reached: 0 SMS remaining today (Limit: $limit). Refer operators with your code (${user.uid}) to unlock +10 extra SMS/day!")
                return@launch
            }

            // Cap the recipient list to the quota remaining so it never exceeds the daily limit.
            val cappedTargets = if (targets.size > remaining) targets.take(remaining) else targets
            if (cappedTargets.size < targets.size) {
                _userMessage.emit("⚡ Auto-Capped: Sending first ${cappedTargets.size} SMS (${targets.size - cappedTargets.size} deferred to stay within your daily quota).")
            }

            // The custom title is used unless it is blank. The fallback counts the capped list,
            // not the original target list.
            val title = campaignTitle.value.ifBlank { "Bulk SMS (${cappedTargets.size} recipients)" }
            val mode = senderMode.value
            val simSlot = selectedSimSlot.value
            // simSlot is the physical slot (SimCardInfo.slotIndex). A slot with no detected card
            // gets the label "Default SIM", while simSlot itself is passed on unchanged.
            val simName = simCards.value.firstOrNull { it.slotIndex == simSlot }?.carrierName ?: "Default SIM"
            val delay = delaySeconds.value

            // Passing null as the last argument creates an immediate campaign. scheduleBulkSms
            // passes a timestamp in the same position.
            val campaignId = repository.createCampaign(title, text, cappedTargets, mode, simSlot, simName, delay, null)

            // Re-fetch the quota so the UI reflects it.
            authRepository.refreshQuota()

            // Emitted before the callback, so a screen that navigates in onLaunched may stop
            // collecting before later messages arrive.
            _userMessage.emit("⚡ Bulk SMS dispatched to ${cappedTargets.size} recipients!")
            onLaunched(campaignId)
        }
    }

    /**
     * Mirrors launchBulkSms, with two differences: it also rejects times that are not in the
     * future, and it uses the cached profile quota, with no sign-in check and no live quota fetch.
     */
    fun scheduleBulkSms(scheduledTimestamp: Long, onScheduled: () -> Unit) {
        viewModelScope.launch {
            val text = messageText.value.trim()
            if (text.isBlank()) {
                _userMessage.emit("Please enter message body to schedule.")
                return@launch
            }

            // Compared against the wall clock when the coroutine runs. A timestamp equal to now is
            // rejected.
            if (scheduledTimestamp <= System.currentTimeMillis()) {
                _userMessage.emit("Schedule time must be in the future.")
                return@launch
            }

            val targets = resolveTargetContacts()
            if (targets.isEmpty()) {
                _userMessage.emit("No recipients selected.")
                return@launch
            }

            // Cap scheduled recipients to the remaining daily quota
            val user = currentUser.value
            // Falls back to 100 when no user is signed in.
            val remainingQuota = user?.remainingQuota ?: 100
            // Capping applies only when the quota is positive and smaller than the target count;
            // otherwise the full list is scheduled. For example, a quota of 30 with 50 targets
            // schedules 30.
            val cappedTargets = if (remainingQuota > 0 && targets.size > remainingQuota) {
                _userMessage.emit("⚡ Auto-Capped: Scheduling first $remainingQuota SMS (${targets.size - remainingQuota} deferred to stay within daily limit).")
                targets.take(remainingQuota)
            } else targets

            val title = campaignTitle.value.ifBlank { "Scheduled Broadcast (${cappedTargets.size} recipients)" }
            val mode = senderMode.value
            val simSlot = selectedSimSlot.value
            val simName = simCards.value.firstOrNull { it.slotIndex == simSlot }?.carrierName ?: "Default SIM"
            val delay = delaySeconds.value

            // The returned campaign id is ignored here. The due check in startSchedulerLoop later
            // picks up the campaign by its scheduled timestamp.
            repository.createCampaign(title, text, cappedTargets, mode, simSlot, simName, delay, scheduledTimestamp)
            _userMessage.emit("⏰ SMS campaign successfully scheduled!")
            onScheduled()
        }
    }

    /**
     * The message is emitted after the repository call returns, whatever the repository did with
     * the id.
     */
    fun cancelScheduledCampaign(campaignId: Long) {
        viewModelScope.launch {
            repository.cancelScheduledCampaign(campaignId)
            _userMessage.emit("Scheduled campaign cancelled")
        }
    }

    /**
     * Calls onStarted with the same id it received, since no new campaign id is created here.
     */
    fun sendScheduledCampaignNow(campaignId: Long, onStarted: (Long) -> Unit) {
        viewModelScope.launch {
            repository.triggerScheduledCampaignNow(campaignId)
            _userMessage.emit("Dispatching scheduled campaign now!")
            onStarted(campaignId)
        }
    }

    /**
     * These three controls act on the dispatcher synchronously and emit no user message. Screens
     * observe the effect through dispatcherState.
     */
    fun pauseDispatch() {
        repository.dispatcher.pauseCampaign()
    }

    fun resumeDispatch() {
        repository.dispatcher.resumeCampaign()
    }

    fun cancelDispatch() {
        repository.dispatcher.cancelCampaign()
    }

    /**
     * Retries failed messages for one campaign only. retryAllFailedMessages below covers every
     * campaign.
     */
    fun retryFailedCampaign(campaignId: Long) {
        viewModelScope.launch {
            repository.retryFailedCampaignMessages(campaignId)
            _userMessage.emit("Retrying failed messages...")
        }
    }

    /**
     * Creates a custom contact group.
     * Shows success or error message to the user.
     */
    fun createContactGroup(name: String, description: String, colorHex: String) {
        // Validation runs inside the coroutine because emitting the error message suspends. Blank
        // names produce no repository call.
        viewModelScope.launch {
            if (name.isBlank()) {
                _userMessage.emit("Group name cannot be empty")
                return@launch
            }

            val cleanName = name.trim()
            val cleanDesc = description.trim()

            // Name and description are trimmed before storing. A blank color falls back to the
            // fixed default hex string.
            repository.insertCustomGroup(ContactGroupEntity(
                name = cleanName,
                description = cleanDesc,
                colorHex = colorHex.ifBlank { "#3B82F6" }
            ))
            // The message shows the name as passed in, untrimmed, which can differ from the stored
            // cleanName.
            _userMessage.emit("Group '$name' created successfully")
        }
    }

    /**
     * Passes the previous name together with the edited entity, so the repository receives both
     * the old and the new group name.
     */
    fun updateContactGroup(oldName: String, group: ContactGroupEntity) {
        viewModelScope.launch {
            repository.updateCustomGroup(oldName, group)
            _userMessage.emit("Group updated successfully")
        }
    }

    /**
     * The message uses group.name from the entity passed in, not a value re-read from the
     * database.
     */
    fun deleteContactGroup(group: ContactGroupEntity) {
        viewModelScope.launch {
            repository.deleteCustomGroup(group)
            _userMessage.emit("Group '${group.name}' deleted")
        }
    }

    /**
     * Adds a single contact.
     */
    fun addContact(name: String, phone: String, group: String, customField1: String = "") {
        // The phone number is normalised before anything else. A blank result from
        // cleanPhoneNumber is treated as invalid, and nothing is inserted.
        viewModelScope.launch {
            val validPhone = ContactImportHelper.cleanPhoneNumber(phone)
            if (validPhone.isBlank()) {
                _userMessage.emit("Invalid phone number")
                return@launch
            }
            // A blank name defaults to "Contact" and a blank group to "Customers". The message
            // below repeats the same group fallback so it names the group actually stored.
            repository.insertContacts(listOf(ContactEntity(name = name.ifBlank { "Contact" }, phoneNumber = validPhone, groupTag = group.ifBlank { "Customers" }, customField1 = customField1)))
            _userMessage.emit("Contact added to '${group.ifBlank { "Customers" }}'")
        }
    }

    fun updateContact(contact: ContactEntity) {
        viewModelScope.launch {
            repository.updateContact(contact)
            _userMessage.emit("Contact updated")
        }
    }

    fun deleteContact(contact: ContactEntity) {
        viewModelScope.launch {
            repository.deleteContact(contact)
            _userMessage.emit("Contact removed")
        }
    }

    /**
     * One empty result covers two cases, because readPhoneContacts returns a list either way: no
     * contacts and missing permission get the same message.
     */
    fun importPhoneContacts() {
        viewModelScope.launch {
            val list = ContactImportHelper.readPhoneContacts(getApplication())
            if (list.isNotEmpty()) {
                repository.insertContacts(list)
                _userMessage.emit("Imported ${list.size} contacts from phonebook!")
            } else {
                _userMessage.emit("No contacts found or permission not granted.")
            }
        }
    }

    /**
     * A blank group defaults to "Imported". Nothing is written when parsing yields no entries.
     */
    fun importBulkText(rawText: String, group: String) {
        viewModelScope.launch {
            val parsed = ContactImportHelper.parseBulkText(rawText, group.ifBlank { "Imported" })
            if (parsed.isNotEmpty()) {
                repository.insertContacts(parsed)
                _userMessage.emit("Successfully parsed and imported ${parsed.size} contacts!")
            } else {
                _userMessage.emit("No valid phone numbers parsed from text.")
            }
        }
    }

    /**
     * Title and content must both be non-blank. The category defaults to "General".
     */
    fun addTemplate(title: String, content: String, category: String) {
        viewModelScope.launch {
            if (title.isBlank() || content.isBlank()) {
                _userMessage.emit("Title and content cannot be blank")
                return@launch
            }
            repository.insertTemplate(TemplateEntity(title = title, content = content, category = category.ifBlank { "General" }))
            _userMessage.emit("Template saved successfully")
        }
    }

    fun updateTemplate(template: TemplateEntity) {
        viewModelScope.launch {
            repository.updateTemplate(template)
            _userMessage.emit("Template updated")
        }
    }

    fun deleteTemplate(template: TemplateEntity) {
        viewModelScope.launch {
            repository.deleteTemplate(template)
            _userMessage.emit("Template deleted")
        }
    }

    /**
     * The repository properties are written synchronously on the caller's thread. Only the
     * confirmation is launched, because emit suspends. The new values become the defaults read
     * when the next ViewModel is constructed.
     */
    fun saveSettings() {
        repository.infobipBaseUrl = infobipBaseUrl.value
        repository.infobipApiKey = infobipApiKey.value
        repository.infobipSenderId = infobipSenderId.value
        repository.defaultDelaySeconds = delaySeconds.value
        repository.defaultSenderMode = senderMode.value
        repository.defaultSimSlot = selectedSimSlot.value
        viewModelScope.launch {
            _userMessage.emit("Settings saved successfully")
        }
    }

    /**
     * Deletes by id only. If this campaign is the one shown in campaignRecipients, the active
     * collector receives whatever the repository flow emits after the delete.
     */
    fun deleteCampaign(campaignId: Long) {
        viewModelScope.launch {
            repository.deleteCampaignById(campaignId)
            _userMessage.emit("Campaign deleted")
        }
    }

    /**
     * The repository returns the number of messages re-queued. The callback is optional and fires
     * only when that number is positive.
     */
    fun retryAllFailedMessages(onLaunched: ((Long) -> Unit)? = null) {
        viewModelScope.launch {
            val recovered = repository.retryAllFailedMessages()
            if (recovered > 0) {
                _userMessage.emit("⚡ Re-queued $recovered failed message(s) for immediate dispatch!")
                // Navigates to the first campaign in allCampaigns' current cached order, which may
                // be empty if that flow has no collector.
                allCampaigns.value.firstOrNull()?.let { onLaunched?.invoke(it.id) }
            } else {
                _userMessage.emit("No failed messages found to retry.")
            }
        }
    }

    /**
     * Keeps only the success flag and error text from the four-value login callback. The
     * unverified flag and pending email are dropped for this caller.
     */
    fun signInWithEmail(email: String, password: String, onComplete: (Boolean, String?) -> Unit) {
        // Routed through the Hostinger login flow.
        loginWithHostinger(email, password) { success, _, _, error -> onComplete(success, error) }
    }

    fun applyReferralCode(code: String) {
        viewModelScope.launch {
            _userMessage.emit("Referral code $code applied.")
        }
    }

    // ====================================================================================
    // HOSTINGER EMAIL AUTH (REGISTER + VERIFY + LOGIN)
    // Sends a verification code to the user's email, then waits for the user to enter the code.
    // ====================================================================================

    fun registerWithHostinger(
        fullName: String,
        email: String,
        phone: String,
        pass: String,
        referralCode: String?,
        onComplete: (Boolean, String?, String?) -> Unit  // (success, pendingEmail, errorShown)
    ) {
        // The callback's second value is the pending email returned by the repository. The screen
        // uses it for the verification step, and it is null on failure.
        viewModelScope.launch {
            val result = authRepository.registerWithHostinger(fullName, email, phone, pass, referralCode)
            if (!result.success) {
                val msg = result.errorMessage ?: "Registration failed."
                _userMessage.emit(msg)
                onComplete(false, null, msg)
            } else {
                _userMessage.emit("Verification code dispatched to $email via Hostinger SMTP.")
                onComplete(true, result.email, null)
            }
        }
    }

    /**
     * On success, history for the account is restored before onComplete runs. The uid comes from
     * currentUser, or from the verification result if the flow has not updated yet.
     */
    fun verifyEmailWithHostinger(email: String, code: String, onComplete: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            val result = authRepository.verifyEmailWithHostinger(email, code)
            if (result.success) {
                _userMessage.emit("Email verified! Welcome, ${result.fullName} (UID: ${result.uid}).")
                // Pull down any messaging history previously mirrored to Hostinger under this account.
                repository.restoreHistoryFromHostinger(currentUser.value?.uid ?: result.uid)
                onComplete(true, null)
            } else {
                val msg = result.errorMessage ?: "Verification failed."
                _userMessage.emit(msg)
                onComplete(false, msg)
            }
        }
    }

    /**
     * The Boolean from the repository drives both the message text and the callback, so the two
     * always agree.
     */
    fun resendVerificationCode(email: String, onComplete: (Boolean) -> Unit) {
        viewModelScope.launch {
            val ok = authRepository.resendVerificationCode(email)
            if (ok) _userMessage.emit("New verification code sent to $email.")
            else _userMessage.emit("Failed to resend code.")
            onComplete(ok)
        }
    }

    /**
     * There are three outcomes. Success restores history. An unverified account returns its email
     * with success false and unverified true, so the screen can ask for the code. Any other
     * failure returns only the error text.
     */
    fun loginWithHostinger(
        identifier: String,
        pass: String,
        onComplete: (Boolean, Boolean, String?, String?) -> Unit // success, unverified, email, error
    ) {
        // onComplete on success is delayed until restoreHistoryFromHostinger finishes, so the
        // callback waits for the restore network call.
        viewModelScope.launch {
            val result = authRepository.loginWithHostinger(identifier, pass)
            if (result.success) {
                _userMessage.emit("Welcome back, ${result.fullName}! (UID: ${result.uid})")
                // Restore any prior messaging history mirrored to Hostinger cloud under this UID.
                val restored = repository.restoreHistoryFromHostinger(currentUser.value?.uid ?: result.uid)
                if (restored > 0) {
                    _userMessage.emit("Restored $restored historical messages from Hostinger cloud.")
                }
                onComplete(true, false, null, null)
            } else if (result.isUnverified) {
                _userMessage.emit("Please enter the verification code sent to your email.")
                onComplete(false, true, result.email, result.errorMessage)
            } else {
                val msg = result.errorMessage ?: "Login failed."
                _userMessage.emit(msg)
                onComplete(false, false, null, msg)
            }
        }
    }

    /** Manually (re)pull the signed-in user's messaging history from Hostinger cloud. */
    fun restoreCloudHistory(onComplete: (Int) -> Unit) {
        // When no user is signed in, this returns 0 at once, with no network call and no message.
        viewModelScope.launch {
            val uid = currentUser.value?.uid ?: ""
            // A null user and a blank uid are handled together, because the elvis fallback turns a
            // null user into an empty string.
            if (uid.isBlank()) { onComplete(0); return@launch }
            val restored = repository.restoreHistoryFromHostinger(uid)
            _userMessage.emit("Synchronized $restored messages from Hostinger cloud.")
            onComplete(restored)
        }
    }

    /**
     * The when expression covers both AuthResult cases; errors surface the repository's own
     * message text.
     */
    fun updateUserProfile(name: String, email: String, phone: String, company: String = "") {
        viewModelScope.launch {
            when (val result = authRepository.updateProfile(name, email, phone, company)) {
                is AuthResult.Success -> _userMessage.emit("Profile updated successfully")
                is AuthResult.Error -> _userMessage.emit(result.message)
            }
        }
    }

    /**
     * Sign-out happens synchronously before the message is launched, so currentUser may already be
     * null when screens receive the confirmation.
     */
    fun signOut() {
        authRepository.signOut()
        viewModelScope.launch {
            _userMessage.emit("Signed out successfully")
        }
    }

    /**
     * Checks Hostinger for a newer app version. Returns update info through [onComplete] (null on error).
     * When [silent] is true, no user-facing toasts are emitted (used for startup checks).
     */
    fun checkForUpdates(silent: Boolean = false, onComplete: ((AppUpdateInfo?) -> Unit)? = null) {
        // Any exception from the check is caught here. onComplete then receives null, and the
        // message is shown only when silent is false.
        viewModelScope.launch {
            try {
                // The argument 3 is passed to checkUpdate unchanged.
                val info = HostingerApiClient.checkUpdate(3)
                _appUpdateInfo.value = info
                if (!silent) {
                    // A null result with no exception is treated as an unreachable server.
                    // Non-null results are split on updateAvailable.
                    if (info != null && info.updateAvailable) {
                        _userMessage.emit("New version ${info.latestVersionName} available!")
                    } else if (info != null) {
                        _userMessage.emit("You are running the latest version (${info.latestVersionName}).")
                    } else {
                        _userMessage.emit("Could not reach update server. Check internet connection.")
                    }
                }
                onComplete?.invoke(info)
            } catch (e: Exception) {
                // This branch leaves _appUpdateInfo at its previous value.
                if (!silent) _userMessage.emit("Update check failed: ${e.message}")
                onComplete?.invoke(null)
            }
        }
    }

    /** Requests a password reset code by email. */
    fun requestPasswordReset(email: String, onComplete: (Boolean, String?) -> Unit) {
        // The server's message is shown when present; otherwise a local default is used. The
        // callback gets a null error on success.
        viewModelScope.launch {
            val (success, message) = HostingerApiClient.forgotPassword(email)
            if (success) {
                _userMessage.emit(message ?: "Reset code sent to $email.")
                onComplete(true, null)
            } else {
                val msg = message ?: "Failed to send reset code."
                _userMessage.emit(msg)
                onComplete(false, msg)
            }
        }
    }

    /** Verifies the code and saves the new password. */
    fun confirmPasswordReset(email: String, code: String, newPass: String, onComplete: (Boolean, String?) -> Unit) {
        // Same pattern as requestPasswordReset: the server message is preferred, and on failure
        // the callback receives the same text that was shown.
        viewModelScope.launch {
            val (success, message) = HostingerApiClient.resetPassword(email, code, newPass)
            if (success) {
                _userMessage.emit(message ?: "Password updated successfully! Please sign in.")
                onComplete(true, null)
            } else {
                val msg = message ?: "Password reset failed."
                _userMessage.emit(msg)
                onComplete(false, msg)
            }
        }
    }

    /** Sends a password reset link to the given email. */
    fun resetPassword(email: String) {
        // Uses the repository's Result-returning reset call rather than the code-based flow above.
        // Failure shows the exception's localized message when one exists.
        viewModelScope.launch {
            val r = authRepository.sendPasswordResetEmail(email)
            if (r.isSuccess) _userMessage.emit("Password reset link sent to $email")
            else _userMessage.emit(r.exceptionOrNull()?.localizedMessage ?: "Failed to send reset link")
        }
    }
}
