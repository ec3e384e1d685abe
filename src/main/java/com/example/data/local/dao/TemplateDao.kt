/*
 * Declares the Room queries for stored message templates: newest-first lists, a category filter, a
 * count, and saves and deletes by row or by id.
 */
package com.example.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.example.data.local.entity.TemplateEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface TemplateDao {

    @Query("SELECT * FROM templates ORDER BY createdAt DESC")
    fun getAllTemplatesFlow(): Flow<List<TemplateEntity>>

    @Query("SELECT * FROM templates ORDER BY createdAt DESC")
    suspend fun getAllTemplates(): List<TemplateEntity>

    /**
     * category is matched by plain equality, so a partial name matches nothing.
     */
    @Query("SELECT * FROM templates WHERE category = :category ORDER BY createdAt DESC")
    fun getTemplatesByCategoryFlow(category: String): Flow<List<TemplateEntity>>

    @Query("SELECT COUNT(*) FROM templates")
    suspend fun getCount(): Int

    /**
     * REPLACE removes any row with the same id before inserting. The returned value is the new row
     * id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTemplate(template: TemplateEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTemplates(templates: List<TemplateEntity>)

    @Update
    suspend fun updateTemplate(template: TemplateEntity)

    @Delete
    suspend fun deleteTemplate(template: TemplateEntity)

    /**
     * Does nothing when no row has that id.
     */
    @Query("DELETE FROM templates WHERE id = :id")
    suspend fun deleteTemplateById(id: Long)
}
