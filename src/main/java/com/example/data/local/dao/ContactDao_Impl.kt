/*
 * Stores and reads contacts in the `contacts` table through Room. The three entity adapters are
 * built once in init and reused by insert, delete and update. Each query method prepares its SQL
 * per call and closes the statement when done. groupTag holds one or more group names joined by
 * commas, and every group query wraps both the column and the argument in commas so only whole
 * names match. Group edits rewrite that string in SQL rather than loading rows.
 */
package com.example.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.data.local.entity.ContactEntity
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Room DAO for `contacts`. Writes run in a transaction, one-shot reads run read-only without one,
 * and Flow reads re-query whenever the table changes.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "KotlinRedundantDiagnosticSuppress")
public class ContactDao_Impl(
  __db: RoomDatabase,
) : ContactDao {
  /**
   * The database every read and write runs against; changes to its tables drive the flows.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfContactEntity: EntityInsertAdapter<ContactEntity>
  private val __deleteAdapterOfContactEntity: EntityDeleteOrUpdateAdapter<ContactEntity>
  private val __updateAdapterOfContactEntity: EntityDeleteOrUpdateAdapter<ContactEntity>
  /**
   * Each adapter's SQL and binding are fixed here, once per DAO instance.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfContactEntity = object : EntityInsertAdapter<ContactEntity>() {
      // An id of 0 becomes NULL, so SQLite assigns the key; a non-zero id replaces that row.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `contacts` (`id`,`name`,`phoneNumber`,`groupTag`,`notes`,`customField1`,`customField2`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      // Binding order must follow the column list in the INSERT above.
      protected override fun bind(statement: SQLiteStatement, entity: ContactEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.phoneNumber)
        statement.bindText(4, entity.groupTag)
        statement.bindText(5, entity.notes)
        statement.bindText(6, entity.customField1)
        statement.bindText(7, entity.customField2)
        statement.bindLong(8, entity.createdAt)
      }
    }
    // Only the id is bound, so the entity's other fields don't affect which row goes; an id that
    // matches no row deletes nothing.
    this.__deleteAdapterOfContactEntity = object : EntityDeleteOrUpdateAdapter<ContactEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `contacts` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ContactEntity) {
        statement.bindLong(1, entity.id)
      }
    }
    // The id is both written back and used as the key, so an update never moves a row to another
    // id; OR ABORT makes a constraint failure end the statement with an error.
    this.__updateAdapterOfContactEntity = object : EntityDeleteOrUpdateAdapter<ContactEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `contacts` SET `id` = ?,`name` = ?,`phoneNumber` = ?,`groupTag` = ?,`notes` = ?,`customField1` = ?,`customField2` = ?,`createdAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ContactEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.phoneNumber)
        statement.bindText(4, entity.groupTag)
        statement.bindText(5, entity.notes)
        statement.bindText(6, entity.customField1)
        statement.bindText(7, entity.customField2)
        statement.bindLong(8, entity.createdAt)
        // Slot 9 is the WHERE key, bound to the same id as slot 1.
        statement.bindLong(9, entity.id)
      }
    }
  }

  /**
   * Returns the row id SQLite reports for the insert, which is the newly assigned key when the id
   * was 0.
   */
  public override suspend fun insertContact(contact: ContactEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfContactEntity.insertAndReturnId(_connection, contact)
    _result
  }

  /**
   * The whole list goes in one transaction, so if one row fails, the rows before it are rolled
   * back too.
   */
  public override suspend fun insertContacts(contacts: List<ContactEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfContactEntity.insert(_connection, contacts)
  }

  public override suspend fun deleteContact(contact: ContactEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfContactEntity.handle(_connection, contact)
  }

  /**
   * An entity whose id has no row changes nothing and raises no error.
   */
  public override suspend fun updateContact(contact: ContactEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfContactEntity.handle(_connection, contact)
  }

  /**
   * The flow watches the contacts table and re-runs the query after each change to it, newest
   * createdAt first.
   */
  public override fun getAllContactsFlow(): Flow<List<ContactEntity>> {
    val _sql: String = "SELECT * FROM contacts ORDER BY createdAt DESC"
    // This table list is what triggers re-queries; a query reading another table would need that
    // table listed here as well.
    return createFlow(__db, false, arrayOf("contacts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name once per run; a missing column throws instead of reading
        // the wrong index.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPhoneNumber: Int = getColumnIndexOrThrow(_stmt, "phoneNumber")
        val _columnIndexOfGroupTag: Int = getColumnIndexOrThrow(_stmt, "groupTag")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfCustomField1: Int = getColumnIndexOrThrow(_stmt, "customField1")
        val _columnIndexOfCustomField2: Int = getColumnIndexOrThrow(_stmt, "customField2")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<ContactEntity> = mutableListOf()
        // step() moves to the next row and returns false after the last one, so an empty table
        // gives an empty list.
        while (_stmt.step()) {
          val _item: ContactEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPhoneNumber: String
          _tmpPhoneNumber = _stmt.getText(_columnIndexOfPhoneNumber)
          val _tmpGroupTag: String
          _tmpGroupTag = _stmt.getText(_columnIndexOfGroupTag)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpCustomField1: String
          _tmpCustomField1 = _stmt.getText(_columnIndexOfCustomField1)
          val _tmpCustomField2: String
          _tmpCustomField2 = _stmt.getText(_columnIndexOfCustomField2)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // Arguments are positional, so their order must follow the ContactEntity constructor.
          _item = ContactEntity(_tmpId,_tmpName,_tmpPhoneNumber,_tmpGroupTag,_tmpNotes,_tmpCustomField1,_tmpCustomField2,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when reading a row throws.
        _stmt.close()
      }
    }
  }

  /**
   * A single snapshot of the same ordered list, for callers that don't need updates.
   */
  public override suspend fun getAllContacts(): List<ContactEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM contacts ORDER BY createdAt DESC"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfPhoneNumber: Int = getColumnIndexOrThrow(_stmt, "phoneNumber")
      val _columnIndexOfGroupTag: Int = getColumnIndexOrThrow(_stmt, "groupTag")
      val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
      val _columnIndexOfCustomField1: Int = getColumnIndexOrThrow(_stmt, "customField1")
      val _columnIndexOfCustomField2: Int = getColumnIndexOrThrow(_stmt, "customField2")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _result: MutableList<ContactEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: ContactEntity
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        val _tmpPhoneNumber: String
        _tmpPhoneNumber = _stmt.getText(_columnIndexOfPhoneNumber)
        val _tmpGroupTag: String
        _tmpGroupTag = _stmt.getText(_columnIndexOfGroupTag)
        val _tmpNotes: String
        _tmpNotes = _stmt.getText(_columnIndexOfNotes)
        val _tmpCustomField1: String
        _tmpCustomField1 = _stmt.getText(_columnIndexOfCustomField1)
        val _tmpCustomField2: String
        _tmpCustomField2 = _stmt.getText(_columnIndexOfCustomField2)
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        _item = ContactEntity(_tmpId,_tmpName,_tmpPhoneNumber,_tmpGroupTag,_tmpNotes,_tmpCustomField1,_tmpCustomField2,_tmpCreatedAt)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public override fun getContactsByGroupFlow(group: String): Flow<List<ContactEntity>> {
    // Whole-name match: groupTag "Work,Family" becomes ",Work,Family,", which contains ",Family,",
    // so group Family matches while Fam does not.
    val _sql: String = "SELECT * FROM contacts WHERE instr(',' || groupTag || ',', ',' || ? || ',') > 0 ORDER BY createdAt DESC"
    // Any change to contacts re-runs this match, so renames and resets show up without extra
    // calls.
    return createFlow(__db, false, arrayOf("contacts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Only the group text is bound; the surrounding commas are added in SQL.
        _stmt.bindText(_argIndex, group)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPhoneNumber: Int = getColumnIndexOrThrow(_stmt, "phoneNumber")
        val _columnIndexOfGroupTag: Int = getColumnIndexOrThrow(_stmt, "groupTag")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfCustomField1: Int = getColumnIndexOrThrow(_stmt, "customField1")
        val _columnIndexOfCustomField2: Int = getColumnIndexOrThrow(_stmt, "customField2")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<ContactEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ContactEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPhoneNumber: String
          _tmpPhoneNumber = _stmt.getText(_columnIndexOfPhoneNumber)
          val _tmpGroupTag: String
          _tmpGroupTag = _stmt.getText(_columnIndexOfGroupTag)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpCustomField1: String
          _tmpCustomField1 = _stmt.getText(_columnIndexOfCustomField1)
          val _tmpCustomField2: String
          _tmpCustomField2 = _stmt.getText(_columnIndexOfCustomField2)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = ContactEntity(_tmpId,_tmpName,_tmpPhoneNumber,_tmpGroupTag,_tmpNotes,_tmpCustomField1,_tmpCustomField2,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same match as the flow, but without ORDER BY, so this query fixes no row order.
   */
  public override suspend fun getContactsByGroup(group: String): List<ContactEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM contacts WHERE instr(',' || groupTag || ',', ',' || ? || ',') > 0"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, group)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfPhoneNumber: Int = getColumnIndexOrThrow(_stmt, "phoneNumber")
      val _columnIndexOfGroupTag: Int = getColumnIndexOrThrow(_stmt, "groupTag")
      val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
      val _columnIndexOfCustomField1: Int = getColumnIndexOrThrow(_stmt, "customField1")
      val _columnIndexOfCustomField2: Int = getColumnIndexOrThrow(_stmt, "customField2")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _result: MutableList<ContactEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: ContactEntity
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        val _tmpPhoneNumber: String
        _tmpPhoneNumber = _stmt.getText(_columnIndexOfPhoneNumber)
        val _tmpGroupTag: String
        _tmpGroupTag = _stmt.getText(_columnIndexOfGroupTag)
        val _tmpNotes: String
        _tmpNotes = _stmt.getText(_columnIndexOfNotes)
        val _tmpCustomField1: String
        _tmpCustomField1 = _stmt.getText(_columnIndexOfCustomField1)
        val _tmpCustomField2: String
        _tmpCustomField2 = _stmt.getText(_columnIndexOfCustomField2)
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        _item = ContactEntity(_tmpId,_tmpName,_tmpPhoneNumber,_tmpGroupTag,_tmpNotes,_tmpCustomField1,_tmpCustomField2,_tmpCreatedAt)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun getCount(): Int = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT COUNT(*) FROM contacts"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _result: Int
      // COUNT(*) returns one row, so the else branch is only a fallback; the Long is narrowed to
      // Int.
      if (_stmt.step()) {
        val _tmp: Int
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
   * Re-emits whenever contacts change, including after renameGroup or resetGroupContactsToAll.
   */
  public override fun getAllGroupsFlow(): Flow<List<String>> {
    // The first SELECT takes the leading name of comma-joined values only; single names come from
    // the second, so no empty name is listed.
    val _sql: String = "SELECT DISTINCT substr(groupTag, 1, instr(groupTag, ',') - 1) as first FROM contacts WHERE groupTag LIKE '%,%' UNION SELECT groupTag FROM contacts WHERE groupTag NOT LIKE '%,%' AND groupTag != ''"
    // With tags "Work,Family", "Friends" and "", the result is Work and Friends; UNION also drops
    // a name found by both SELECTs.
    return createFlow(__db, false, arrayOf("contacts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deleting an id that has no row is not an error.
   */
  public override suspend fun deleteById(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM contacts WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      // step() runs the DELETE; use closes the statement afterwards.
      _stmt.step()
    }
  }

  /**
   * Empties the table in one statement; the flows then re-query and emit empty lists.
   */
  public override suspend fun deleteAll(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM contacts"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Counts with the same whole-name match as the group queries, so it agrees with
   * getContactsByGroup.
   */
  public override suspend fun countByGroup(group: String): Int = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT COUNT(*) FROM contacts WHERE instr(',' || groupTag || ',', ',' || ? || ',') > 0"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, group)
      val _result: Int
      if (_stmt.step()) {
        val _tmp: Int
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
   * ?1 appears three times but is bound once. For group Work, a tag of exactly "Work" becomes "All
   * Contacts". "Friends,Work,Family" becomes ",Friends,Family,", then "Friends,Family" once trim
   * strips the outer commas.
   */
  public override suspend fun resetGroupContactsToAll(group: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE contacts SET groupTag = CASE WHEN groupTag = ?1 THEN 'All Contacts' ELSE trim(replace(',' || groupTag || ',', ',' || ?1 || ',', ','), ',') END WHERE instr(',' || groupTag || ',', ',' || ?1 || ',') > 0"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, group)
      // One UPDATE edits every affected row inside the write transaction.
      _stmt.step()
    }
  }

  /**
   * For old Work and new Office, "Family,Work" turns into ",Family,Office," and then
   * "Family,Office"; the WHERE leaves contacts without Work alone.
   */
  public override suspend fun renameGroup(oldGroup: String, newGroup: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE contacts SET groupTag = trim(replace(',' || groupTag || ',', ',' || ?2 || ',', ',' || ?1 || ','), ',') WHERE instr(',' || groupTag || ',', ',' || ?2 || ',') > 0"
    _connection.prepare(_sql).use { _stmt ->
      // Numbered placeholders: the new name is ?1, the old one ?2.
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, newGroup)
      _argIndex = 2
      _stmt.bindText(_argIndex, oldGroup)
      _stmt.step()
    }
  }

  public companion object {
    /**
     * Empty: every column is read and written as a Long or String, so no type converters are
     * needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
