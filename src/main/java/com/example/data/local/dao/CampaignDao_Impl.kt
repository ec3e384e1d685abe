/*
 * Stores and reads campaigns and their recipients in a Room database by mapping rows of the
 * campaigns and campaign_recipients tables to and from CampaignEntity and CampaignRecipientEntity.
 * Writes run through five entity adapters built once in the constructor, or through handwritten
 * UPDATE and DELETE statements. performSuspending runs each write on a writable connection inside
 * a transaction, and runs one-shot reads on a read-only connection without one. Flow reads use
 * createFlow, which runs the query again whenever its watched table is invalidated, so a write
 * that changes rows in a table makes every flow over that table emit fresh data. Every read
 * prepares its own statement, finds columns by name, copies each row into a new entity and closes
 * the statement in a finally block or use call.
 */
package com.example.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.data.local.entity.CampaignEntity
import com.example.data.local.entity.CampaignRecipientEntity
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Implements every CampaignDao operation over one RoomDatabase and keeps no mutable state of its
 * own. Its consistency therefore rests on the SQL statements below and on the transaction handling
 * of performSuspending and createFlow. The annotation only silences cast and redundant-suppression
 * diagnostics raised by the body.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "KotlinRedundantDiagnosticSuppress")
public class CampaignDao_Impl(
  __db: RoomDatabase,
) : CampaignDao {
  /**
   * Database that every adapter call and query runs against. init copies in the constructor
   * parameter of the same name, and nothing reassigns it afterwards.
   */
  private val __db: RoomDatabase

  /**
   * Writes a full campaigns row with INSERT OR REPLACE. insertCampaign uses it and also needs the
   * new row id back.
   */
  private val __insertAdapterOfCampaignEntity: EntityInsertAdapter<CampaignEntity>
  /**
   * Writes campaign_recipients rows with INSERT OR REPLACE. insertRecipients passes it a whole
   * list inside one transaction.
   */
  private val __insertAdapterOfCampaignRecipientEntity: EntityInsertAdapter<CampaignRecipientEntity>
  /**
   * Deletes a campaigns row matched on id alone, so the other fields of the passed entity do not
   * affect which row is removed.
   */
  private val __deleteAdapterOfCampaignEntity: EntityDeleteOrUpdateAdapter<CampaignEntity>
  /**
   * Rewrites every column of the campaigns row whose id equals the entity's id.
   */
  private val __updateAdapterOfCampaignEntity: EntityDeleteOrUpdateAdapter<CampaignEntity>
  /**
   * Rewrites every column of the campaign_recipients row whose id equals the entity's id.
   * Recipients have no delete adapter here; only deleteRecipientsForCampaign removes them, and it
   * does so by campaign.
   */
  private val __updateAdapterOfCampaignRecipientEntity: EntityDeleteOrUpdateAdapter<CampaignRecipientEntity>
  /**
   * Builds each adapter once. An adapter's SQL text comes from createQuery and its placeholder
   * values from bind, so the column order in each statement string must match the index order used
   * in the matching bind.
   */
  init {
    this.__db = __db
    // With INSERT OR REPLACE, when the new row clashes with an existing row on its key or another
    // uniqueness constraint, SQLite deletes the old row and inserts the new one instead of
    // failing. The nullif(?, 0) makes an id of 0 arrive as NULL, so a fresh entity is not stored
    // under the literal key 0. Any other id is written as given and can overwrite the row that
    // already holds it.
    this.__insertAdapterOfCampaignEntity = object : EntityInsertAdapter<CampaignEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `campaigns` (`id`,`title`,`messageTemplate`,`senderMode`,`simSlot`,`simCarrierName`,`totalRecipients`,`sentCount`,`deliveredCount`,`failedCount`,`pendingCount`,`status`,`delaySeconds`,`scheduledAt`,`createdAt`,`completedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholders are 1-based and follow the column list, from 1 for id to 16 for completedAt.
      // Int fields are widened with toLong because the statement binds integers only as 64-bit
      // values. Text fields are bound directly, while scheduledAt and completedAt can be NULL.
      protected override fun bind(statement: SQLiteStatement, entity: CampaignEntity) {
        // The id is bound exactly as stored in the entity; the nullif in the SQL, not this line,
        // maps 0 to NULL. For example, id 0 becomes NULL, while id 7 stays 7 and replaces any
        // existing row 7.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.messageTemplate)
        statement.bindText(4, entity.senderMode)
        // Widened from Int to Long only because the statement binds integers as Long. The read
        // methods narrow it back with toInt.
        statement.bindLong(5, entity.simSlot.toLong())
        statement.bindText(6, entity.simCarrierName)
        statement.bindLong(7, entity.totalRecipients.toLong())
        statement.bindLong(8, entity.sentCount.toLong())
        statement.bindLong(9, entity.deliveredCount.toLong())
        statement.bindLong(10, entity.failedCount.toLong())
        statement.bindLong(11, entity.pendingCount.toLong())
        statement.bindText(12, entity.status)
        statement.bindLong(13, entity.delaySeconds.toLong())
        // Copied into a local so that Kotlin's smart cast to Long holds for the bindLong call. A
        // null value binds SQL NULL rather than 0, so comparisons such as scheduledAt <= ? in
        // later reads are never true for unscheduled rows.
        val _tmpScheduledAt: Long? = entity.scheduledAt
        if (_tmpScheduledAt == null) {
          statement.bindNull(14)
        } else {
          statement.bindLong(14, _tmpScheduledAt)
        }
        // createdAt is non-null and always bound. getAllCampaignsFlow sorts its output on this
        // value.
        statement.bindLong(15, entity.createdAt)
        // Within this class only insertCampaign and updateCampaign write completedAt;
        // cancelCampaign leaves it alone. A null value stays NULL in the row.
        val _tmpCompletedAt: Long? = entity.completedAt
        if (_tmpCompletedAt == null) {
          statement.bindNull(16)
        } else {
          statement.bindLong(16, _tmpCompletedAt)
        }
      }
    }
    // Applies the same INSERT OR REPLACE and nullif(?, 0) rules as the campaign adapter to
    // campaign_recipients. insertRecipients runs it once for each element of the list.
    this.__insertAdapterOfCampaignRecipientEntity = object :
        EntityInsertAdapter<CampaignRecipientEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `campaign_recipients` (`id`,`campaignId`,`contactName`,`phoneNumber`,`renderedMessage`,`status`,`errorMessage`,`partsCount`,`dispatchedAt`,`deliveredAt`,`gatewayMessageId`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

      // Binds 11 placeholders in column order. errorMessage, dispatchedAt, deliveredAt and
      // gatewayMessageId bind NULL when absent, so a new recipient is stored without an error,
      // timestamps or message id unless the entity already carries them.
      protected override fun bind(statement: SQLiteStatement, entity: CampaignRecipientEntity) {
        statement.bindLong(1, entity.id)
        // campaignId is written exactly as given. This adapter does not itself check that a
        // campaigns row with that id exists.
        statement.bindLong(2, entity.campaignId)
        statement.bindText(3, entity.contactName)
        statement.bindText(4, entity.phoneNumber)
        statement.bindText(5, entity.renderedMessage)
        statement.bindText(6, entity.status)
        val _tmpErrorMessage: String? = entity.errorMessage
        if (_tmpErrorMessage == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpErrorMessage)
        }
        // partsCount is a non-null Int widened to Long. Of the writes in this class, only this
        // adapter and updateRecipient set it; updateRecipientStatus leaves it unchanged.
        statement.bindLong(8, entity.partsCount.toLong())
        val _tmpDispatchedAt: Long? = entity.dispatchedAt
        if (_tmpDispatchedAt == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpDispatchedAt)
        }
        val _tmpDeliveredAt: Long? = entity.deliveredAt
        if (_tmpDeliveredAt == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpDeliveredAt)
        }
        val _tmpGatewayMessageId: String? = entity.gatewayMessageId
        if (_tmpGatewayMessageId == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpGatewayMessageId)
        }
      }
    }
    // Matches on id only. deleteCampaign discards the number of rows removed, so deleting an
    // entity that was never stored passes without any signal.
    this.__deleteAdapterOfCampaignEntity = object : EntityDeleteOrUpdateAdapter<CampaignEntity>() {
      // Only the primary key value is bound; a single placeholder is enough.
      protected override fun createQuery(): String = "DELETE FROM `campaigns` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CampaignEntity) {
        statement.bindLong(1, entity.id)
      }
    }
    // With UPDATE OR ABORT, a constraint violation makes SQLite undo this statement's change and
    // raise an error. That error propagates out of updateCampaign, and the surrounding transaction
    // is rolled back.
    this.__updateAdapterOfCampaignEntity = object : EntityDeleteOrUpdateAdapter<CampaignEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `campaigns` SET `id` = ?,`title` = ?,`messageTemplate` = ?,`senderMode` = ?,`simSlot` = ?,`simCarrierName` = ?,`totalRecipients` = ?,`sentCount` = ?,`deliveredCount` = ?,`failedCount` = ?,`pendingCount` = ?,`status` = ?,`delaySeconds` = ?,`scheduledAt` = ?,`createdAt` = ?,`completedAt` = ? WHERE `id` = ?"

      // Placeholders 1 to 16 set the columns in list order, and 17 is the WHERE key. The entity's
      // id fills both 1 and 17, so the row keeps its own key rather than moving to a new one.
      protected override fun bind(statement: SQLiteStatement, entity: CampaignEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.messageTemplate)
        statement.bindText(4, entity.senderMode)
        statement.bindLong(5, entity.simSlot.toLong())
        statement.bindText(6, entity.simCarrierName)
        // Counters are copied as whole values from the entity. Any arithmetic on sent, delivered,
        // failed or pending counts has to happen before this call, because the statement only
        // overwrites them.
        statement.bindLong(7, entity.totalRecipients.toLong())
        statement.bindLong(8, entity.sentCount.toLong())
        statement.bindLong(9, entity.deliveredCount.toLong())
        statement.bindLong(10, entity.failedCount.toLong())
        statement.bindLong(11, entity.pendingCount.toLong())
        statement.bindText(12, entity.status)
        statement.bindLong(13, entity.delaySeconds.toLong())
        val _tmpScheduledAt: Long? = entity.scheduledAt
        if (_tmpScheduledAt == null) {
          statement.bindNull(14)
        } else {
          statement.bindLong(14, _tmpScheduledAt)
        }
        statement.bindLong(15, entity.createdAt)
        val _tmpCompletedAt: Long? = entity.completedAt
        if (_tmpCompletedAt == null) {
          statement.bindNull(16)
        } else {
          statement.bindLong(16, _tmpCompletedAt)
        }
        // Selects the target row. When no row has this id, the UPDATE matches nothing and raises
        // no error.
        statement.bindLong(17, entity.id)
      }
    }
    // Performs the same OR ABORT full-row rewrite for recipients, with 11 SET placeholders and the
    // id again as placeholder 12. It replaces every column, whereas updateRecipientStatus touches
    // only four.
    this.__updateAdapterOfCampaignRecipientEntity =
        object : EntityDeleteOrUpdateAdapter<CampaignRecipientEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `campaign_recipients` SET `id` = ?,`campaignId` = ?,`contactName` = ?,`phoneNumber` = ?,`renderedMessage` = ?,`status` = ?,`errorMessage` = ?,`partsCount` = ?,`dispatchedAt` = ?,`deliveredAt` = ?,`gatewayMessageId` = ? WHERE `id` = ?"

      // Nullable fields bind NULL when absent. Updating with an entity that has no errorMessage or
      // deliveredAt therefore clears any stored values for them.
      protected override fun bind(statement: SQLiteStatement, entity: CampaignRecipientEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.campaignId)
        statement.bindText(3, entity.contactName)
        statement.bindText(4, entity.phoneNumber)
        statement.bindText(5, entity.renderedMessage)
        statement.bindText(6, entity.status)
        val _tmpErrorMessage: String? = entity.errorMessage
        if (_tmpErrorMessage == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpErrorMessage)
        }
        statement.bindLong(8, entity.partsCount.toLong())
        val _tmpDispatchedAt: Long? = entity.dispatchedAt
        if (_tmpDispatchedAt == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpDispatchedAt)
        }
        val _tmpDeliveredAt: Long? = entity.deliveredAt
        if (_tmpDeliveredAt == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpDeliveredAt)
        }
        val _tmpGatewayMessageId: String? = entity.gatewayMessageId
        if (_tmpGatewayMessageId == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpGatewayMessageId)
        }
        // WHERE key, the same value as placeholder 1, so the id column is rewritten with its own
        // value.
        statement.bindLong(12, entity.id)
      }
    }
  }

  /**
   * Runs on a writable connection inside a transaction, with isReadOnly false and inTransaction
   * true. It returns the rowid SQLite used for the row. For example, inserting with id 5 returns
   * 5. With id 0 and an integer primary key, SQLite chooses the key, commonly one above the
   * current largest.
   */
  public override suspend fun insertCampaign(campaign: CampaignEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfCampaignEntity.insertAndReturnId(_connection, campaign)
    _result
  }

  /**
   * All rows are inserted within one transaction, so if any single insert throws, none of the list
   * is kept. An empty list adds no rows.
   */
  public override suspend fun insertRecipients(recipients: List<CampaignRecipientEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCampaignRecipientEntity.insert(_connection, recipients)
  }

  /**
   * Removes the row by the entity's id only. This statement names no recipient rows.
   */
  public override suspend fun deleteCampaign(campaign: CampaignEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfCampaignEntity.handle(_connection, campaign)
  }

  /**
   * Full-row rewrite through the OR ABORT adapter. The affected-row count is dropped, so a caller
   * cannot tell a missing row from a successful update.
   */
  public override suspend fun updateCampaign(campaign: CampaignEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfCampaignEntity.handle(_connection, campaign)
  }

  /**
   * Replaces every recipient column, including status and timestamps, with the passed entity's
   * values. updateRecipientStatus is the narrower path that changes only status, dispatch time,
   * error and message id.
   */
  public override suspend fun updateRecipient(recipient: CampaignRecipientEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfCampaignRecipientEntity.handle(_connection, recipient)
  }

  /**
   * Emits every campaign whose status is not SCHEDULED, newest createdAt first. A campaign
   * cancelled through cancelCampaign moves from getScheduledCampaignsFlow into this list, because
   * its status stops being SCHEDULED. Rows with equal createdAt come back in no guaranteed order.
   */
  public override fun getAllCampaignsFlow(): Flow<List<CampaignEntity>> {
    val _sql: String = "SELECT * FROM campaigns WHERE status != 'SCHEDULED' ORDER BY createdAt DESC"
    // With inTransaction false, createFlow watches only the campaigns table, so writes to
    // campaign_recipients alone do not make this flow emit again.
    return createFlow(__db, false, arrayOf("campaigns")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are found by name in the SELECT * result, so their physical order in the table
        // does not matter. A missing column throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfMessageTemplate: Int = getColumnIndexOrThrow(_stmt, "messageTemplate")
        val _columnIndexOfSenderMode: Int = getColumnIndexOrThrow(_stmt, "senderMode")
        val _columnIndexOfSimSlot: Int = getColumnIndexOrThrow(_stmt, "simSlot")
        val _columnIndexOfSimCarrierName: Int = getColumnIndexOrThrow(_stmt, "simCarrierName")
        val _columnIndexOfTotalRecipients: Int = getColumnIndexOrThrow(_stmt, "totalRecipients")
        val _columnIndexOfSentCount: Int = getColumnIndexOrThrow(_stmt, "sentCount")
        val _columnIndexOfDeliveredCount: Int = getColumnIndexOrThrow(_stmt, "deliveredCount")
        val _columnIndexOfFailedCount: Int = getColumnIndexOrThrow(_stmt, "failedCount")
        val _columnIndexOfPendingCount: Int = getColumnIndexOrThrow(_stmt, "pendingCount")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDelaySeconds: Int = getColumnIndexOrThrow(_stmt, "delaySeconds")
        val _columnIndexOfScheduledAt: Int = getColumnIndexOrThrow(_stmt, "scheduledAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        // Stays empty when no row matches, in which case the flow emits an empty list rather than
        // null.
        val _result: MutableList<CampaignEntity> = mutableListOf()
        // step returns true for each row and false after the last, so the loop reads every
        // matching row exactly once.
        while (_stmt.step()) {
          val _item: CampaignEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpMessageTemplate: String
          _tmpMessageTemplate = _stmt.getText(_columnIndexOfMessageTemplate)
          val _tmpSenderMode: String
          _tmpSenderMode = _stmt.getText(_columnIndexOfSenderMode)
          val _tmpSimSlot: Int
          // SQLite returns integers as Long, and toInt narrows them by keeping only the low 32
          // bits. For example, a stored 4294967297 reads back as 1.
          _tmpSimSlot = _stmt.getLong(_columnIndexOfSimSlot).toInt()
          val _tmpSimCarrierName: String
          _tmpSimCarrierName = _stmt.getText(_columnIndexOfSimCarrierName)
          val _tmpTotalRecipients: Int
          _tmpTotalRecipients = _stmt.getLong(_columnIndexOfTotalRecipients).toInt()
          val _tmpSentCount: Int
          _tmpSentCount = _stmt.getLong(_columnIndexOfSentCount).toInt()
          val _tmpDeliveredCount: Int
          _tmpDeliveredCount = _stmt.getLong(_columnIndexOfDeliveredCount).toInt()
          val _tmpFailedCount: Int
          _tmpFailedCount = _stmt.getLong(_columnIndexOfFailedCount).toInt()
          val _tmpPendingCount: Int
          _tmpPendingCount = _stmt.getLong(_columnIndexOfPendingCount).toInt()
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDelaySeconds: Int
          _tmpDelaySeconds = _stmt.getLong(_columnIndexOfDelaySeconds).toInt()
          // isNull is checked before reading, because getLong on a NULL column yields 0. The check
          // lets an unscheduled campaign reach the entity as null instead of time 0.
          val _tmpScheduledAt: Long?
          if (_stmt.isNull(_columnIndexOfScheduledAt)) {
            _tmpScheduledAt = null
          } else {
            _tmpScheduledAt = _stmt.getLong(_columnIndexOfScheduledAt)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpCompletedAt: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          }
          // Arguments are positional and must follow the constructor order of CampaignEntity.
          // Swapping two Int counts would still compile and would silently mix up their values.
          _item = CampaignEntity(_tmpId,_tmpTitle,_tmpMessageTemplate,_tmpSenderMode,_tmpSimSlot,_tmpSimCarrierName,_tmpTotalRecipients,_tmpSentCount,_tmpDeliveredCount,_tmpFailedCount,_tmpPendingCount,_tmpStatus,_tmpDelaySeconds,_tmpScheduledAt,_tmpCreatedAt,_tmpCompletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits only SCHEDULED campaigns, earliest scheduledAt first. In ascending order SQLite places
   * NULL before any number, so a SCHEDULED row with no time would head the list. The query re-runs
   * on every campaigns change, so cancelCampaign or a status change through updateCampaign drops
   * the row from the next emission.
   */
  public override fun getScheduledCampaignsFlow(): Flow<List<CampaignEntity>> {
    val _sql: String = "SELECT * FROM campaigns WHERE status = 'SCHEDULED' ORDER BY scheduledAt ASC"
    return createFlow(__db, false, arrayOf("campaigns")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column lookup and row mapping here are the same as in getAllCampaignsFlow, and every
        // campaign reader in this class repeats them. All copies must change together if
        // CampaignEntity gains or loses a column.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfMessageTemplate: Int = getColumnIndexOrThrow(_stmt, "messageTemplate")
        val _columnIndexOfSenderMode: Int = getColumnIndexOrThrow(_stmt, "senderMode")
        val _columnIndexOfSimSlot: Int = getColumnIndexOrThrow(_stmt, "simSlot")
        val _columnIndexOfSimCarrierName: Int = getColumnIndexOrThrow(_stmt, "simCarrierName")
        val _columnIndexOfTotalRecipients: Int = getColumnIndexOrThrow(_stmt, "totalRecipients")
        val _columnIndexOfSentCount: Int = getColumnIndexOrThrow(_stmt, "sentCount")
        val _columnIndexOfDeliveredCount: Int = getColumnIndexOrThrow(_stmt, "deliveredCount")
        val _columnIndexOfFailedCount: Int = getColumnIndexOrThrow(_stmt, "failedCount")
        val _columnIndexOfPendingCount: Int = getColumnIndexOrThrow(_stmt, "pendingCount")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDelaySeconds: Int = getColumnIndexOrThrow(_stmt, "delaySeconds")
        val _columnIndexOfScheduledAt: Int = getColumnIndexOrThrow(_stmt, "scheduledAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _result: MutableList<CampaignEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CampaignEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpMessageTemplate: String
          _tmpMessageTemplate = _stmt.getText(_columnIndexOfMessageTemplate)
          val _tmpSenderMode: String
          _tmpSenderMode = _stmt.getText(_columnIndexOfSenderMode)
          val _tmpSimSlot: Int
          _tmpSimSlot = _stmt.getLong(_columnIndexOfSimSlot).toInt()
          val _tmpSimCarrierName: String
          _tmpSimCarrierName = _stmt.getText(_columnIndexOfSimCarrierName)
          val _tmpTotalRecipients: Int
          _tmpTotalRecipients = _stmt.getLong(_columnIndexOfTotalRecipients).toInt()
          val _tmpSentCount: Int
          _tmpSentCount = _stmt.getLong(_columnIndexOfSentCount).toInt()
          val _tmpDeliveredCount: Int
          _tmpDeliveredCount = _stmt.getLong(_columnIndexOfDeliveredCount).toInt()
          val _tmpFailedCount: Int
          _tmpFailedCount = _stmt.getLong(_columnIndexOfFailedCount).toInt()
          val _tmpPendingCount: Int
          _tmpPendingCount = _stmt.getLong(_columnIndexOfPendingCount).toInt()
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDelaySeconds: Int
          _tmpDelaySeconds = _stmt.getLong(_columnIndexOfDelaySeconds).toInt()
          val _tmpScheduledAt: Long?
          if (_stmt.isNull(_columnIndexOfScheduledAt)) {
            _tmpScheduledAt = null
          } else {
            _tmpScheduledAt = _stmt.getLong(_columnIndexOfScheduledAt)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpCompletedAt: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          }
          _item = CampaignEntity(_tmpId,_tmpTitle,_tmpMessageTemplate,_tmpSenderMode,_tmpSimSlot,_tmpSimCarrierName,_tmpTotalRecipients,_tmpSentCount,_tmpDeliveredCount,_tmpFailedCount,_tmpPendingCount,_tmpStatus,_tmpDelaySeconds,_tmpScheduledAt,_tmpCreatedAt,_tmpCompletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read on a read-only connection without a transaction. It returns SCHEDULED rows whose
   * scheduledAt is at or before now. The bound is inclusive: with now = 1000, a row at 1000 is due
   * and one at 1001 is not, and rows with NULL scheduledAt never match. There is no ORDER BY, so
   * row order is unspecified.
   */
  public override suspend fun getScheduledCampaignsDue(now: Long): List<CampaignEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM campaigns WHERE status = 'SCHEDULED' AND scheduledAt <= ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // Bind positions start at 1, and the single placeholder takes now. The value is compared
      // directly with stored scheduledAt values, so both must use the same unit; this method
      // converts nothing.
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, now)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfMessageTemplate: Int = getColumnIndexOrThrow(_stmt, "messageTemplate")
      val _columnIndexOfSenderMode: Int = getColumnIndexOrThrow(_stmt, "senderMode")
      val _columnIndexOfSimSlot: Int = getColumnIndexOrThrow(_stmt, "simSlot")
      val _columnIndexOfSimCarrierName: Int = getColumnIndexOrThrow(_stmt, "simCarrierName")
      val _columnIndexOfTotalRecipients: Int = getColumnIndexOrThrow(_stmt, "totalRecipients")
      val _columnIndexOfSentCount: Int = getColumnIndexOrThrow(_stmt, "sentCount")
      val _columnIndexOfDeliveredCount: Int = getColumnIndexOrThrow(_stmt, "deliveredCount")
      val _columnIndexOfFailedCount: Int = getColumnIndexOrThrow(_stmt, "failedCount")
      val _columnIndexOfPendingCount: Int = getColumnIndexOrThrow(_stmt, "pendingCount")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfDelaySeconds: Int = getColumnIndexOrThrow(_stmt, "delaySeconds")
      val _columnIndexOfScheduledAt: Int = getColumnIndexOrThrow(_stmt, "scheduledAt")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
      // The result is an empty list, never null, when nothing is due. Returned rows keep status
      // SCHEDULED until a caller changes it, so a repeated call returns them again.
      val _result: MutableList<CampaignEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: CampaignEntity
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpTitle: String
        _tmpTitle = _stmt.getText(_columnIndexOfTitle)
        val _tmpMessageTemplate: String
        _tmpMessageTemplate = _stmt.getText(_columnIndexOfMessageTemplate)
        val _tmpSenderMode: String
        _tmpSenderMode = _stmt.getText(_columnIndexOfSenderMode)
        val _tmpSimSlot: Int
        _tmpSimSlot = _stmt.getLong(_columnIndexOfSimSlot).toInt()
        val _tmpSimCarrierName: String
        _tmpSimCarrierName = _stmt.getText(_columnIndexOfSimCarrierName)
        val _tmpTotalRecipients: Int
        _tmpTotalRecipients = _stmt.getLong(_columnIndexOfTotalRecipients).toInt()
        val _tmpSentCount: Int
        _tmpSentCount = _stmt.getLong(_columnIndexOfSentCount).toInt()
        val _tmpDeliveredCount: Int
        _tmpDeliveredCount = _stmt.getLong(_columnIndexOfDeliveredCount).toInt()
        val _tmpFailedCount: Int
        _tmpFailedCount = _stmt.getLong(_columnIndexOfFailedCount).toInt()
        val _tmpPendingCount: Int
        _tmpPendingCount = _stmt.getLong(_columnIndexOfPendingCount).toInt()
        val _tmpStatus: String
        _tmpStatus = _stmt.getText(_columnIndexOfStatus)
        val _tmpDelaySeconds: Int
        _tmpDelaySeconds = _stmt.getLong(_columnIndexOfDelaySeconds).toInt()
        val _tmpScheduledAt: Long?
        if (_stmt.isNull(_columnIndexOfScheduledAt)) {
          _tmpScheduledAt = null
        } else {
          _tmpScheduledAt = _stmt.getLong(_columnIndexOfScheduledAt)
        }
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpCompletedAt: Long?
        if (_stmt.isNull(_columnIndexOfCompletedAt)) {
          _tmpCompletedAt = null
        } else {
          _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
        }
        _item = CampaignEntity(_tmpId,_tmpTitle,_tmpMessageTemplate,_tmpSenderMode,_tmpSimSlot,_tmpSimCarrierName,_tmpTotalRecipients,_tmpSentCount,_tmpDeliveredCount,_tmpFailedCount,_tmpPendingCount,_tmpStatus,_tmpDelaySeconds,_tmpScheduledAt,_tmpCreatedAt,_tmpCompletedAt)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Looks up one campaign by id on a read-only connection and returns null when no row has that
   * id. Only the first result row is read, so any further matches are ignored.
   */
  public override suspend fun getCampaignById(id: Long): CampaignEntity? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM campaigns WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfMessageTemplate: Int = getColumnIndexOrThrow(_stmt, "messageTemplate")
      val _columnIndexOfSenderMode: Int = getColumnIndexOrThrow(_stmt, "senderMode")
      val _columnIndexOfSimSlot: Int = getColumnIndexOrThrow(_stmt, "simSlot")
      val _columnIndexOfSimCarrierName: Int = getColumnIndexOrThrow(_stmt, "simCarrierName")
      val _columnIndexOfTotalRecipients: Int = getColumnIndexOrThrow(_stmt, "totalRecipients")
      val _columnIndexOfSentCount: Int = getColumnIndexOrThrow(_stmt, "sentCount")
      val _columnIndexOfDeliveredCount: Int = getColumnIndexOrThrow(_stmt, "deliveredCount")
      val _columnIndexOfFailedCount: Int = getColumnIndexOrThrow(_stmt, "failedCount")
      val _columnIndexOfPendingCount: Int = getColumnIndexOrThrow(_stmt, "pendingCount")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfDelaySeconds: Int = getColumnIndexOrThrow(_stmt, "delaySeconds")
      val _columnIndexOfScheduledAt: Int = getColumnIndexOrThrow(_stmt, "scheduledAt")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
      val _result: CampaignEntity?
      if (_stmt.step()) {
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpTitle: String
        _tmpTitle = _stmt.getText(_columnIndexOfTitle)
        val _tmpMessageTemplate: String
        _tmpMessageTemplate = _stmt.getText(_columnIndexOfMessageTemplate)
        val _tmpSenderMode: String
        _tmpSenderMode = _stmt.getText(_columnIndexOfSenderMode)
        val _tmpSimSlot: Int
        _tmpSimSlot = _stmt.getLong(_columnIndexOfSimSlot).toInt()
        val _tmpSimCarrierName: String
        _tmpSimCarrierName = _stmt.getText(_columnIndexOfSimCarrierName)
        val _tmpTotalRecipients: Int
        _tmpTotalRecipients = _stmt.getLong(_columnIndexOfTotalRecipients).toInt()
        val _tmpSentCount: Int
        _tmpSentCount = _stmt.getLong(_columnIndexOfSentCount).toInt()
        val _tmpDeliveredCount: Int
        _tmpDeliveredCount = _stmt.getLong(_columnIndexOfDeliveredCount).toInt()
        val _tmpFailedCount: Int
        _tmpFailedCount = _stmt.getLong(_columnIndexOfFailedCount).toInt()
        val _tmpPendingCount: Int
        _tmpPendingCount = _stmt.getLong(_columnIndexOfPendingCount).toInt()
        val _tmpStatus: String
        _tmpStatus = _stmt.getText(_columnIndexOfStatus)
        val _tmpDelaySeconds: Int
        _tmpDelaySeconds = _stmt.getLong(_columnIndexOfDelaySeconds).toInt()
        val _tmpScheduledAt: Long?
        if (_stmt.isNull(_columnIndexOfScheduledAt)) {
          _tmpScheduledAt = null
        } else {
          _tmpScheduledAt = _stmt.getLong(_columnIndexOfScheduledAt)
        }
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpCompletedAt: Long?
        if (_stmt.isNull(_columnIndexOfCompletedAt)) {
          _tmpCompletedAt = null
        } else {
          _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
        }
        _result = CampaignEntity(_tmpId,_tmpTitle,_tmpMessageTemplate,_tmpSenderMode,_tmpSimSlot,_tmpSimCarrierName,_tmpTotalRecipients,_tmpSentCount,_tmpDeliveredCount,_tmpFailedCount,_tmpPendingCount,_tmpStatus,_tmpDelaySeconds,_tmpScheduledAt,_tmpCreatedAt,_tmpCompletedAt)
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Observable form of getCampaignById that emits the row or null. It queries again after every
   * campaigns change, including changes to unrelated campaigns, so identical values can be emitted
   * more than once. After deleteCampaignById removes the row, the next emission is null and the
   * flow keeps running.
   */
  public override fun getCampaignByIdFlow(id: Long): Flow<CampaignEntity?> {
    val _sql: String = "SELECT * FROM campaigns WHERE id = ?"
    return createFlow(__db, false, arrayOf("campaigns")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id is captured when the flow is built and bound again on every re-run; observing
        // another campaign needs a new flow.
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfMessageTemplate: Int = getColumnIndexOrThrow(_stmt, "messageTemplate")
        val _columnIndexOfSenderMode: Int = getColumnIndexOrThrow(_stmt, "senderMode")
        val _columnIndexOfSimSlot: Int = getColumnIndexOrThrow(_stmt, "simSlot")
        val _columnIndexOfSimCarrierName: Int = getColumnIndexOrThrow(_stmt, "simCarrierName")
        val _columnIndexOfTotalRecipients: Int = getColumnIndexOrThrow(_stmt, "totalRecipients")
        val _columnIndexOfSentCount: Int = getColumnIndexOrThrow(_stmt, "sentCount")
        val _columnIndexOfDeliveredCount: Int = getColumnIndexOrThrow(_stmt, "deliveredCount")
        val _columnIndexOfFailedCount: Int = getColumnIndexOrThrow(_stmt, "failedCount")
        val _columnIndexOfPendingCount: Int = getColumnIndexOrThrow(_stmt, "pendingCount")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDelaySeconds: Int = getColumnIndexOrThrow(_stmt, "delaySeconds")
        val _columnIndexOfScheduledAt: Int = getColumnIndexOrThrow(_stmt, "scheduledAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _result: CampaignEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpMessageTemplate: String
          _tmpMessageTemplate = _stmt.getText(_columnIndexOfMessageTemplate)
          val _tmpSenderMode: String
          _tmpSenderMode = _stmt.getText(_columnIndexOfSenderMode)
          val _tmpSimSlot: Int
          _tmpSimSlot = _stmt.getLong(_columnIndexOfSimSlot).toInt()
          val _tmpSimCarrierName: String
          _tmpSimCarrierName = _stmt.getText(_columnIndexOfSimCarrierName)
          val _tmpTotalRecipients: Int
          _tmpTotalRecipients = _stmt.getLong(_columnIndexOfTotalRecipients).toInt()
          val _tmpSentCount: Int
          _tmpSentCount = _stmt.getLong(_columnIndexOfSentCount).toInt()
          val _tmpDeliveredCount: Int
          _tmpDeliveredCount = _stmt.getLong(_columnIndexOfDeliveredCount).toInt()
          val _tmpFailedCount: Int
          _tmpFailedCount = _stmt.getLong(_columnIndexOfFailedCount).toInt()
          val _tmpPendingCount: Int
          _tmpPendingCount = _stmt.getLong(_columnIndexOfPendingCount).toInt()
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDelaySeconds: Int
          _tmpDelaySeconds = _stmt.getLong(_columnIndexOfDelaySeconds).toInt()
          val _tmpScheduledAt: Long?
          if (_stmt.isNull(_columnIndexOfScheduledAt)) {
            _tmpScheduledAt = null
          } else {
            _tmpScheduledAt = _stmt.getLong(_columnIndexOfScheduledAt)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpCompletedAt: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          }
          _result = CampaignEntity(_tmpId,_tmpTitle,_tmpMessageTemplate,_tmpSenderMode,_tmpSimSlot,_tmpSimCarrierName,_tmpTotalRecipients,_tmpSentCount,_tmpDeliveredCount,_tmpFailedCount,_tmpPendingCount,_tmpStatus,_tmpDelaySeconds,_tmpScheduledAt,_tmpCreatedAt,_tmpCompletedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits a campaign's recipients in ascending id order. The flow watches campaign_recipients
   * only, so edits to the parent campaigns row do not trigger it. Any recipient change, even one
   * in another campaign, does re-run the query.
   */
  public override fun getRecipientsByCampaignIdFlow(campaignId: Long): Flow<List<CampaignRecipientEntity>> {
    val _sql: String = "SELECT * FROM campaign_recipients WHERE campaignId = ? ORDER BY id ASC"
    return createFlow(__db, false, arrayOf("campaign_recipients")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds the campaign key. An id that has no recipients produces an empty list.
        _stmt.bindLong(_argIndex, campaignId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCampaignId: Int = getColumnIndexOrThrow(_stmt, "campaignId")
        val _columnIndexOfContactName: Int = getColumnIndexOrThrow(_stmt, "contactName")
        val _columnIndexOfPhoneNumber: Int = getColumnIndexOrThrow(_stmt, "phoneNumber")
        val _columnIndexOfRenderedMessage: Int = getColumnIndexOrThrow(_stmt, "renderedMessage")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfPartsCount: Int = getColumnIndexOrThrow(_stmt, "partsCount")
        val _columnIndexOfDispatchedAt: Int = getColumnIndexOrThrow(_stmt, "dispatchedAt")
        val _columnIndexOfDeliveredAt: Int = getColumnIndexOrThrow(_stmt, "deliveredAt")
        val _columnIndexOfGatewayMessageId: Int = getColumnIndexOrThrow(_stmt, "gatewayMessageId")
        val _result: MutableList<CampaignRecipientEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CampaignRecipientEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCampaignId: Long
          _tmpCampaignId = _stmt.getLong(_columnIndexOfCampaignId)
          val _tmpContactName: String
          _tmpContactName = _stmt.getText(_columnIndexOfContactName)
          val _tmpPhoneNumber: String
          _tmpPhoneNumber = _stmt.getText(_columnIndexOfPhoneNumber)
          val _tmpRenderedMessage: String
          _tmpRenderedMessage = _stmt.getText(_columnIndexOfRenderedMessage)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          // errorMessage is nullable, and the isNull check lets a stored NULL reach the entity as
          // null.
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpPartsCount: Int
          _tmpPartsCount = _stmt.getLong(_columnIndexOfPartsCount).toInt()
          val _tmpDispatchedAt: Long?
          if (_stmt.isNull(_columnIndexOfDispatchedAt)) {
            _tmpDispatchedAt = null
          } else {
            _tmpDispatchedAt = _stmt.getLong(_columnIndexOfDispatchedAt)
          }
          val _tmpDeliveredAt: Long?
          if (_stmt.isNull(_columnIndexOfDeliveredAt)) {
            _tmpDeliveredAt = null
          } else {
            _tmpDeliveredAt = _stmt.getLong(_columnIndexOfDeliveredAt)
          }
          val _tmpGatewayMessageId: String?
          if (_stmt.isNull(_columnIndexOfGatewayMessageId)) {
            _tmpGatewayMessageId = null
          } else {
            _tmpGatewayMessageId = _stmt.getText(_columnIndexOfGatewayMessageId)
          }
          // Positional arguments in CampaignRecipientEntity constructor order: id, campaignId,
          // contactName, phoneNumber, renderedMessage, status, errorMessage, partsCount,
          // dispatchedAt, deliveredAt, gatewayMessageId. They must stay aligned with that
          // declaration.
          _item = CampaignRecipientEntity(_tmpId,_tmpCampaignId,_tmpContactName,_tmpPhoneNumber,_tmpRenderedMessage,_tmpStatus,_tmpErrorMessage,_tmpPartsCount,_tmpDispatchedAt,_tmpDeliveredAt,_tmpGatewayMessageId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot counterpart of getRecipientsByCampaignIdFlow, with the same SQL and ordering. It runs
   * read-only and outside a transaction, so two calls can see different rows if writes happen
   * between them.
   */
  public override suspend fun getRecipientsByCampaignId(campaignId: Long): List<CampaignRecipientEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM campaign_recipients WHERE campaignId = ? ORDER BY id ASC"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, campaignId)
      // Uses the same recipient column lookup and row mapping as the flow above; every recipient
      // reader in this class repeats them.
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfCampaignId: Int = getColumnIndexOrThrow(_stmt, "campaignId")
      val _columnIndexOfContactName: Int = getColumnIndexOrThrow(_stmt, "contactName")
      val _columnIndexOfPhoneNumber: Int = getColumnIndexOrThrow(_stmt, "phoneNumber")
      val _columnIndexOfRenderedMessage: Int = getColumnIndexOrThrow(_stmt, "renderedMessage")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
      val _columnIndexOfPartsCount: Int = getColumnIndexOrThrow(_stmt, "partsCount")
      val _columnIndexOfDispatchedAt: Int = getColumnIndexOrThrow(_stmt, "dispatchedAt")
      val _columnIndexOfDeliveredAt: Int = getColumnIndexOrThrow(_stmt, "deliveredAt")
      val _columnIndexOfGatewayMessageId: Int = getColumnIndexOrThrow(_stmt, "gatewayMessageId")
      val _result: MutableList<CampaignRecipientEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: CampaignRecipientEntity
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpCampaignId: Long
        _tmpCampaignId = _stmt.getLong(_columnIndexOfCampaignId)
        val _tmpContactName: String
        _tmpContactName = _stmt.getText(_columnIndexOfContactName)
        val _tmpPhoneNumber: String
        _tmpPhoneNumber = _stmt.getText(_columnIndexOfPhoneNumber)
        val _tmpRenderedMessage: String
        _tmpRenderedMessage = _stmt.getText(_columnIndexOfRenderedMessage)
        val _tmpStatus: String
        _tmpStatus = _stmt.getText(_columnIndexOfStatus)
        val _tmpErrorMessage: String?
        if (_stmt.isNull(_columnIndexOfErrorMessage)) {
          _tmpErrorMessage = null
        } else {
          _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
        }
        val _tmpPartsCount: Int
        _tmpPartsCount = _stmt.getLong(_columnIndexOfPartsCount).toInt()
        val _tmpDispatchedAt: Long?
        if (_stmt.isNull(_columnIndexOfDispatchedAt)) {
          _tmpDispatchedAt = null
        } else {
          _tmpDispatchedAt = _stmt.getLong(_columnIndexOfDispatchedAt)
        }
        val _tmpDeliveredAt: Long?
        if (_stmt.isNull(_columnIndexOfDeliveredAt)) {
          _tmpDeliveredAt = null
        } else {
          _tmpDeliveredAt = _stmt.getLong(_columnIndexOfDeliveredAt)
        }
        val _tmpGatewayMessageId: String?
        if (_stmt.isNull(_columnIndexOfGatewayMessageId)) {
          _tmpGatewayMessageId = null
        } else {
          _tmpGatewayMessageId = _stmt.getText(_columnIndexOfGatewayMessageId)
        }
        _item = CampaignRecipientEntity(_tmpId,_tmpCampaignId,_tmpContactName,_tmpPhoneNumber,_tmpRenderedMessage,_tmpStatus,_tmpErrorMessage,_tmpPartsCount,_tmpDispatchedAt,_tmpDeliveredAt,_tmpGatewayMessageId)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Emits at most the 500 recipient rows with the highest ids across all campaigns, highest first.
   * For example, with 800 rows holding ids 1 to 800, it emits ids 800 down to 301. Any recipient
   * write makes it query again.
   */
  public override fun getAllRecipientsHistoryFlow(): Flow<List<CampaignRecipientEntity>> {
    val _sql: String = "SELECT * FROM campaign_recipients ORDER BY id DESC LIMIT 500"
    return createFlow(__db, false, arrayOf("campaign_recipients")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCampaignId: Int = getColumnIndexOrThrow(_stmt, "campaignId")
        val _columnIndexOfContactName: Int = getColumnIndexOrThrow(_stmt, "contactName")
        val _columnIndexOfPhoneNumber: Int = getColumnIndexOrThrow(_stmt, "phoneNumber")
        val _columnIndexOfRenderedMessage: Int = getColumnIndexOrThrow(_stmt, "renderedMessage")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfPartsCount: Int = getColumnIndexOrThrow(_stmt, "partsCount")
        val _columnIndexOfDispatchedAt: Int = getColumnIndexOrThrow(_stmt, "dispatchedAt")
        val _columnIndexOfDeliveredAt: Int = getColumnIndexOrThrow(_stmt, "deliveredAt")
        val _columnIndexOfGatewayMessageId: Int = getColumnIndexOrThrow(_stmt, "gatewayMessageId")
        val _result: MutableList<CampaignRecipientEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CampaignRecipientEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCampaignId: Long
          _tmpCampaignId = _stmt.getLong(_columnIndexOfCampaignId)
          val _tmpContactName: String
          _tmpContactName = _stmt.getText(_columnIndexOfContactName)
          val _tmpPhoneNumber: String
          _tmpPhoneNumber = _stmt.getText(_columnIndexOfPhoneNumber)
          val _tmpRenderedMessage: String
          _tmpRenderedMessage = _stmt.getText(_columnIndexOfRenderedMessage)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpPartsCount: Int
          _tmpPartsCount = _stmt.getLong(_columnIndexOfPartsCount).toInt()
          val _tmpDispatchedAt: Long?
          if (_stmt.isNull(_columnIndexOfDispatchedAt)) {
            _tmpDispatchedAt = null
          } else {
            _tmpDispatchedAt = _stmt.getLong(_columnIndexOfDispatchedAt)
          }
          val _tmpDeliveredAt: Long?
          if (_stmt.isNull(_columnIndexOfDeliveredAt)) {
            _tmpDeliveredAt = null
          } else {
            _tmpDeliveredAt = _stmt.getLong(_columnIndexOfDeliveredAt)
          }
          val _tmpGatewayMessageId: String?
          if (_stmt.isNull(_columnIndexOfGatewayMessageId)) {
            _tmpGatewayMessageId = null
          } else {
            _tmpGatewayMessageId = _stmt.getText(_columnIndexOfGatewayMessageId)
          }
          _item = CampaignRecipientEntity(_tmpId,_tmpCampaignId,_tmpContactName,_tmpPhoneNumber,_tmpRenderedMessage,_tmpStatus,_tmpErrorMessage,_tmpPartsCount,_tmpDispatchedAt,_tmpDeliveredAt,_tmpGatewayMessageId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Filters one campaign's recipients by an exact status string. Under SQLite's default BINARY
   * collation the match is case-sensitive, so 'failed' does not match rows stored as 'FAILED'. The
   * read runs read-only without a transaction.
   */
  public override suspend fun getRecipientsByCampaignAndStatus(campaignId: Long, status: String): List<CampaignRecipientEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM campaign_recipients WHERE campaignId = ? AND status = ? ORDER BY id ASC"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, campaignId)
      // Second bind position. status is bound as text so it compares against the same kind of
      // values that the 'PENDING' and 'FAILED' literals in this class write.
      _argIndex = 2
      _stmt.bindText(_argIndex, status)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfCampaignId: Int = getColumnIndexOrThrow(_stmt, "campaignId")
      val _columnIndexOfContactName: Int = getColumnIndexOrThrow(_stmt, "contactName")
      val _columnIndexOfPhoneNumber: Int = getColumnIndexOrThrow(_stmt, "phoneNumber")
      val _columnIndexOfRenderedMessage: Int = getColumnIndexOrThrow(_stmt, "renderedMessage")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
      val _columnIndexOfPartsCount: Int = getColumnIndexOrThrow(_stmt, "partsCount")
      val _columnIndexOfDispatchedAt: Int = getColumnIndexOrThrow(_stmt, "dispatchedAt")
      val _columnIndexOfDeliveredAt: Int = getColumnIndexOrThrow(_stmt, "deliveredAt")
      val _columnIndexOfGatewayMessageId: Int = getColumnIndexOrThrow(_stmt, "gatewayMessageId")
      val _result: MutableList<CampaignRecipientEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: CampaignRecipientEntity
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpCampaignId: Long
        _tmpCampaignId = _stmt.getLong(_columnIndexOfCampaignId)
        val _tmpContactName: String
        _tmpContactName = _stmt.getText(_columnIndexOfContactName)
        val _tmpPhoneNumber: String
        _tmpPhoneNumber = _stmt.getText(_columnIndexOfPhoneNumber)
        val _tmpRenderedMessage: String
        _tmpRenderedMessage = _stmt.getText(_columnIndexOfRenderedMessage)
        val _tmpStatus: String
        _tmpStatus = _stmt.getText(_columnIndexOfStatus)
        val _tmpErrorMessage: String?
        if (_stmt.isNull(_columnIndexOfErrorMessage)) {
          _tmpErrorMessage = null
        } else {
          _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
        }
        val _tmpPartsCount: Int
        _tmpPartsCount = _stmt.getLong(_columnIndexOfPartsCount).toInt()
        val _tmpDispatchedAt: Long?
        if (_stmt.isNull(_columnIndexOfDispatchedAt)) {
          _tmpDispatchedAt = null
        } else {
          _tmpDispatchedAt = _stmt.getLong(_columnIndexOfDispatchedAt)
        }
        val _tmpDeliveredAt: Long?
        if (_stmt.isNull(_columnIndexOfDeliveredAt)) {
          _tmpDeliveredAt = null
        } else {
          _tmpDeliveredAt = _stmt.getLong(_columnIndexOfDeliveredAt)
        }
        val _tmpGatewayMessageId: String?
        if (_stmt.isNull(_columnIndexOfGatewayMessageId)) {
          _tmpGatewayMessageId = null
        } else {
          _tmpGatewayMessageId = _stmt.getText(_columnIndexOfGatewayMessageId)
        }
        _item = CampaignRecipientEntity(_tmpId,_tmpCampaignId,_tmpContactName,_tmpPhoneNumber,_tmpRenderedMessage,_tmpStatus,_tmpErrorMessage,_tmpPartsCount,_tmpDispatchedAt,_tmpDeliveredAt,_tmpGatewayMessageId)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * COUNT(*) always yields exactly one row, which is 0 for an empty table, so the else branch
   * returns 0 only as a fallback. The count covers every campaign, including SCHEDULED and
   * CANCELLED ones.
   */
  public override suspend fun getCampaignCount(): Int = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT COUNT(*) FROM campaigns"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _result: Int
      if (_stmt.step()) {
        val _tmp: Int
        // Result column indexes are 0-based, unlike the 1-based bind positions, and column 0 is
        // the only column here.
        _tmp = _stmt.getLong(0).toInt()
        _result = _tmp
      } else {
        _result = 0
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sums totalRecipients over all campaigns regardless of status, so scheduled and cancelled
   * campaigns count too. SUM returns NULL when there are no rows, and the caller receives null
   * rather than 0. For example, campaigns with 3 and 5 recipients give 8, while an empty table
   * gives null.
   */
  public override suspend fun getTotalMessagesEverDispatched(): Int? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT SUM(totalRecipients) FROM campaigns"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _result: Int?
      if (_stmt.step()) {
        // Checking for NULL keeps the empty-table case distinct, because getLong on NULL would
        // read 0.
        val _tmp: Int?
        if (_stmt.isNull(0)) {
          _tmp = null
        } else {
          _tmp = _stmt.getLong(0).toInt()
        }
        _result = _tmp
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Follows the same pattern over deliveredCount. It reads the stored campaign counters, not
   * recipient rows, so it reflects only the values written through insertCampaign or
   * updateCampaign.
   */
  public override suspend fun getTotalMessagesDelivered(): Int? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT SUM(deliveredCount) FROM campaigns"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _result: Int?
      if (_stmt.step()) {
        val _tmp: Int?
        if (_stmt.isNull(0)) {
          _tmp = null
        } else {
          _tmp = _stmt.getLong(0).toInt()
        }
        _result = _tmp
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns FAILED recipients from every campaign in ascending id order. After
   * resetAllFailedRecipients, this call returns an empty list until new failures are written.
   */
  public override suspend fun getAllFailedRecipients(): List<CampaignRecipientEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM campaign_recipients WHERE status = 'FAILED' ORDER BY id ASC"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfCampaignId: Int = getColumnIndexOrThrow(_stmt, "campaignId")
      val _columnIndexOfContactName: Int = getColumnIndexOrThrow(_stmt, "contactName")
      val _columnIndexOfPhoneNumber: Int = getColumnIndexOrThrow(_stmt, "phoneNumber")
      val _columnIndexOfRenderedMessage: Int = getColumnIndexOrThrow(_stmt, "renderedMessage")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
      val _columnIndexOfPartsCount: Int = getColumnIndexOrThrow(_stmt, "partsCount")
      val _columnIndexOfDispatchedAt: Int = getColumnIndexOrThrow(_stmt, "dispatchedAt")
      val _columnIndexOfDeliveredAt: Int = getColumnIndexOrThrow(_stmt, "deliveredAt")
      val _columnIndexOfGatewayMessageId: Int = getColumnIndexOrThrow(_stmt, "gatewayMessageId")
      val _result: MutableList<CampaignRecipientEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: CampaignRecipientEntity
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpCampaignId: Long
        _tmpCampaignId = _stmt.getLong(_columnIndexOfCampaignId)
        val _tmpContactName: String
        _tmpContactName = _stmt.getText(_columnIndexOfContactName)
        val _tmpPhoneNumber: String
        _tmpPhoneNumber = _stmt.getText(_columnIndexOfPhoneNumber)
        val _tmpRenderedMessage: String
        _tmpRenderedMessage = _stmt.getText(_columnIndexOfRenderedMessage)
        val _tmpStatus: String
        _tmpStatus = _stmt.getText(_columnIndexOfStatus)
        val _tmpErrorMessage: String?
        if (_stmt.isNull(_columnIndexOfErrorMessage)) {
          _tmpErrorMessage = null
        } else {
          _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
        }
        val _tmpPartsCount: Int
        _tmpPartsCount = _stmt.getLong(_columnIndexOfPartsCount).toInt()
        val _tmpDispatchedAt: Long?
        if (_stmt.isNull(_columnIndexOfDispatchedAt)) {
          _tmpDispatchedAt = null
        } else {
          _tmpDispatchedAt = _stmt.getLong(_columnIndexOfDispatchedAt)
        }
        val _tmpDeliveredAt: Long?
        if (_stmt.isNull(_columnIndexOfDeliveredAt)) {
          _tmpDeliveredAt = null
        } else {
          _tmpDeliveredAt = _stmt.getLong(_columnIndexOfDeliveredAt)
        }
        val _tmpGatewayMessageId: String?
        if (_stmt.isNull(_columnIndexOfGatewayMessageId)) {
          _tmpGatewayMessageId = null
        } else {
          _tmpGatewayMessageId = _stmt.getText(_columnIndexOfGatewayMessageId)
        }
        _item = CampaignRecipientEntity(_tmpId,_tmpCampaignId,_tmpContactName,_tmpPhoneNumber,_tmpRenderedMessage,_tmpStatus,_tmpErrorMessage,_tmpPartsCount,_tmpDispatchedAt,_tmpDeliveredAt,_tmpGatewayMessageId)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Live count of FAILED recipients across all campaigns, recomputed on any campaign_recipients
   * change. For example, with 4 failed rows it emits 4, and after resetFailedRecipients on a
   * campaign holding 3 of them it emits 1.
   */
  public override fun getFailedRecipientsCountFlow(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM campaign_recipients WHERE status = 'FAILED'"
    return createFlow(__db, false, arrayOf("campaign_recipients")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          // Fallback only, since COUNT(*) always produces a row.
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits recipients dispatched at or after sinceTimestamp, oldest dispatch first. Rows with NULL
   * dispatchedAt are excluded by the IS NOT NULL test, and NULL >= ? is never true in any case.
   * For example, a threshold of 500 keeps rows dispatched at 500 and 900 but drops 499 and
   * undispatched rows.
   */
  public override fun getRecipientsSinceFlow(sinceTimestamp: Long): Flow<List<CampaignRecipientEntity>> {
    val _sql: String = "SELECT * FROM campaign_recipients WHERE dispatchedAt IS NOT NULL AND dispatchedAt >= ? ORDER BY dispatchedAt ASC"
    return createFlow(__db, false, arrayOf("campaign_recipients")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The threshold is captured when the flow is built, so moving the window requires a new
        // flow. Because updateRecipientStatus can write a NULL dispatchedAt, a row can leave this
        // list in a later emission.
        _stmt.bindLong(_argIndex, sinceTimestamp)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCampaignId: Int = getColumnIndexOrThrow(_stmt, "campaignId")
        val _columnIndexOfContactName: Int = getColumnIndexOrThrow(_stmt, "contactName")
        val _columnIndexOfPhoneNumber: Int = getColumnIndexOrThrow(_stmt, "phoneNumber")
        val _columnIndexOfRenderedMessage: Int = getColumnIndexOrThrow(_stmt, "renderedMessage")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfPartsCount: Int = getColumnIndexOrThrow(_stmt, "partsCount")
        val _columnIndexOfDispatchedAt: Int = getColumnIndexOrThrow(_stmt, "dispatchedAt")
        val _columnIndexOfDeliveredAt: Int = getColumnIndexOrThrow(_stmt, "deliveredAt")
        val _columnIndexOfGatewayMessageId: Int = getColumnIndexOrThrow(_stmt, "gatewayMessageId")
        val _result: MutableList<CampaignRecipientEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CampaignRecipientEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCampaignId: Long
          _tmpCampaignId = _stmt.getLong(_columnIndexOfCampaignId)
          val _tmpContactName: String
          _tmpContactName = _stmt.getText(_columnIndexOfContactName)
          val _tmpPhoneNumber: String
          _tmpPhoneNumber = _stmt.getText(_columnIndexOfPhoneNumber)
          val _tmpRenderedMessage: String
          _tmpRenderedMessage = _stmt.getText(_columnIndexOfRenderedMessage)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpPartsCount: Int
          _tmpPartsCount = _stmt.getLong(_columnIndexOfPartsCount).toInt()
          val _tmpDispatchedAt: Long?
          if (_stmt.isNull(_columnIndexOfDispatchedAt)) {
            _tmpDispatchedAt = null
          } else {
            _tmpDispatchedAt = _stmt.getLong(_columnIndexOfDispatchedAt)
          }
          val _tmpDeliveredAt: Long?
          if (_stmt.isNull(_columnIndexOfDeliveredAt)) {
            _tmpDeliveredAt = null
          } else {
            _tmpDeliveredAt = _stmt.getLong(_columnIndexOfDeliveredAt)
          }
          val _tmpGatewayMessageId: String?
          if (_stmt.isNull(_columnIndexOfGatewayMessageId)) {
            _tmpGatewayMessageId = null
          } else {
            _tmpGatewayMessageId = _stmt.getText(_columnIndexOfGatewayMessageId)
          }
          _item = CampaignRecipientEntity(_tmpId,_tmpCampaignId,_tmpContactName,_tmpPhoneNumber,_tmpRenderedMessage,_tmpStatus,_tmpErrorMessage,_tmpPartsCount,_tmpDispatchedAt,_tmpDeliveredAt,_tmpGatewayMessageId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes by id with a raw statement: step executes it once and use closes the statement. An
   * unknown id deletes nothing and raises no error. The statement touches only campaigns;
   * deleteRecipientsForCampaign removes recipient rows as a separate call in its own transaction.
   */
  public override suspend fun deleteCampaignById(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM campaigns WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Changes only status, to CANCELLED, and leaves counters, completedAt and recipient rows as they
   * were. The WHERE clause has no status condition, so a campaign in any state becomes CANCELLED.
   * Afterwards a formerly SCHEDULED row no longer matches getScheduledCampaignsDue.
   */
  public override suspend fun cancelCampaign(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE campaigns SET status = 'CANCELLED' WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Rewrites four columns of one recipient chosen by id: status, dispatchedAt, errorMessage and
   * gatewayMessageId. A null argument binds SQL NULL and clears the stored value, so passing null
   * for dispatchedAt erases an earlier dispatch time. deliveredAt, partsCount and the content
   * columns stay as they are.
   */
  public override suspend fun updateRecipientStatus(
    id: Long,
    status: String,
    dispatchedAt: Long?,
    error: String?,
    msgId: String?,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE campaign_recipients SET status = ?, dispatchedAt = ?, errorMessage = ?, gatewayMessageId = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // Bind positions follow the SET order: 1 is status, 2 dispatchedAt, 3 errorMessage, 4
      // gatewayMessageId, and 5 is the id in the WHERE clause.
      _stmt.bindText(_argIndex, status)
      _argIndex = 2
      if (dispatchedAt == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, dispatchedAt)
      }
      _argIndex = 3
      if (error == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, error)
      }
      _argIndex = 4
      if (msgId == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, msgId)
      }
      _argIndex = 5
      _stmt.bindLong(_argIndex, id)
      // A single step executes the UPDATE. No row count is read, so an unknown id passes without
      // any signal.
      _stmt.step()
    }
  }

  /**
   * Resets one campaign's FAILED recipients to PENDING and clears their errorMessage, leaving
   * dispatchedAt and gatewayMessageId in place. Rows in other statuses are untouched. The
   * campaigns row is not adjusted, so its failedCount and pendingCount keep their stored values
   * until updateCampaign writes them.
   */
  public override suspend fun resetFailedRecipients(campaignId: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE campaign_recipients SET status = 'PENDING', errorMessage = null WHERE campaignId = ? AND status = 'FAILED'"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, campaignId)
      _stmt.step()
    }
  }

  /**
   * Removes every recipient row with this campaignId; an id with none deletes nothing. The
   * campaigns row itself is not touched.
   */
  public override suspend fun deleteRecipientsForCampaign(campaignId: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM campaign_recipients WHERE campaignId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, campaignId)
      _stmt.step()
    }
  }

  /**
   * Performs the same reset as resetFailedRecipients without a campaign filter, so FAILED rows of
   * every campaign become PENDING in one transaction. Observers of getFailedRecipientsCountFlow
   * then see 0.
   */
  public override suspend fun resetAllFailedRecipients(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE campaign_recipients SET status = 'PENDING', errorMessage = null WHERE status = 'FAILED'"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Reports which type converters this DAO needs. The list is empty because every column maps
   * directly to Long, Int or String.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
