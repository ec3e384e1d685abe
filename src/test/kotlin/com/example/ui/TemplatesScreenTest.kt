/*
 * Robolectric tests of the templates screen. They cover creating, editing, copying, deleting and
 * using the seeded "OTP / Verification Code" template. Steps go through find, which retries
 * scrolling the list to a matcher until it appears or, with gone, until it is no longer found.
 * Using a template must switch to the home tab with its text in the message.
 */
package com.example.ui

import android.content.ClipboardManager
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TemplatesScreenTest {
    @get:Rule(order = 0) val testApp = TestApp(signedIn = true)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val otp = "OTP / Verification Code"

    /**
     * Polls for up to 10 s, without scrolling, for any matching node.
     */
    private fun waitFor(m: SemanticsMatcher) = compose.waitUntil(10_000) { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
    /** Waits until the list scrolls to a node matching [m], or with [gone] until none is left. */
    private fun find(m: SemanticsMatcher, gone: Boolean = false) = compose.waitUntil(10_000) {
        // A failed scroll counts as "not found"; gone flips which result ends the wait.
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(m) }.isSuccess != gone
    }
    /**
     * The editable node labelled with this text, not a heading or button with the same words.
     */
    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())
    /**
     * Buttons carry descriptions such as "Edit <title>" and must be scrolled into view before the
     * click.
     */
    private fun tap(description: String) = find(hasContentDescription(description)).also { compose.onNodeWithContentDescription(description).performClick() }

    private fun openTemplates() {
        compose.onNode(hasText("Templates") and hasClickAction()).performClick()
        // The seeded template shows that the list has loaded.
        find(hasText(otp))
    }

    @Test
    fun newTemplateAppears() {
        openTemplates()
        find(hasText("➕ New Template")); compose.onNodeWithText("➕ New Template").performClick()
        field("Title").performTextReplacement("Spring Promo")
        field("Category").performTextReplacement("Promotional")
        field("Message text").performTextReplacement("Hi {name}, spring sale today!")
        compose.onNodeWithText("Save").performClick()
        find(hasText("Spring Promo"))
        find(hasText("Hi {name}, spring sale today!"))
    }

    @Test
    fun editedTemplateChanges() {
        openTemplates()
        tap("Edit $otp")
        field("Title").performTextReplacement("Login Code")
        compose.onNodeWithText("Save").performClick()
        find(hasText("Login Code"))
        // The old title must be gone, not merely joined by the new one.
        find(hasText(otp), gone = true)
    }

    @Test
    fun copiedTemplateIsOnClipboard() {
        openTemplates()
        tap("Copy $otp")
        // Reads the app's own clipboard. The !! fail the test if no clip was set.
        val clip = testApp.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertEquals(true, clip.startsWith("Your secure verification code"))
        // The toast is read from Robolectric's record of toasts.
        assertEquals("Template copied to clipboard", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun templateIsDeletedAfterConfirming() {
        openTemplates()
        tap("Delete $otp")
        // Deleting asks for confirmation first.
        compose.onNodeWithText("Delete template?").assertExists()
        compose.onNodeWithText("Delete").performClick()
        // The template is removed only after the confirming click.
        find(hasText(otp), gone = true)
    }

    @Test
    fun usedTemplateFillsHomeMessage() {
        openTemplates()
        tap("Use $otp")
        // The home tab becomes the selected navigation item.
        waitFor(hasText("Send SMS") and isSelected())
        val vm = ViewModelProvider(compose.activity)[BulkSmsViewModel::class.java]
        // The message is filled with the template's text.
        assertEquals(true, vm.messageText.value.startsWith("Your secure verification code"))
    }
}
