/*
 * Launches MainActivity signed out and checks that the sign-in screen shows without the Contacts
 * tab. It then signs an account in through the view model and waits for the bottom bar. TestApp is
 * rule order 0, so the servers and a fresh app exist before the compose rule starts the activity.
 */
package com.example

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import com.example.ui.navigation.Screen
import com.example.ui.viewmodel.BulkSmsViewModel
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule(order = 0)
    val testApp = TestApp()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun signedOutShowsAuthScreenThenSignedInShowsTheBottomBar() {
        compose.onNodeWithText("Sign In").assertExists()
        compose.onAllNodesWithText(Screen.Contacts.title).assertCountEquals(0)

        val email = testApp.signIn()
        // Uses the activity's own view model instance, so the login reaches the state the screen
        // observes. The result callback is ignored, and the test waits on the UI instead.
        ViewModelProvider(compose.activity)[BulkSmsViewModel::class.java].loginWithHostinger(email, "secret1") { _, _, _, _ -> }
        compose.waitUntil(10_000) { compose.onAllNodesWithText(Screen.Contacts.title).fetchSemanticsNodes().isNotEmpty() }
        // The bar must have exactly five tabs, whose order and titles follow
        // Screen.bottomNavItems.
        val tabs = compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
        tabs.assertCountEquals(5)
        Screen.bottomNavItems.forEachIndexed { i, screen -> tabs[i].assert(hasText(screen.title)) }
        compose.onNodeWithText("Sign In").assertDoesNotExist()
    }
}
