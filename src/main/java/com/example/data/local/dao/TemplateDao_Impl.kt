/*
 * Moves TemplateEntity values between Kotlin and the templates table. Three statement adapters
 * built in the constructor carry insert, delete and update. Every read prepares its own SELECT,
 * finds columns by name, steps through the rows and rebuilds entities in constructor order. List
 * reads, including the per-category Flow, put the newest createdAt first, and a COUNT query
 * reports how many templates exist. The database handle is the only shared state, and the methods
 * need no set calling order.
 */
package com.example.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.data.local.entity.TemplateEntity
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Room DAO for `templates`. Writes run in a transaction, one-shot reads run read-only without one,
 * and Flow reads re-query whenever the table changes.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "KotlinRedundantDiagnosticSuppress")
public class TemplateDao_Impl(
  __db: RoomDatabase,
) : TemplateDao {
  /**
   * Handed to performSuspending by the suspend methods and to createFlow by the two Flow reads;
   * every connection comes from it.
   */
  private val __db: RoomDatabase

  /**
   * insertTemplate and insertTemplates both use it, so single and batch inserts replace on an id
   * conflict alike.
   */
  private val __insertAdapterOfTemplateEntity: EntityInsertAdapter<TemplateEntity>
  /**
   * Deletes by id only; title, content and the rest of the entity passed in are ignored.
   */
  private val __deleteAdapterOfTemplateEntity: EntityDeleteOrUpdateAdapter<TemplateEntity>
  private val __updateAdapterOfTemplateEntity: EntityDeleteOrUpdateAdapter<TemplateEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfTemplateEntity = object : EntityInsertAdapter<TemplateEntity>() {
      // An id of 0 becomes NULL, so SQLite assigns the key; a non-zero id replaces that row.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `templates` (`id`,`title`,`content`,`category`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?)"

      // Bind positions follow the column list in the query: id 1, title 2, content 3, category 4,
      // createdAt 5.
      protected override fun bind(statement: SQLiteStatement, entity: TemplateEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.content)
        statement.bindText(4, entity.category)
        statement.bindLong(5, entity.createdAt)
      }
    }
    this.__deleteAdapterOfTemplateEntity = object : EntityDeleteOrUpdateAdapter<TemplateEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `templates` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: TemplateEntity) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__updateAdapterOfTemplateEntity = object : EntityDeleteOrUpdateAdapter<TemplateEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `templates` SET `id` = ?,`title` = ?,`content` = ?,`category` = ?,`createdAt` = ? WHERE `id` = ?"

      // Position 6 repeats the id for the WHERE clause, so the row keeps its key; an entity with
      // no matching row updates nothing and is not inserted.
      protected override fun bind(statement: SQLiteStatement, entity: TemplateEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.content)
        statement.bindText(4, entity.category)
        statement.bindLong(5, entity.createdAt)
        statement.bindLong(6, entity.id)
      }
    }
  }

  /**
   * Returns the id of the written row: the newly assigned key when the entity's id is 0, otherwise
   * the entity's own id.
   */
  public override suspend fun insertTemplate(template: TemplateEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfTemplateEntity.insertAndReturnId(_connection, template)
    _result
  }

  /**
   * One transaction covers the list, so a failure part-way through leaves none of it written.
   */
  public override suspend fun insertTemplates(templates: List<TemplateEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTemplateEntity.insert(_connection, templates)
  }

  public override suspend fun deleteTemplate(template: TemplateEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfTemplateEntity.handle(_connection, template)
  }

  public override suspend fun updateTemplate(template: TemplateEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfTemplateEntity.handle(_connection, template)
  }

  public override fun getAllTemplatesFlow(): Flow<List<TemplateEntity>> {
    // Newest first; templates that share a createdAt value have no defined order between them.
    val _sql: String = "SELECT * FROM templates ORDER BY createdAt DESC"
    // Tied to the templates table, so any insert, update or delete there makes this Flow query
    // again.
    return createFlow(__db, false, arrayOf("templates")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<TemplateEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TemplateEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // The arguments are positional, so the order id, title, content, category, createdAt has
          // to match the TemplateEntity constructor.
          _item = TemplateEntity(_tmpId,_tmpTitle,_tmpContent,_tmpCategory,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closes the statement on every run of the query block, whether it returned or threw.
        _stmt.close()
      }
    }
  }

  /**
   * A single snapshot of the same query as getAllTemplatesFlow; no rows gives an empty list.
   */
  public override suspend fun getAllTemplates(): List<TemplateEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM templates ORDER BY createdAt DESC"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
      val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _result: MutableList<TemplateEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: TemplateEntity
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpTitle: String
        _tmpTitle = _stmt.getText(_columnIndexOfTitle)
        val _tmpContent: String
        _tmpContent = _stmt.getText(_columnIndexOfContent)
        val _tmpCategory: String
        _tmpCategory = _stmt.getText(_columnIndexOfCategory)
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        _item = TemplateEntity(_tmpId,_tmpTitle,_tmpContent,_tmpCategory,_tmpCreatedAt)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public override fun getTemplatesByCategoryFlow(category: String): Flow<List<TemplateEntity>> {
    // An exact, case-sensitive match on category: "Promo" does not match "promo", and a category
    // that no template has gives an empty list.
    val _sql: String = "SELECT * FROM templates WHERE category = ? ORDER BY createdAt DESC"
    return createFlow(__db, false, arrayOf("templates")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Bound again each time the Flow queries, because each run prepares a fresh statement.
        _stmt.bindText(_argIndex, category)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<TemplateEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TemplateEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = TemplateEntity(_tmpId,_tmpTitle,_tmpContent,_tmpCategory,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * COUNT(*) yields a single row even for an empty table, where it reads 0; the Long value is
   * narrowed with toInt.
   */
  public override suspend fun getCount(): Int = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT COUNT(*) FROM templates"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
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

  public override suspend fun deleteTemplateById(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM templates WHERE id = ?"
    // use closes the statement after step runs the DELETE; an id that matches no row leaves the
    // table unchanged.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  public companion object {
    /**
     * Empty: every column maps straight to a SQLite integer or text value, so no type converter is
     * needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
