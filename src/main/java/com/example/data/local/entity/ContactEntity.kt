package com.example.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * groupTag holds the group name as plain text. Contact DAO queries match it by name, so it must be
 * spelled as in contact_groups.
 */
@Entity(tableName = "contacts")
data class ContactEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val phoneNumber: String,
    val groupTag: String,
    val notes: String = "",
    val customField1: String = "", // rendered for {company}
    val customField2: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
