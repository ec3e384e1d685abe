/*
 * Defines the app's Room database of campaigns, their recipients, message templates, contacts and
 * contact groups, and hands out one shared instance per process. getInstance builds the database
 * lazily under double-checked locking and attaches a creation callback. When the database file is
 * first created, the callback starts a background coroutine that seeds groups, templates, contacts
 * and two finished sample campaigns with their per-recipient rows. The seed reads the shared
 * INSTANCE field, so it depends on getInstance having stored the built database before the first
 * open triggers creation.
 */
package com.example.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import com.example.data.local.dao.CampaignDao
import com.example.data.local.dao.ContactDao
import com.example.data.local.dao.ContactGroupDao
import com.example.data.local.dao.TemplateDao
import com.example.data.local.entity.CampaignEntity
import com.example.data.local.entity.CampaignRecipientEntity
import com.example.data.local.entity.ContactEntity
import com.example.data.local.entity.ContactGroupEntity
import com.example.data.local.entity.TemplateEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Any change to these entities needs a higher version; with the destructive fallback set in
 * getInstance, a version change that has no migration drops the existing tables and their rows
 * instead of failing.
 */
@Database(
    entities = [
        CampaignEntity::class,
        CampaignRecipientEntity::class,
        TemplateEntity::class,
        ContactEntity::class,
        ContactGroupEntity::class
    ],
    version = 2,
    exportSchema = true
)
/**
 * Room generates the concrete subclass, including bodies for the abstract DAO getters below.
 */
abstract class AppDatabase : RoomDatabase() {
    /**
     * Each getter returns a generated DAO bound to this database; the seed code obtains all four
     * through these getters.
     */
    abstract fun campaignDao(): CampaignDao
    abstract fun templateDao(): TemplateDao
    abstract fun contactDao(): ContactDao
    abstract fun contactGroupDao(): ContactGroupDao

    companion object {
        /**
         * Volatile so a thread reading the field outside the lock sees either null or the fully
         * built database, never a half-published reference.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * Uses the application context so the singleton never keeps an Activity or other
         * short-lived context alive.
         */
        fun getInstance(context: Context): AppDatabase {
            // The unlocked read is the fast path once the database exists; only callers that see
            // null contend for the lock.
            return INSTANCE ?: synchronized(this) {
                // Checked again under the lock, so two first callers share one database.
                INSTANCE?.let { return it }
                // Room opens the file lazily on the first query rather than in build(), which is
                // why INSTANCE is normally assigned before the creation callback runs.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "sms_agent_database"
                )
                .addCallback(DatabaseCallback())
                .fallbackToDestructiveMigration()
                .build()
                // Must be stored before any DAO call opens the database, because
                // DatabaseCallback.onCreate reads INSTANCE rather than taking the database as a
                // parameter.
                INSTANCE = instance
                // The synchronized block's last expression is its value, so this becomes
                // getInstance's return value on the first call.
                instance
            }
        }

        /**
         * Room invokes onCreate once, when the database file and its tables are first created, not
         * on later opens of an existing file.
         */
        private class DatabaseCallback : RoomDatabase.Callback() {
            override fun onCreate(db: SupportSQLiteDatabase) {
                super.onCreate(db)
                // If INSTANCE is still null here, the seed is skipped silently and the tables stay
                // empty.
                INSTANCE?.let { database ->
                    CoroutineScope(Dispatchers.IO).launch {
                        // The coroutine runs apart from Room's open, so seeding happens after
                        // onCreate returns; a query issued right after first launch can still see
                        // empty tables.
                        populateInitialData(database)
                    }
                }
            }

