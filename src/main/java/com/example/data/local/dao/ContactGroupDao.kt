/*
 * Declares the Room queries that list, fetch, save and delete rows of the contact_groups table,
 * with lists sorted by name. Groups live in this table apart from the groupTag text on contacts,
 * so a change here does not change any contact.
 */
package com.example.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.example.data.local.entity.ContactGroupEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ContactGroupDao {

    @Query("SELECT * FROM contact_groups ORDER BY name ASC")
    fun getAllGroupsFlow(): Flow<List<ContactGroupEntity>>

    @Query("SELECT * FROM contact_groups ORDER BY name ASC")
    suspend fun getAllGroups(): List<ContactGroupEntity>

    /**
     * Returns null when no group has that id.
     */
    @Query("SELECT * FROM contact_groups WHERE id = :id")
    suspend fun getGroupById(id: Long): ContactGroupEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertGroup(group: ContactGroupEntity): Long

    /**
     * REPLACE overwrites any existing row with the same id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertGroups(groups: List<ContactGroupEntity>)

    @Update
    suspend fun updateGroup(group: ContactGroupEntity)

    @Delete
    suspend fun deleteGroup(group: ContactGroupEntity)

    /**
     * Removes only the group row. Contacts keep the name in their groupTag text.
     */
    @Query("DELETE FROM contact_groups WHERE id = :id")
    suspend fun deleteById(id: Long)
}
