package com.example.service

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import com.example.data.local.entity.ContactEntity

/**
 * Turns pasted text and the phonebook into contacts.
 */
object ContactImportHelper {

    private val PHONE_IN_TEXT = Regex("""(?<!\w)\+?[\d(][\d\s().-]{5,}\d(?!\w)""")

    /**
     * One contact per number. Entries are split by lines, commas, semicolons and tabs; a name may
     * stand beside its number ("Ann +15551230001") or in the entry before or after it
     * ("Ann, +15551230001"). A number without a name gets "Contact" and its last four digits.
     */
    fun parseBulkText(text: String, group: String): List<ContactEntity> {
        val contacts = mutableListOf<ContactEntity>()
        for (line in text.lines()) {
            var pendingName: String? = null
            var unnamedIndex = -1
            for (entry in line.split(',', ';', '\t').map { it.trim() }.filter { it.isNotEmpty() }) {
                val match = PHONE_IN_TEXT.find(entry)
                val phone = match?.let { cleanPhoneNumber(it.value) }.orEmpty()
                if (phone.isBlank()) {
                    // An entry that only looks like a bad number is skipped, not taken as a name.
                    if (match == null) pendingName = entry
                    continue
                }
                val name = entry.removeRange(match!!.range).trim().ifBlank { pendingName.orEmpty() }
                if (name.isBlank()) unnamedIndex = contacts.size
                contacts.add(
                    ContactEntity(
                        name = name.ifBlank { "Contact ${phone.takeLast(4)}" },
                        phoneNumber = phone,
                        groupTag = group
                    )
                )
                pendingName = null
            }
            // A name that follows its number ("+15551230001, Ann") goes to that number.
            if (pendingName != null && unnamedIndex >= 0) {
                contacts[unnamedIndex] = contacts[unnamedIndex].copy(name = pendingName)
            }
        }
        return contacts.distinctBy { it.phoneNumber }
    }

    /**
     * Keeps a leading + and the digits. Blank when letters or other symbols are present or the
     * digit count is outside 7..15.
     */
    fun cleanPhoneNumber(phone: String): String {
        val trimmed = phone.trim()
        val body = trimmed.removePrefix("+")
        if (body.any { !it.isDigit() && it !in " -().\u00A0" }) return ""
        val digits = body.filter { it.isDigit() }
        if (digits.length !in 7..15) return ""
        return if (trimmed.startsWith("+")) "+$digits" else digits
    }

    /**
     * Reads every phone number of the device's contacts into the group "Phonebook". Empty without
     * the READ_CONTACTS permission or on error.
     */
    fun readPhoneContacts(context: Context): List<ContactEntity> {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) !=
            PackageManager.PERMISSION_GRANTED
        ) return emptyList()
        val contacts = mutableListOf<ContactEntity>()
        try {
            context.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER
                ),
                null, null, null
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    val phone = cleanPhoneNumber(cursor.getString(1).orEmpty())
                    if (phone.isBlank()) continue
                    val name = cursor.getString(0).orEmpty().ifBlank { "Contact ${phone.takeLast(4)}" }
                    contacts.add(ContactEntity(name = name, phoneNumber = phone, groupTag = "Phonebook"))
                }
            }
        } catch (e: Exception) {
            return emptyList()
        }
        return contacts.distinctBy { it.phoneNumber }
    }
}
