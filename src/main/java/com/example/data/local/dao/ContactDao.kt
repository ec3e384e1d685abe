package com.example.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.example.data.local.entity.ContactEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ContactDao {

    @Query("SELECT * FROM contacts ORDER BY createdAt DESC")
    fun getAllContactsFlow(): Flow<List<ContactEntity>>

    @Query("SELECT * FROM contacts ORDER BY createdAt DESC")
    suspend fun getAllContacts(): List<ContactEntity>

    /**
     * Matches whole names in the comma-joined groupTag, so a group whose name is part of another
     * group's name does not pick up that group's contacts.
     */
    @Query("SELECT * FROM contacts WHERE instr(',' || groupTag || ',', ',' || :group || ',') > 0 ORDER BY createdAt DESC")
    fun getContactsByGroupFlow(group: String): Flow<List<ContactEntity>>

    @Query("SELECT * FROM contacts WHERE instr(',' || groupTag || ',', ',' || :group || ',') > 0")
    suspend fun getContactsByGroup(group: String): List<ContactEntity>

    @Query("SELECT COUNT(*) FROM contacts")
    suspend fun getCount(): Int

    /**
     * For "Family,Work" only "Family" is listed, and single-name values come from the second
     * SELECT. UNION drops duplicates, so each name appears once.
     */
    @Query("SELECT DISTINCT substr(groupTag, 1, instr(groupTag, ',') - 1) as first FROM contacts WHERE groupTag LIKE '%,%' " +
            "UNION SELECT groupTag FROM contacts WHERE groupTag NOT LIKE '%,%' AND groupTag != ''")
    fun getAllGroupsFlow(): Flow<List<String>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertContact(contact: ContactEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertContacts(contacts: List<ContactEntity>)

    @Update
    suspend fun updateContact(contact: ContactEntity)

    @Delete
    suspend fun deleteContact(contact: ContactEntity)

    @Query("DELETE FROM contacts WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Query("DELETE FROM contacts")
    suspend fun deleteAll()

    /**
     * Uses the same whole-name match as getContactsByGroup, so the two agree.
     */
    @Query("SELECT COUNT(*) FROM contacts WHERE instr(',' || groupTag || ',', ',' || :group || ',') > 0")
    suspend fun countByGroup(group: String): Int

    // Bulk update contacts belonging to deleted group; a contact in other groups too just leaves it
    @Query("UPDATE contacts SET groupTag = CASE WHEN groupTag = :group THEN 'All Contacts' " +
            "ELSE trim(replace(',' || groupTag || ',', ',' || :group || ',', ','), ',') END WHERE instr(',' || groupTag || ',', ',' || :group || ',') > 0")
    suspend fun resetGroupContactsToAll(group: String)

    /**
     * Renames the name inside comma-joined values too: a contact with "A,B" gets "C,B" when
     * renaming "A" to "C".
     */
    @Query("UPDATE contacts SET groupTag = trim(replace(',' || groupTag || ',', ',' || :oldGroup || ',', ',' || :newGroup || ','), ',') " +
            "WHERE instr(',' || groupTag || ',', ',' || :oldGroup || ',') > 0")
    suspend fun renameGroup(oldGroup: String, newGroup: String)
}
