/*
 * Robolectric tests of the settings screen. They use an empty compose rule and launch MainActivity
 * through ActivityScenario, so a test can close the activity and open a new one to check what was
 * kept. The tests cover saved settings being used by the next campaign, the connection test, the
 * profile, sign-out, the update check and the battery guide. Local test servers stand in for
 * remote ones.
 */
package com.example.ui

import android.provider.Settings
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.example.MainActivity
import com.example.TestApp
import com.example.TestServers
import com.example.ui.viewmodel.BulkSmsViewModel
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule(order = 0)
    val testApp = TestApp(signedIn = true)

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /** A new activity, and with it a new view model that reads the saved settings and profile. */
    private fun openSettings(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also {
            // The first composition must finish before the Settings tab is clicked.
            compose.waitForIdle()
            compose.onNodeWithText("Settings").performClick()
        }

    private fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    /**
     * The settings form is long, so each field is scrolled to before its text is replaced.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performScrollTo().performTextReplacement(text)

    private fun click(label: String) = compose.onNodeWithText(label).performScrollTo().performClick()

    @Test
    fun settingsKeptAfterRestartAndUsedByNextInfobipCampaign() {
        val url = TestServers.infobip.baseUrl
        // use closes the scenario and with it the activity, so the next openSettings starts over.
        openSettings().use {
            type("Base URL", url)
            type("API Key", "key-1")
            type("Sender ID", "ACME")
            type("Delay between messages (seconds)", "0")
            click("🌐 Infobip")
            click("💾 Save Settings")
            // The activity is closed only once Compose is idle after the save.
            compose.waitForIdle()
        }
        openSettings().use { scenario ->
            compose.onNodeWithText(url).assertExists()
            compose.onNodeWithText("ACME").assertExists()
            lateinit var vm: BulkSmsViewModel
            scenario.onActivity { vm = ViewModelProvider(it)[BulkSmsViewModel::class.java] }
            // The campaign is started through the view model rather than the screen.
            vm.onSelectGroup("-")
            vm.manualNumbersText.value = "+15557654321"
            vm.launchBulkSms {}
            // Only the Infobip replacement reports DELIVERED, and only at the saved URL.
            compose.waitUntil(20_000) { ShadowLooper.idleMainLooper(); vm.dispatcherState.value.logs.any { it.message == "DELIVERED: +15557654321" } }
        }
    }

    @Test
    fun connectionTestReportsSuccessThenErrorOnClosedPort() {
        openSettings().use {
            type("Base URL", TestServers.infobip.baseUrl)
            type("API Key", "key-1")
            click("Test Connection")
            compose.waitUntil(10_000) { shows("Connected successfully!") }
            // Port 0 asks the system for a free port, and use closes the socket again, so nothing
            // listens on that port.
            val closedPort = ServerSocket(0).use { it.localPort }
            type("Base URL", "http://localhost:$closedPort")
            click("Test Connection")
            // The error must be shown, and the button label must be back.
            compose.waitUntil(10_000) { shows("Error: ", substring = true) && shows("Test Connection") }
        }
    }

    @Test
    fun profileChangeShowsAndHolds() {
        openSettings().use {
            type("Name", "Jane Ops")
            type("Company", "Acme Ltd")
            click("Update Profile")
            compose.waitUntil(5_000) { shows("👤 Jane Ops") }
        }
        openSettings().use {
            // The profile shown after a relaunch must be the updated one.
            compose.onNodeWithText("👤 Jane Ops").assertExists()
            compose.onNodeWithText("Acme Ltd").assertExists()
        }
    }

    @Test
    fun signOutReturnsToAuth() {
        openSettings().use {
            click("Sign Out")
            compose.waitUntil(5_000) { !shows("Sign Out") }
            // The signed-in navigation, such as "Contacts", must be gone too.
            compose.onNodeWithText("Contacts").assertDoesNotExist()
        }
    }

    @Test
    fun updateCheckReportsServerVersion() {
        openSettings().use {
            click("Check for Updates")
            // 1.1.0 is the version the account test server reports by default.
            compose.waitUntil(10_000) { shows("New version 1.1.0 available!") }
        }
    }

    @Test
    fun batteryGuideButtonOpensBatterySettings() {
        openSettings().use {
            click("🔋 Deep Sleep Setup")
            click("Open Battery Settings")
            // nextStartedActivity takes the next intent the app started.
            assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(testApp.app).nextStartedActivity.action)
        }
    }
}