            /**
             * Inserts happen in a fixed order: groups, templates, contacts, then each campaign
             * followed by its recipients. Campaign recipients need the campaign's generated id, so
             * they cannot be inserted before their campaign.
             */
            private suspend fun populateInitialData(database: AppDatabase) {
                // All four DAOs come from the same database instance, so every seed write goes to
                // the one file that was just created.
                val templateDao = database.templateDao()
                val contactDao = database.contactDao()
                val groupDao = database.contactGroupDao()
                val campaignDao = database.campaignDao()

                // Seed Contact Groups
                val groups = listOf(
                    ContactGroupEntity(name = "VIP", description = "High-priority clients & VIP accounts", colorHex = "#8B5CF6"),
                    ContactGroupEntity(name = "Customers", description = "Active retail & subscribed customers", colorHex = "#3B82F6"),
                    ContactGroupEntity(name = "Leads", description = "New signups, trade show & web inquiries", colorHex = "#10B981"),
                    ContactGroupEntity(name = "Staff", description = "Internal team & dispatch personnel", colorHex = "#F59E0B"),
                    ContactGroupEntity(name = "Partners", description = "Suppliers, vendors & affiliate partners", colorHex = "#EC4899")
                )
                // Groups go in before contacts because each contact's groupTag refers to one of
                // these names.
                groupDao.insertGroups(groups)

                // Seed Starter Templates
                val templates = listOf(
                    TemplateEntity(
                        title = "E-Commerce Delivery Tracking",
                        content = "Hi {name}, your package from {company} is out for delivery today! Track your courier live or reply to this SMS for drop-off instructions.",
                        category = "Transactional"
                    ),
                    TemplateEntity(
                        title = "OTP / Verification Code",
                        content = "Your secure verification code for {company} is 849201. Valid for 10 minutes. Please do not share this code with anyone.",
                        category = "Transactional"
                    ),
                    TemplateEntity(
                        title = "Appointment Confirmation & Reminder",
                        content = "Hello {name}, confirming your appointment scheduled on {date} at {time}. Reply YES to confirm or CALL to reschedule.",
                        category = "Reminder"
                    ),
                    TemplateEntity(
                        title = "VIP Flash Sale & Promo Code",
                        content = "VIP ALERT for {name}! Exclusive early access: Use code VIP25 for 25% off everything today at {company}. Valid until midnight. Reply STOP to opt out.",
                        category = "Promotional"
                    ),
                    TemplateEntity(
                        title = "Urgent System / Service Notice",
                        content = "URGENT for {name}: Scheduled maintenance is set for tonight from 11 PM to 2 AM. Services will resume immediately after.",
                        category = "Alert"
                    ),
                    TemplateEntity(
                        title = "Monthly Statement & Payment Notice",
                        content = "Dear {name}, your monthly statement of account is ready. Please review balance due on or before {date} to avoid service disruption.",
                        category = "Transactional"
                    ),
                    TemplateEntity(
                        title = "Customer Feedback & Review Request",
                        content = "Hi {name}, thank you for choosing {company}! How was your recent experience with our team? Reply 1 (Poor) to 5 (Excellent) to let us know.",
                        category = "Greeting"
                    ),
                    TemplateEntity(
                        title = "Event RSVP & Check-in",
                        content = "Hi {name}, we look forward to seeing you at our community gathering on {date}! Show this SMS at the reception desk for fast-track entry.",
                        category = "Reminder"
                    )
                )
                // Template bodies hold placeholders such as {name}, {company}, {date} and {time};
                // the seeded recipient rows below show {name} already replaced by the contact's
                // first name, for example "Hi Alex, ...".
                templateDao.insertTemplates(templates)

                // Seed Contacts
                val contacts = listOf(
                    ContactEntity(name = "Alex Johnson", phoneNumber = "+15551002001", groupTag = "VIP", customField1 = "Acme Corp"),
                    ContactEntity(name = "Sophia Miller", phoneNumber = "+15551002002", groupTag = "VIP", customField1 = "Apex Holdings"),
                    ContactEntity(name = "David Chen", phoneNumber = "+15551002003", groupTag = "Customers", customField1 = "Retail Client"),
                    ContactEntity(name = "Emma Watson", phoneNumber = "+15551002004", groupTag = "Customers", customField1 = "Wholesale"),
                    ContactEntity(name = "Lucas Garcia", phoneNumber = "+15551002005", groupTag = "Leads", customField1 = "Web Inquiry"),
                    ContactEntity(name = "Olivia Brown", phoneNumber = "+15551002006", groupTag = "Leads", customField1 = "Trade Show"),
                    ContactEntity(name = "Liam Smith", phoneNumber = "+15551002007", groupTag = "Staff", customField1 = "Support Team"),
                    ContactEntity(name = "Mia Davis", phoneNumber = "+15551002008", groupTag = "Staff", customField1 = "Dispatch Lead")
                )
                // Contacts are linked to groups only by the groupTag string, so each tag must
                // match a seeded group name exactly. The Partners group gets no contacts.
                contactDao.insertContacts(contacts)

                // Seed Historical Dummy Campaigns & Logs
                val now = System.currentTimeMillis()
                // One day in milliseconds is 24 × 60 × 60 × 1000 = 86,400,000. The sample
                // campaigns use it to back-date their createdAt values by 3 and 8 days.
                val dayMillis = 86400000L

                // Dummy Campaign 1: Completed flash sale sent via SIM 1
                val campaign1 = CampaignEntity(
                    title = "Flash Sale Weekend Announcement",
                    messageTemplate = "Hi {name}, our annual flash sale is now live! Use code AGENT20 for 20% off today.",
                    senderMode = "PHONE_SIM",
                    simSlot = 0,
                    simCarrierName = "Verizon / SIM 1",
                    totalRecipients = 5,
                    sentCount = 5,
                    deliveredCount = 4,
                    failedCount = 1,
                    status = "COMPLETED",
                    createdAt = now - (3 * dayMillis)
                )
                // The id returned by the insert becomes campaignId on each recipient row below,
                // which ties those rows to this campaign.
                val id1 = campaignDao.insertCampaign(campaign1)
                // The campaign's stored counters are not derived from these rows, so they must be
                // kept in step by hand: five rows, four DELIVERED and one FAILED, match
                // totalRecipients 5, deliveredCount 4 and failedCount 1. Dispatch times step by
                // 2000 ms from createdAt. For example, the second row is dispatched at +2000 and
                // delivered at +3500, which is 1.5 s later. The FAILED row has an errorMessage and
                // no deliveredAt.
                campaignDao.insertRecipients(listOf(
                    CampaignRecipientEntity(campaignId = id1, contactName = "Alex Johnson", phoneNumber = "+15551002001", renderedMessage = "Hi Alex, our annual flash sale is now live! Use code AGENT20 for 20% off today.", status = "DELIVERED", dispatchedAt = now - (3 * dayMillis), deliveredAt = now - (3 * dayMillis) + 1200),
                    CampaignRecipientEntity(campaignId = id1, contactName = "Sophia Miller", phoneNumber = "+15551002002", renderedMessage = "Hi Sophia, our annual flash sale is now live! Use code AGENT20 for 20% off today.", status = "DELIVERED", dispatchedAt = now - (3 * dayMillis) + 2000, deliveredAt = now - (3 * dayMillis) + 3500),
                    CampaignRecipientEntity(campaignId = id1, contactName = "David Chen", phoneNumber = "+15551002003", renderedMessage = "Hi David, our annual flash sale is now live! Use code AGENT20 for 20% off today.", status = "DELIVERED", dispatchedAt = now - (3 * dayMillis) + 4000, deliveredAt = now - (3 * dayMillis) + 5200),
                    CampaignRecipientEntity(campaignId = id1, contactName = "Emma Watson", phoneNumber = "+15551002004", renderedMessage = "Hi Emma, our annual flash sale is now live! Use code AGENT20 for 20% off today.", status = "DELIVERED", dispatchedAt = now - (3 * dayMillis) + 6000, deliveredAt = now - (3 * dayMillis) + 7100),
                    CampaignRecipientEntity(campaignId = id1, contactName = "Lucas Garcia", phoneNumber = "+15551002005", renderedMessage = "Hi Lucas, our annual flash sale is now live! Use code AGENT20 for 20% off today.", status = "FAILED", dispatchedAt = now - (3 * dayMillis) + 8000, errorMessage = "Network timeout / Carrier busy")
                ))

                // Dummy Campaign 2: Completed system notice sent via SIM 2
                val campaign2 = CampaignEntity(
                    title = "System Maintenance Notification",
                    messageTemplate = "Alert: Scheduled server upgrade tonight from 2AM to 4AM EST. No action required.",
                    senderMode = "PHONE_SIM",
                    simSlot = 1,
                    simCarrierName = "T-Mobile / SIM 2",
                    totalRecipients = 4,
                    sentCount = 4,
                    deliveredCount = 3,
                    failedCount = 1,
                    status = "COMPLETED",
                    createdAt = now - (8 * dayMillis)
                )
                // The second campaign uses simSlot 1, labelled SIM 2, and simSlot 0 above is
                // labelled SIM 1, so slots here are numbered from zero.
                val id2 = campaignDao.insertCampaign(campaign2)
                // There are four rows here, three DELIVERED and one FAILED, matching
                // totalRecipients 4, deliveredCount 3 and failedCount 1. Recipients store a name
                // and number directly rather than a contact id, so the last number does not have
                // to match any seeded contact.
                campaignDao.insertRecipients(listOf(
                    CampaignRecipientEntity(campaignId = id2, contactName = "Olivia Brown", phoneNumber = "+15551002006", renderedMessage = "Alert: Scheduled server upgrade tonight from 2AM to 4AM EST.", status = "DELIVERED", dispatchedAt = now - (8 * dayMillis), deliveredAt = now - (8 * dayMillis) + 1500),
                    CampaignRecipientEntity(campaignId = id2, contactName = "Liam Smith", phoneNumber = "+15551002007", renderedMessage = "Alert: Scheduled server upgrade tonight from 2AM to 4AM EST.", status = "DELIVERED", dispatchedAt = now - (8 * dayMillis) + 2000, deliveredAt = now - (8 * dayMillis) + 3200),
                    CampaignRecipientEntity(campaignId = id2, contactName = "Mia Davis", phoneNumber = "+15551002008", renderedMessage = "Alert: Scheduled server upgrade tonight from 2AM to 4AM EST.", status = "DELIVERED", dispatchedAt = now - (8 * dayMillis) + 4000, deliveredAt = now - (8 * dayMillis) + 5100),
                    CampaignRecipientEntity(campaignId = id2, contactName = "Unknown Subscriber", phoneNumber = "+15559990001", renderedMessage = "Alert: Scheduled server upgrade tonight from 2AM to 4AM EST.", status = "FAILED", dispatchedAt = now - (8 * dayMillis) + 6000, errorMessage = "Carrier rejected: Invalid destination")
                ))
            }
        }
    }
}
