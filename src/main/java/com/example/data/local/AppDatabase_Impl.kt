/*
 * Defines the Room database implementation that creates, checks and opens the SQLite schema for
 * contacts, contact groups, campaigns, campaign recipients and templates, and hands out one DAO
 * per area. Room asks createOpenDelegate for a delegate that creates every table on a fresh
 * database, drops the entity tables for a destructive reset, and compares each live table against
 * the expected columns and indices on open. The table names used by the DDL, the validation,
 * createInvalidationTracker and clearAllTables must stay in step. If a column, nullability or
 * index changes in one place and not the others, the open fails or change notifications go
 * missing. The four DAOs are created lazily against this instance and reused after first use.
 */
package com.example.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import com.example.data.local.dao.CampaignDao
import com.example.data.local.dao.CampaignDao_Impl
import com.example.data.local.dao.ContactDao
import com.example.data.local.dao.ContactDao_Impl
import com.example.data.local.dao.ContactGroupDao
import com.example.data.local.dao.ContactGroupDao_Impl
import com.example.data.local.dao.TemplateDao
import com.example.data.local.dao.TemplateDao_Impl
import kotlin.reflect.KClass

/**
 * Wraps the androidx.sqlite execSQL extension so that every DDL statement in the open delegate
 * goes through one call shape taking the connection and the SQL text.
 */
private object SQLite { fun execSQL(c: SQLiteConnection, s: String) = c.execSQL(s) }

