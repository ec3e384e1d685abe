/*
 * Declares the Room queries for campaigns and their per-recipient send records, which are linked
 * through campaignId. The Flow queries re-emit when the tables they read change, and the suspend
 * calls serve one-off reads and writes. A campaign stays in the scheduled queries only while its
 * status is 'SCHEDULED'. Each recipient moves between statuses through updateRecipientStatus or
 * the reset queries. Status values are plain text, so callers must pass the exact spellings the
 * queries compare against.
 */
package com.example.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.example.data.local.entity.CampaignEntity
import com.example.data.local.entity.CampaignRecipientEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface CampaignDao {

    /**
     * Newest first by createdAt.
     */
    @Query("SELECT * FROM campaigns ORDER BY createdAt DESC")
    fun getAllCampaignsFlow(): Flow<List<CampaignEntity>>

    /**
     * Returns null when no row has that id.
     */
    @Query("SELECT * FROM campaigns WHERE id = :id")
    suspend fun getCampaignById(id: Long): CampaignEntity?

    @Query("SELECT * FROM campaigns WHERE id = :id")
    fun getCampaignByIdFlow(id: Long): Flow<CampaignEntity?>

    /**
     * Returns only rows with status 'SCHEDULED', earliest scheduledAt first. A null scheduledAt
     * sorts ahead of every time in SQLite ascending order.
     */
    @Query("SELECT * FROM campaigns WHERE status = 'SCHEDULED' ORDER BY scheduledAt ASC")
    fun getScheduledCampaignsFlow(): Flow<List<CampaignEntity>>

    /**
     * With now = 1000, rows scheduled at 900 and 1000 are returned and a row at 1100 is not. A
     * null scheduledAt never passes the comparison.
     */
    @Query("SELECT * FROM campaigns WHERE status = 'SCHEDULED' AND scheduledAt <= :now ORDER BY scheduledAt ASC")
    suspend fun getScheduledCampaignsDue(now: Long): List<CampaignEntity>

    /**
     * REPLACE deletes any row with the same id before inserting. An id of 0 lets Room assign a new
     * key, which is returned.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCampaign(campaign: CampaignEntity): Long

    @Update
    suspend fun updateCampaign(campaign: CampaignEntity)

    @Delete
    suspend fun deleteCampaign(campaign: CampaignEntity)

    /**
     * Touches only the campaigns table. Recipient rows are cleared separately with
     * deleteRecipientsForCampaign.
     */
    @Query("DELETE FROM campaigns WHERE id = :id")
    suspend fun deleteCampaignById(id: Long)

    @Query("SELECT COUNT(*) FROM campaigns")
    suspend fun getCampaignCount(): Int

    // Recipients
    @Query("SELECT * FROM campaign_recipients WHERE campaignId = :campaignId")
    suspend fun getRecipientsByCampaignId(campaignId: Long): List<CampaignRecipientEntity>

    @Query("SELECT * FROM campaign_recipients WHERE campaignId = :campaignId")
    fun getRecipientsByCampaignIdFlow(campaignId: Long): Flow<List<CampaignRecipientEntity>>

    /**
     * Recipients never dispatched are left out, and results run from the newest dispatch.
     */
    @Query("SELECT * FROM campaign_recipients WHERE dispatchedAt IS NOT NULL AND dispatchedAt >= :sinceTimestamp ORDER BY dispatchedAt DESC")
    fun getRecipientsSinceFlow(sinceTimestamp: Long): Flow<List<CampaignRecipientEntity>>

    /**
     * status is compared as exact text, for example 'FAILED'.
     */
    @Query("SELECT * FROM campaign_recipients WHERE campaignId = :campaignId AND status = :status")
    suspend fun getRecipientsByCampaignAndStatus(campaignId: Long, status: String): List<CampaignRecipientEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRecipients(recipients: List<CampaignRecipientEntity>)

    @Update
    suspend fun updateRecipient(recipient: CampaignRecipientEntity)

    /**
     * Writes all four columns on every call, so passing null clears dispatchedAt, errorMessage or
     * gatewayMessageId.
     */
    @Query("UPDATE campaign_recipients SET status = :status, dispatchedAt = :dispatchedAt, errorMessage = :error, gatewayMessageId = :msgId WHERE id = :id")
    suspend fun updateRecipientStatus(id: Long, status: String, dispatchedAt: Long?, error: String?, msgId: String?)

    @Query("DELETE FROM campaign_recipients WHERE campaignId = :campaignId")
    suspend fun deleteRecipientsForCampaign(campaignId: Long)

    /**
     * Changes only the status, which takes the campaign out of both scheduled queries. Its
     * recipient rows keep their own status.
     */
    @Query("UPDATE campaigns SET status = 'CANCELLED' WHERE id = :id")
    suspend fun cancelCampaign(id: Long)

    /**
     * COUNT(*) yields 0 rather than null on an empty table.
     */
    @Query("SELECT COUNT(*) FROM campaign_recipients WHERE status = 'DELIVERED'")
    suspend fun getTotalMessagesDelivered(): Int?

    @Query("SELECT COUNT(*) FROM campaign_recipients WHERE dispatchedAt IS NOT NULL")
    suspend fun getTotalMessagesEverDispatched(): Int?

    @Query("SELECT * FROM campaign_recipients ORDER BY dispatchedAt DESC")
    fun getAllRecipientsHistoryFlow(): Flow<List<CampaignRecipientEntity>>

    @Query("SELECT COUNT(*) FROM campaign_recipients WHERE status = 'FAILED'")
    fun getFailedRecipientsCountFlow(): Flow<Int>

    @Query("SELECT * FROM campaign_recipients WHERE status = 'FAILED' ORDER BY dispatchedAt DESC")
    suspend fun getAllFailedRecipients(): List<CampaignRecipientEntity>

    /**
     * Returns failed recipients of every campaign to 'PENDING' with no dispatch time, error or
     * gateway id. They then also drop out of getRecipientsSinceFlow and
     * getTotalMessagesEverDispatched. The counts stored on campaigns are not changed here.
     */
    @Query("UPDATE campaign_recipients SET status = 'PENDING', dispatchedAt = NULL, errorMessage = NULL, gatewayMessageId = NULL WHERE status = 'FAILED'")
    suspend fun resetAllFailedRecipients()

    /**
     * Same reset, limited to one campaign.
     */
    @Query("UPDATE campaign_recipients SET status = 'PENDING', dispatchedAt = NULL, errorMessage = NULL, gatewayMessageId = NULL WHERE campaignId = :campaignId AND status = 'FAILED'")
    suspend fun resetFailedRecipients(campaignId: Long)
}
