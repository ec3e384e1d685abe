/*
 * Row of contact_groups; an id of 0 asks SQLite for a new key, and createdAt defaults to
 * construction time.
 */
package com.example.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "contact_groups")
data class ContactGroupEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val description: String,
    val colorHex: String,
    val createdAt: Long = System.currentTimeMillis()
)
