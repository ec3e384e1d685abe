/*
 * Drives the signed-out auth screens of MainActivity by typing and tapping, against the local
 * account stub server. Accounts are either created directly through HostingerApiClient and
 * verified with the code the stub last issued, or registered through the screen itself. Codes are
 * read from the stub with lastCode rather than from an email. Each flow is done once text from the
 * home screen, "Message", appears.
 */
package com.example.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasProgressBarRangeInfo
import com.example.MainActivity
import com.example.TestApp
import com.example.TestServers
import com.example.data.api.HostingerApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthScreenTest {
    @get:Rule(order = 0)
    val testApp = TestApp()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Scrolls to the field before typing, since it may lie below the visible part of the form.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performScrollTo().performTextInput(text)

    private fun tap(label: String) = compose.onNodeWithText(label).performScrollTo().performClick()

    /**
     * Polls for up to 10 s until at least one node shows the text, because the network calls
     * finish off the test thread.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** An account that exists and is verified on the account server, while the app stays signed out. */
    private fun account(email: String, password: String) = runBlocking {
        // The nanoTime suffix gives each account its own phone number. The account is verified but
        // never signed in, so the app stays on the sign-in screen.
        HostingerApiClient.register("Ann Operator", email, "+1666${System.nanoTime() % 10000000}", password, null)
        HostingerApiClient.verifyEmail(email, TestServers.accounts.lastCode(email)!!)
    }

    @Test
    fun googleSignInWaitsOnCredentialManager() {
        tap("Continue with Google")
        // AuthManager is loading while Credential Manager is asked, which no provider answers under Robolectric.
        compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertExists()
        // While loading, the Google button's label is no longer shown.
        compose.onAllNodesWithText("Continue with Google").assertCountEquals(0)
    }

    @Test
    fun signInReachesHome() {
        // nanoTime keeps the address new on the stub server, which lives for the whole test JVM.
        val email = "ann${System.nanoTime()}@example.com"
        account(email, "secret1")
        type("Email or phone", email)
        type("Password", "secret1")
        tap("Sign In")
        waitFor("Message")
    }

    @Test
    fun registerThenLoggedCodeSignsIn() {
        val email = "bob${System.nanoTime()}@example.com"
        tap("Create account")
        type("Full name", "Bob Sender")
        type("Email", email)
        type("Phone", "+1777${System.nanoTime() % 10000000}")
        type("Password", "secret1")
        tap("Register")
        waitFor("Verification code")
        val first = TestServers.accounts.lastCode(email)
        // Resending must issue a different code. The wait compares against the first code, and
        // then the newer code is typed.
        tap("Resend code")
        compose.waitUntil(10_000) { TestServers.accounts.lastCode(email) != first }
        type("Verification code", TestServers.accounts.lastCode(email)!!)
        tap("Verify")
        waitFor("Message")
    }

    @Test
    fun resetSetsNewPassword() {
        val email = "cat${System.nanoTime()}@example.com"
        account(email, "oldpass1")
        tap("Forgot password?")
        type("Email", email)
        tap("Send reset code")
        waitFor("Reset code")
        type("Reset code", TestServers.accounts.lastCode(email)!!)
        type("New password", "newpass1")
        tap("Set new password")
        // Back on sign-in only the password is typed, so the email from the reset is expected to
        // remain in the form.
        waitFor("Email or phone")
        type("Password", "newpass1")
        tap("Sign In")
        waitFor("Message")
    }
}
