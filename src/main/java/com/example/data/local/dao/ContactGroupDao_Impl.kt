/*
 * Moves ContactGroupEntity values between Kotlin and the contact_groups table. The constructor
 * builds three statement adapters once, one each for insert, delete and update, and the write
 * methods hand them a connection from the database. Each read method prepares its own SELECT,
 * finds column positions by name, steps through the result and rebuilds entities field by field.
 * The database handle is the only state the methods share, and no method depends on another being
 * called first. List reads come back sorted by name; the lookup by id returns one row or null.
 */
package com.example.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.data.local.entity.ContactGroupEntity
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Room DAO for `contact_groups`. Writes run in a transaction, one-shot reads run read-only without
 * one, and Flow reads re-query whenever the table changes.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "KotlinRedundantDiagnosticSuppress")
public class ContactGroupDao_Impl(
  __db: RoomDatabase,
) : ContactGroupDao {
  /**
   * Source of every connection: the write methods and one-shot reads pass it to performSuspending,
   * and the Flow read passes it to createFlow.
   */
  private val __db: RoomDatabase

  /**
   * insertGroup and insertGroups both use it, so single and batch inserts follow the same
   * replace-on-conflict rule.
   */
  private val __insertAdapterOfContactGroupEntity: EntityInsertAdapter<ContactGroupEntity>
  /**
   * Matches on id alone; the other fields of the entity passed in play no part in which row is
   * deleted.
   */
  private val __deleteAdapterOfContactGroupEntity: EntityDeleteOrUpdateAdapter<ContactGroupEntity>
  private val __updateAdapterOfContactGroupEntity: EntityDeleteOrUpdateAdapter<ContactGroupEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfContactGroupEntity = object : EntityInsertAdapter<ContactGroupEntity>() {
      // An id of 0 becomes NULL, so SQLite assigns the key; a non-zero id replaces that row.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `contact_groups` (`id`,`name`,`description`,`colorHex`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?)"

      // Placeholders are numbered from 1 in the order of the column list above, so moving a bind
      // breaks the mapping; name must stay at 2 and createdAt at 5.
      protected override fun bind(statement: SQLiteStatement, entity: ContactGroupEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.description)
        statement.bindText(4, entity.colorHex)
        statement.bindLong(5, entity.createdAt)
      }
    }
    this.__deleteAdapterOfContactGroupEntity = object : EntityDeleteOrUpdateAdapter<ContactGroupEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `contact_groups` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ContactGroupEntity) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__updateAdapterOfContactGroupEntity = object : EntityDeleteOrUpdateAdapter<ContactGroupEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `contact_groups` SET `id` = ?,`name` = ?,`description` = ?,`colorHex` = ?,`createdAt` = ? WHERE `id` = ?"

      // The id is bound twice, at 1 for SET and at 6 for WHERE, so the row keeps its key: a group
      // with id 7 becomes SET id = 7 … WHERE id = 7. An entity whose id has no row changes nothing
      // and is not inserted.
      protected override fun bind(statement: SQLiteStatement, entity: ContactGroupEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.description)
        statement.bindText(4, entity.colorHex)
        statement.bindLong(5, entity.createdAt)
        statement.bindLong(6, entity.id)
      }
    }
  }

  /**
   * insertAndReturnId gives the row id of the written row: the key SQLite just assigned when the
   * id is 0, or that same id when it is non-zero.
   */
  public override suspend fun insertGroup(group: ContactGroupEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfContactGroupEntity.insertAndReturnId(_connection, group)
    _result
  }

  /**
   * The whole list is written in one transaction, so an exception on any row leaves none of them
   * saved; an empty list writes nothing.
   */
  public override suspend fun insertGroups(groups: List<ContactGroupEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfContactGroupEntity.insert(_connection, groups)
  }

  /**
   * Deleting a group whose id has no row is not an error; nothing changes.
   */
  public override suspend fun deleteGroup(group: ContactGroupEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfContactGroupEntity.handle(_connection, group)
  }

  public override suspend fun updateGroup(group: ContactGroupEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfContactGroupEntity.handle(_connection, group)
  }

  public override fun getAllGroupsFlow(): Flow<List<ContactGroupEntity>> {
    // Sorting uses SQLite's default binary comparison of name, so upper case sorts before lower
    // case: "Zeta" comes before "alpha".
    val _sql: String = "SELECT * FROM contact_groups ORDER BY name ASC"
    // Only writes to contact_groups, the table named here, make the Flow query again and emit a
    // fresh list.
    return createFlow(__db, false, arrayOf("contact_groups")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Positions are looked up by column name rather than assumed from SELECT *, and a missing
        // column throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfColorHex: Int = getColumnIndexOrThrow(_stmt, "colorHex")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<ContactGroupEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ContactGroupEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpColorHex: String
          _tmpColorHex = _stmt.getText(_columnIndexOfColorHex)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // The arguments are positional, so their order must match the ContactGroupEntity
          // constructor: id, name, description, colorHex, createdAt.
          _item = ContactGroupEntity(_tmpId,_tmpName,_tmpDescription,_tmpColorHex,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Runs whether the read returned or threw, so each emission releases its statement.
        _stmt.close()
      }
    }
  }

  /**
   * Same query as the Flow version, read once; an empty table gives an empty list.
   */
  public override suspend fun getAllGroups(): List<ContactGroupEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM contact_groups ORDER BY name ASC"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
      val _columnIndexOfColorHex: Int = getColumnIndexOrThrow(_stmt, "colorHex")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _result: MutableList<ContactGroupEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: ContactGroupEntity
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        val _tmpDescription: String
        _tmpDescription = _stmt.getText(_columnIndexOfDescription)
        val _tmpColorHex: String
        _tmpColorHex = _stmt.getText(_columnIndexOfColorHex)
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        _item = ContactGroupEntity(_tmpId,_tmpName,_tmpDescription,_tmpColorHex,_tmpCreatedAt)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Steps at most once: id is the primary key, so a match is a single row, and no match gives
   * null.
   */
  public override suspend fun getGroupById(id: Long): ContactGroupEntity? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM contact_groups WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
      val _columnIndexOfColorHex: Int = getColumnIndexOrThrow(_stmt, "colorHex")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _result: ContactGroupEntity?
      if (_stmt.step()) {
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        val _tmpDescription: String
        _tmpDescription = _stmt.getText(_columnIndexOfDescription)
        val _tmpColorHex: String
        _tmpColorHex = _stmt.getText(_columnIndexOfColorHex)
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        _result = ContactGroupEntity(_tmpId,_tmpName,_tmpDescription,_tmpColorHex,_tmpCreatedAt)
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun deleteById(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM contact_groups WHERE id = ?"
    // use closes the statement when the block ends, and step runs the DELETE; an id with no row
    // deletes nothing.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  public companion object {
    /**
     * Empty because every column is a Long or a String that SQLite stores directly, so no type
     * converter is involved.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