/**
 * Suppresses unchecked-cast and deprecation warnings for the whole class, so new warnings of these
 * kinds inside it will not surface either.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Each DAO is built on first access and then cached; Kotlin's default lazy is synchronized, so
   * concurrent first calls still share one instance. Every DAO receives this database as its
   * constructor argument.
   */
  private val _contactDao: Lazy<ContactDao> = lazy {
    ContactDao_Impl(this)
  }

  private val _contactGroupDao: Lazy<ContactGroupDao> = lazy {
    ContactGroupDao_Impl(this)
  }

  private val _campaignDao: Lazy<CampaignDao> = lazy {
    CampaignDao_Impl(this)
  }

  private val _templateDao: Lazy<TemplateDao> = lazy {
    TemplateDao_Impl(this)
  }

  /**
   * Room calls this to obtain the delegate that drives table creation, destructive reset,
   * migration hooks and schema validation for this database.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument is schema version 2. The first hash string must equal the value written
    // into room_master_table in createAllTables; Room compares the stored hash with it when
    // opening an existing file.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2, "d75f85dfdaaab90b453dedb9e99ec069", "053611ed0e34afd01e25f5cbe320b554") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // IF NOT EXISTS lets the statement run against a file that already has the table.
        // AUTOINCREMENT makes SQLite never reuse the id of a deleted row. Every contacts column is
        // NOT NULL, and that must match the notNull flags checked in onValidateSchema.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `contacts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `phoneNumber` TEXT NOT NULL, `groupTag` TEXT NOT NULL, `notes` TEXT NOT NULL, `customField1` TEXT NOT NULL, `customField2` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)")
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `contact_groups` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `description` TEXT NOT NULL, `colorHex` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)")
        // Only scheduledAt and completedAt are nullable here; all counters, the sim slot and
        // delaySeconds are NOT NULL integers with no default, so inserts must supply them.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `campaigns` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `messageTemplate` TEXT NOT NULL, `senderMode` TEXT NOT NULL, `simSlot` INTEGER NOT NULL, `simCarrierName` TEXT NOT NULL, `totalRecipients` INTEGER NOT NULL, `sentCount` INTEGER NOT NULL, `deliveredCount` INTEGER NOT NULL, `failedCount` INTEGER NOT NULL, `pendingCount` INTEGER NOT NULL, `status` TEXT NOT NULL, `delaySeconds` INTEGER NOT NULL, `scheduledAt` INTEGER, `createdAt` INTEGER NOT NULL, `completedAt` INTEGER)")
        // campaignId refers to campaigns only by value: no foreign key is declared, so SQLite
        // enforces no link or cascade between the two tables. errorMessage, dispatchedAt,
        // deliveredAt and gatewayMessageId are the nullable columns.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `campaign_recipients` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `campaignId` INTEGER NOT NULL, `contactName` TEXT NOT NULL, `phoneNumber` TEXT NOT NULL, `renderedMessage` TEXT NOT NULL, `status` TEXT NOT NULL, `errorMessage` TEXT, `partsCount` INTEGER NOT NULL, `dispatchedAt` INTEGER, `deliveredAt` INTEGER, `gatewayMessageId` TEXT)")
        // This non-unique index on campaignId must match the Index built for validation in name,
        // uniqueness, column and ASC order, or every open fails validation.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_campaign_recipients_campaignId` ON `campaign_recipients` (`campaignId`)")
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `templates` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `content` TEXT NOT NULL, `category` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)")
        // room_master_table holds a single row at fixed id 42. INSERT OR REPLACE overwrites that
        // row instead of adding a second one, so re-running creation leaves exactly one stored
        // hash.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd75f85dfdaaab90b453dedb9e99ec069')")
      }

      // Drops the five entity tables but leaves room_master_table in place. IF EXISTS keeps the
      // call harmless when a table is already gone.
      public override fun dropAllTables(connection: SQLiteConnection) {
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `contacts`")
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `contact_groups`")
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `campaigns`")
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `campaign_recipients`")
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `templates`")
      }

      // Starts invalidation tracking on the connection that has just been opened, so table change
      // observers work from the first query onwards.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // No rows are seeded when the database is first created; all tables start empty.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Removes any FTS sync triggers before migrations alter tables. It runs on every migration,
      // whether or not an FTS table exists.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the five tables in a fixed order, contacts, contact_groups, campaigns,
      // campaign_recipients, then templates. For each one it builds the expected TableInfo, reads
      // the live table and compares the two. It returns on the first mismatch, so a later broken
      // table is only reported after earlier ones match.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsContacts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, type affinity, notNull, primary key position, default value
        // and origin. A position of 1 marks the first primary key column, and 0 means the column
        // is outside the key.
        _columnsContacts.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("phoneNumber", TableInfo.Column("phoneNumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("groupTag", TableInfo.Column("groupTag", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("customField1", TableInfo.Column("customField1", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("customField2", TableInfo.Column("customField2", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Empty foreign key and index sets mean the live contacts table must have neither for the
        // comparison to succeed.
        val _foreignKeysContacts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesContacts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoContacts: TableInfo = TableInfo("contacts", _columnsContacts, _foreignKeysContacts, _indicesContacts)
        // Reads the table's current columns, foreign keys and indices from the open connection so
        // they can be compared by value with the expected description.
        val _existingContacts: TableInfo = read(connection, "contacts")
        // A mismatch returns false with the expected and found descriptions joined in the message,
        // and Room then fails the open with it. For example, if notes were nullable in the file,
        // its notNull would read false against the expected true.
        if (!_infoContacts.equals(_existingContacts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |contacts(com.example.data.local.entity.ContactEntity).
              | Expected:
              |""".trimMargin() + _infoContacts + """
              |
              | Found:
              |""".trimMargin() + _existingContacts)
        }
        // Expected shape of contact_groups: five NOT NULL columns, with id as the sole primary key
        // column at position 1.
        val _columnsContactGroups: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsContactGroups.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContactGroups.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContactGroups.put("description", TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContactGroups.put("colorHex", TableInfo.Column("colorHex", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContactGroups.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysContactGroups: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesContactGroups: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoContactGroups: TableInfo = TableInfo("contact_groups", _columnsContactGroups, _foreignKeysContactGroups, _indicesContactGroups)
        val _existingContactGroups: TableInfo = read(connection, "contact_groups")
        if (!_infoContactGroups.equals(_existingContactGroups)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |contact_groups(com.example.data.local.entity.ContactGroupEntity).
              | Expected:
              |""".trimMargin() + _infoContactGroups + """
              |
              | Found:
              |""".trimMargin() + _existingContactGroups)
        }
        // Expected shape of campaigns; it must mirror the CREATE TABLE statement column by column,
        // including the two nullable timestamps.
        val _columnsCampaigns: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCampaigns.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCampaigns.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCampaigns.put("messageTemplate", TableInfo.Column("messageTemplate", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCampaigns.put("senderMode", TableInfo.Column("senderMode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCampaigns.put("simSlot", TableInfo.Column("simSlot", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCampaigns.put("simCarrierName", TableInfo.Column("simCarrierName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCampaigns.put("totalRecipients", TableInfo.Column("totalRecipients", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCampaigns.put("sentCount", TableInfo.Column("sentCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCampaigns.put("deliveredCount", TableInfo.Column("deliveredCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCampaigns.put("failedCount", TableInfo.Column("failedCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCampaigns.put("pendingCount", TableInfo.Column("pendingCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCampaigns.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCampaigns.put("delaySeconds", TableInfo.Column("delaySeconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // notNull false here matches the nullable scheduledAt column in the DDL; flipping either
        // side alone makes validation fail.
        _columnsCampaigns.put("scheduledAt", TableInfo.Column("scheduledAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCampaigns.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCampaigns.put("completedAt", TableInfo.Column("completedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCampaigns: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCampaigns: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCampaigns: TableInfo = TableInfo("campaigns", _columnsCampaigns, _foreignKeysCampaigns, _indicesCampaigns)
        val _existingCampaigns: TableInfo = read(connection, "campaigns")
        if (!_infoCampaigns.equals(_existingCampaigns)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |campaigns(com.example.data.local.entity.CampaignEntity).
              | Expected:
              |""".trimMargin() + _infoCampaigns + """
              |
              | Found:
              |""".trimMargin() + _existingCampaigns)
        }
        // campaign_recipients is the only table checked with a non-empty index set, so an index
        // that is missing or renamed in the file is caught here.
        val _columnsCampaignRecipients: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCampaignRecipients.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCampaignRecipients.put("campaignId", TableInfo.Column("campaignId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCampaignRecipients.put("contactName", TableInfo.Column("contactName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCampaignRecipients.put("phoneNumber", TableInfo.Column("phoneNumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCampaignRecipients.put("renderedMessage", TableInfo.Column("renderedMessage", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCampaignRecipients.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCampaignRecipients.put("errorMessage", TableInfo.Column("errorMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCampaignRecipients.put("partsCount", TableInfo.Column("partsCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCampaignRecipients.put("dispatchedAt", TableInfo.Column("dispatchedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCampaignRecipients.put("deliveredAt", TableInfo.Column("deliveredAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCampaignRecipients.put("gatewayMessageId", TableInfo.Column("gatewayMessageId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCampaignRecipients: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCampaignRecipients: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index arguments are name, unique set to false, the column list and the per-column sort
        // order, matching the CREATE INDEX statement.
        _indicesCampaignRecipients.add(TableInfo.Index("index_campaign_recipients_campaignId", false, listOf("campaignId"), listOf("ASC")))
        val _infoCampaignRecipients: TableInfo = TableInfo("campaign_recipients", _columnsCampaignRecipients, _foreignKeysCampaignRecipients, _indicesCampaignRecipients)
        val _existingCampaignRecipients: TableInfo = read(connection, "campaign_recipients")
        if (!_infoCampaignRecipients.equals(_existingCampaignRecipients)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |campaign_recipients(com.example.data.local.entity.CampaignRecipientEntity).
              | Expected:
              |""".trimMargin() + _infoCampaignRecipients + """
              |
              | Found:
              |""".trimMargin() + _existingCampaignRecipients)
        }
        // templates is checked last, so it is only reached when the other four tables already
        // match.
        val _columnsTemplates: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTemplates.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTemplates.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTemplates.put("content", TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTemplates.put("category", TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTemplates.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTemplates: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTemplates: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTemplates: TableInfo = TableInfo("templates", _columnsTemplates, _foreignKeysTemplates, _indicesTemplates)
        val _existingTemplates: TableInfo = read(connection, "templates")
        if (!_infoTemplates.equals(_existingTemplates)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |templates(com.example.data.local.entity.TemplateEntity).
              | Expected:
              |""".trimMargin() + _infoTemplates + """
              |
              | Found:
              |""".trimMargin() + _existingTemplates)
        }
        // Reached only when all five live tables equal their expected descriptions; a null message
        // signals success.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Empty shadow table and view maps mean no FTS tables or views are tracked, only the five tables
   * listed. A table left out of this list would change without notifying observers.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "contacts", "contact_groups", "campaigns", "campaign_recipients", "templates")
  }

  /**
   * Deletes all rows from the five tables and keeps the tables themselves. The false flag says no
   * foreign keys exist, which matches the empty foreign key sets used in validation.
   */
  public override fun clearAllTables() {
    super.performClear(false, "contacts", "contact_groups", "campaigns", "campaign_recipients",
        "templates")
  }

  /**
   * Maps each DAO interface to the type converter classes its implementation reports needing, so
   * Room can check that those converters are available.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(ContactDao::class, ContactDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ContactGroupDao::class, ContactGroupDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CampaignDao::class, CampaignDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(TemplateDao::class, TemplateDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set, so no auto-migration spec classes are required.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so no automatic migrations are supplied here, and the incoming spec map
   * is never read.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each DAO accessor returns the cached lazy instance, so repeated calls return the same object
   * for the life of this database.
   */
  public override fun contactDao(): ContactDao = _contactDao.value

  public override fun contactGroupDao(): ContactGroupDao = _contactGroupDao.value

  public override fun campaignDao(): CampaignDao = _campaignDao.value

  public override fun templateDao(): TemplateDao = _templateDao.value
}
