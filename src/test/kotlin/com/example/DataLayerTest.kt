/*
 * Drives BulkSmsViewModel against a fresh Room database under Robolectric and checks the seed data
 * and each create, update and delete by reading the DAOs directly. Every test first calls
 * seeded(), which starts collectors on the view model's flows, records each user message and then
 * waits until the whole seed is visible. Later steps poll the database through await, which idles
 * the paused main looper between checks so the view model's coroutines get to run. The TestApp
 * rule gives each test a new application and clears the database singleton afterwards, so every
 * count asserted here assumes an untouched seed.
 */
package com.example

import android.os.Looper
import androidx.lifecycle.viewModelScope
import com.example.data.local.AppDatabase
import com.example.ui.viewmodel.BulkSmsViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The seed data, and contacts, groups, templates and campaigns changed through the view model, in Room. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    /**
     * Supplies the application that vm and db read. Both are built on first use, so they only
     * touch testApp.app after the rule's before() has run.
     */
    @get:Rule val testApp = TestApp()

    /**
     * Lazy, so the view model is built only after the rule has set up this test's application.
     */
    private val vm by lazy { BulkSmsViewModel(testApp.app) }
    /**
     * A getter rather than a stored value, so each access asks AppDatabase.getInstance for the
     * current singleton.
     */
    private val db get() = AppDatabase.getInstance(testApp.app)
    /**
     * Every userMessage the view model emits once seeded() starts collecting; the refusal test
     * counts them.
     */
    private val messages = mutableListOf<String>()

    /** Idles the paused main looper until [block] gives a non-null (and non-false) value. */
    private fun <T> await(block: () -> T?): T {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            // Robolectric's main looper is paused, so queued main-thread work, including the view
            // model's coroutines, only runs when it is idled here.
            shadowOf(Looper.getMainLooper()).idle()
            // Returns only a value that is neither null nor false. A Boolean predicate therefore
            // keeps polling until it is true, while a found entity is returned as it is. For
            // example, await { contacts().size == 8 } loops while the result is false and returns
            // true.
            block()?.takeIf { it != false }?.let { return it }
            // After ten seconds this throws with the sizes of customGroups, allTemplates,
            // allContacts, allCampaigns and messageHistory, then the contact and campaign counts
            // read from the DAOs, which shows how far seeding got.
            check(System.currentTimeMillis() < deadline) { "timed out " + listOf(vm.customGroups.value.size, vm.allTemplates.value.size, vm.allContacts.value.size, vm.allCampaigns.value.size, vm.messageHistory.value.size) + runBlocking { listOf(db.contactDao().getAllContacts().size, db.campaignDao().getCampaignCount()) } }
            // The short sleep gives Room's background threads time to finish writes before the
            // next idle.
            Thread.sleep(20)
        }
    }

    /**
     * Reads straight from the DAO, not through the view model's flows, so a check sees what has
     * been committed.
     */
    private fun contacts() = runBlocking { db.contactDao().getAllContacts() }
    private fun groups() = runBlocking { db.contactGroupDao().getAllGroups() }
    private fun templates() = runBlocking { db.templateDao().getAllTemplates() }

    /** Collects the view model's flows and waits until they show the whole seed. */
    private fun seeded() {
        with(vm) {
            // Starts an empty collector on each list flow so their .value keeps updating while the
            // test reads it.
            listOf(allContacts, customGroups, allTemplates, allCampaigns, messageHistory).forEach { f -> viewModelScope.launch { f.collect {} } }
            // Must start before any action that could emit a message, or that message would not be
            // recorded.
            viewModelScope.launch { userMessage.collect { messages += it } }
            // The seed sizes are 5 groups, 8 templates, 8 contacts, 2 campaigns and 9 history
            // rows. The 9 rows are the 5 plus 4 recipients of the two campaigns checked below.
            await { customGroups.value.size == 5 && allTemplates.value.size == 8 && allContacts.value.size == 8 && allCampaigns.value.size == 2 && messageHistory.value.size == 9 }
        }
    }

    /**
     * Checks the group names in sorted order, one contact's custom field, that both seeded
     * campaigns are COMPLETED, their 5 and 4 recipients, and 2 failed messages across the history.
     */
    @Test fun freshInstallShowsTheSeedData() {
        seeded()
        assertEquals(listOf("Customers", "Leads", "Partners", "Staff", "VIP"), vm.customGroups.value.map { it.name })
        assertEquals("Acme Corp", vm.allContacts.value.single { it.name == "Alex Johnson" }.customField1)
        val byTitle = vm.allCampaigns.value.associateBy { it.title }
        assertEquals(setOf("COMPLETED"), byTitle.values.map { it.status }.toSet())
        val counts = vm.messageHistory.value.groupingBy { it.campaignId }.eachCount()
        assertEquals(5, counts[byTitle.getValue("Flash Sale Weekend Announcement").id])
        assertEquals(4, counts[byTitle.getValue("System Maintenance Notification").id])
        assertEquals(2, vm.messageHistory.value.count { it.status == "FAILED" })
    }

    /**
     * The phone typed with spaces, brackets and dashes is stored as +15557770001. The copy keeps
     * the id, so updateContact changes the same row, and after the delete the count returns to the
     * seed's 8.
     */
    @Test fun contactIsAddedChangedAndDeleted() {
        seeded()
        vm.addContact("Zoe Park", "+1 (555) 777-0001", "VIP", "Zed Inc")
        val c = await { contacts().find { it.name == "Zoe Park" } }
        assertEquals(listOf("+15557770001", "VIP", "Zed Inc"), listOf(c.phoneNumber, c.groupTag, c.customField1))
        vm.updateContact(c.copy(name = "Zoe Kim", groupTag = "Leads"))
        await { contacts().find { it.id == c.id && it.name == "Zoe Kim" && it.groupTag == "Leads" } }
        vm.deleteContact(c)
        await { contacts().size == 8 && contacts().none { it.id == c.id } }
    }

    @Test fun groupIsAddedRenamedWithItsContactsAndDeleted() {
        seeded()
        vm.createContactGroup(" Gold ", "Top tier", "")
        // A name with surrounding spaces is stored trimmed, and an empty colour falls back to
        // #3B82F6.
        assertEquals("#3B82F6", await { groups().find { it.name == "Gold" } }.colorHex)
        val vip = groups().single { it.name == "VIP" }
        // Renaming by the old name also retags contacts: the two seed contacts tagged VIP end up
        // tagged Premium, and none keep VIP.
        vm.updateContactGroup("VIP", vip.copy(name = "Premium"))
        await { contacts().count { it.groupTag == "Premium" } == 2 && groups().any { it.id == vip.id && it.name == "Premium" } }
        assertEquals(0, contacts().count { it.groupTag == "VIP" })
        // Deletes by the renamed copy. Its contacts are retagged All Contacts rather than removed.
        vm.deleteContactGroup(vip.copy(name = "Premium"))
        await { contacts().count { it.groupTag == "All Contacts" } == 2 && groups().none { it.id == vip.id } }
    }

    @Test fun groupFilterAndCountMatchWholeNames() {
        seeded()
        // The tag holds two comma-separated names.
        vm.addContact("Kim", "+15557770002", "Family,VIP Club")
        await { contacts().size == 9 }
        runBlocking {
            // Counting must match whole names: VIP gives 2 (the two seed VIP contacts, not Kim),
            // while VIP Club and Family give 1 each.
            assertEquals(listOf(2, 1, 1), listOf("VIP", "VIP Club", "Family").map { vm.repository.countContactsInGroup(it) })
            // The group flow also matches by whole name, returning only the two seed VIP contacts.
            assertEquals(setOf("Alex Johnson", "Sophia Miller"), vm.repository.getContactsByGroupFlow("VIP").first().map { it.name }.toSet())
        }
    }

    @Test fun templateIsAddedChangedAndDeleted() {
        seeded()
        // An empty category defaults to General. Deleting the template brings the count back to
        // the seed's 8.
        vm.addTemplate("Welcome", "Hi {name}, welcome to {company}!", "")
        val t = await { templates().find { it.title == "Welcome" } }
        assertEquals("General", t.category)
        vm.updateTemplate(t.copy(content = "Hello {name}"))
        await { templates().find { it.id == t.id && it.content == "Hello {name}" } }
        vm.deleteTemplate(t)
        await { templates().size == 8 }
    }

    @Test fun deletingACampaignRemovesItsRecipients() {
        seeded()
        // Destructures the two seeded campaigns in list order. After the delete, the campaign row
        // and its recipient rows are gone, while the other campaign still has totalRecipients
        // rows.
        val (gone, kept) = vm.allCampaigns.value
        vm.deleteCampaign(gone.id)
        await { vm.allCampaigns.value.size == 1 && vm.messageHistory.value.all { it.campaignId == kept.id } }
        runBlocking {
            assertNull(db.campaignDao().getCampaignById(gone.id))
            assertEquals(0, db.campaignDao().getRecipientsByCampaignId(gone.id).size)
            assertEquals(kept.totalRecipients, db.campaignDao().getRecipientsByCampaignId(kept.id).size)
        }
    }

    @Test fun openingAnotherCampaignShowsOnlyItsRecipients() {
        seeded()
        val (first, second) = vm.allCampaigns.value
        vm.loadCampaignRecipients(first.id)
        // The open recipient list must switch from the first campaign's rows to the second
        // campaign's rows.
        await { vm.campaignRecipients.value.firstOrNull()?.campaignId == first.id }
        vm.loadCampaignRecipients(second.id)
        await { vm.campaignRecipients.value.firstOrNull()?.campaignId == second.id }
        // Changes to the first campaign's rows must not bring them back into the open list.
        val row = runBlocking { db.campaignDao().getRecipientsByCampaignId(first.id) }.first()
        // Each pass writes a new partsCount to one of the first campaign's rows. The 200 ms sleep
        // followed by an idle gives any query still watching the first campaign time to re-emit,
        // and the list must still hold only the second campaign's rows.
        repeat(8) { i ->
            runBlocking { db.campaignDao().updateRecipient(row.copy(partsCount = i + 2)) }
            Thread.sleep(200)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(setOf(second.id), vm.campaignRecipients.value.map { it.campaignId }.toSet())
        }
    }

    /**
     * Four refused inputs: a blank group name, a blank template title, empty template content and
     * a phone with letters. Each emits one user message and writes nothing, which leaves 5 groups,
     * 8 templates and 8 contacts.
     */
    @Test fun refusalsLeaveTheDatabaseAndGroupNamesAreSplitWithoutAnEmptyOne() {
        seeded()
        vm.createContactGroup("   ", "", "")
        vm.addTemplate(" ", "text", "Alert")
        vm.addTemplate("Title", "", "Alert")
        vm.addContact("Bad", "12ab34", "VIP")
        await { messages.size == 4 }
        assertEquals(listOf(5, 8, 8), listOf(groups().size, templates().size, contacts().size))
        // Adds a contact with a comma-separated tag. The contact DAO's group-name flow, once
        // sorted, must equal the list below, which holds no empty name.
        vm.addContact("Kim", "+15557770002", "Family,Work")
        await { contacts().size == 9 }
        assertEquals(listOf("Customers", "Family", "Leads", "Staff", "VIP"), runBlocking { db.contactDao().getAllGroupsFlow().first() }.sorted())
    }
}
