/*
 * Robolectric tests that drive MainActivity's contacts screen through the Compose test rule. They
 * cover adding a contact, refusing a bad number, pasting numbers, importing from the phone's
 * contacts, creating, renaming and deleting a group, and tapping a group to go back to the home
 * tab. Most steps go through find, which keeps trying to scroll the list to a matcher because rows
 * load late and may sit off screen. Each test starts from the same seeded data: the contact "Alex
 * Johnson" and the groups VIP and Partners.
 */
package com.example.ui

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.example.MainActivity
import com.example.TestApp
import com.example.ui.viewmodel.BulkSmsViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

@RunWith(RobolectricTestRunner::class)
class ContactsScreenTest {
    /**
     * Order 0 makes this rule wrap the compose rule, so its setup runs before MainActivity is
     * launched.
     */
    @get:Rule(order = 0) val testApp = TestApp(signedIn = true)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Polls for up to 10 s until at least one node anywhere matches, without scrolling.
     */
    private fun waitFor(m: SemanticsMatcher) = compose.waitUntil(10_000) { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
    /** Waits until the list scrolls to a node matching [m], or with [gone] until none is left. */
    private fun find(m: SemanticsMatcher, gone: Boolean = false) = compose.waitUntil(10_000) {
        // runCatching turns a failed scroll (no scrollable node yet, or no match) into false.
        // Comparing it with gone flips the goal: by default the wait ends on a successful scroll,
        // and with gone = true it ends once the scroll fails. That also happens when no scrollable
        // node exists at all.
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(m) }.isSuccess != gone
    }
    /**
     * onNodeWithText needs exactly one match, so the click fails if two nodes show the same text.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * Requiring a set-text action keeps the match off plain labels or buttons with the same text.
     * The field's whole content is replaced, not appended to.
     */
    private fun type(label: String, text: String) = compose.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(text)
    /**
     * Scrolls the item into view first, because onNodeWithContentDescription alone does not
     * scroll.
     */
    private fun tap(description: String) = find(hasContentDescription(description)).also { compose.onNodeWithContentDescription(description).performClick() }

    private fun openContacts() {
        // The click-action check picks the navigation item rather than any other node titled
        // "Contacts".
        compose.onNode(hasText("Contacts") and hasClickAction()).performClick()
        // Waiting for a seeded contact means the list has loaded before any test step runs.
        find(hasText("Alex Johnson"))
    }

    private fun addContact(name: String, phone: String, group: String) {
        // The add button may be below the visible part of the list, so it is scrolled to before
        // the click.
        find(hasText("➕ Add Contact")); click("➕ Add Contact")
        type("Name", name); type("Phone number", phone); type("Group", group)
        click("Save")
    }

    @Test
    fun addedContactShowsInListAndGroupCount() {
        openContacts()
        addContact("Zoe Tester", "+1 555 000 1111", "Partners") // Partners starts empty
        // The typed "+1 555 000 1111" is expected back without spaces, "+15550001111", followed by
        // " · " and the group name.
        find(hasText("+15550001111 · Partners"))
        // Both texts must sit on one node, so this matches the group row, whose count has gone
        // from 0 to 1.
        find(hasText("Partners") and hasText("1 contacts"))
    }

    @Test
    fun badNumberIsRefused() {
        openContacts()
        addContact("Bad Number", "555-CALL-NOW", "VIP")
        // The error is looked for without scrolling.
        waitFor(hasText("Invalid phone number"))
        // The refused contact must never reach the list.
        find(hasText("Bad Number"), gone = true)
    }

    @Test
    fun pastedLinesImportIntoGroup() {
        openContacts()
        find(hasText("📋 Paste Numbers")); click("📋 Paste Numbers")
        // Two lines, each a name then a number; both go into the group typed next.
        type("Numbers (one per line)", "Ann +15550002001\nBob +15550002002")
        type("Group", "Runners")
        click("Import")
        find(hasText("+15550002001 · Runners"))
        find(hasText("+15550002002 · Runners"))
    }

    @Test
    fun phonebookContactImports() {
        // Points the contacts authority at the Phonebook provider below, so the app's contact
        // queries get its single row. This must happen before the import runs.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, Phonebook())
        // The import needs READ_CONTACTS.
        shadowOf(testApp.app).grantPermissions(Manifest.permission.READ_CONTACTS)
        openContacts()
        find(hasText("📱 Phonebook")); click("📱 Phonebook")
        // The provider's "+1 555-000-3001" is expected with its spaces and dash removed, and the
        // contact is expected in a group named "Phonebook".
        find(hasText("+15550003001 · Phonebook"))
    }

    @Test
    fun groupIsCreatedRenamedWithItsContactsAndDeleted() {
        openContacts()
        find(hasText("➕ New Group")); click("➕ New Group")
        type("Group name", "Runners"); type("Description", "Morning club")
        click("Save")
        // The description appearing in the list confirms that the group was saved.
        find(hasText("Morning club"))
        addContact("Rita Runner", "+15550004001", "Runners")
        find(hasText("Runners") and hasText("1 contacts"))

        tap("Edit Runners")
        // In the edit dialog, the editable node still holding "Runners" is the name field;
        // replacing its text renames the group.
        compose.onNode(hasText("Runners") and hasSetTextAction()).performTextReplacement("Joggers")
        click("Save")
        // The contact's line now shows the new name, so renaming a group carries its contacts with
        // it.
        find(hasText("+15550004001 · Joggers"))
        find(hasText("Joggers") and hasText("1 contacts"))

        tap("Delete Joggers")
        // The group counts as deleted once no "Delete Joggers" button can be scrolled to.
        find(hasContentDescription("Delete Joggers"), gone = true)
    }

    @Test
    fun tappingGroupOpensHomeWithIt() {
        openContacts()
        // Clicking the group name opens the home tab with that group chosen.
        find(hasText("VIP")); click("VIP")
        // The "Send SMS" navigation item being selected shows that the home tab is open.
        waitFor(hasText("Send SMS") and isSelected())
        // ViewModelProvider on the activity returns the view model kept in that activity's store;
        // its selectedGroup must now be VIP.
        assertEquals("VIP", ViewModelProvider(compose.activity)[BulkSmsViewModel::class.java].selectedGroup.value)
    }

    /** The phone's contacts provider, holding one contact. */
    class Phonebook : ContentProvider() {
        override fun onCreate() = true
        /**
         * Ignores uri, selection and order, and always returns the same single row.
         * MatrixCursor.addRow needs as many values as there are columns, so this works only for a
         * two-column projection, read as name then number.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(projection).apply { addRow(arrayOf("Pat Phonebook", "+1 555-000-3001")) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        /**
         * The write calls change nothing: they report zero rows, and insert gives null.
         */
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
