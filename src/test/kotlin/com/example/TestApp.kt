package com.example

import android.Manifest
import android.app.Application
import android.telephony.SubscriptionManager
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.data.api.HostingerApiClient
import com.example.data.local.AppDatabase
import com.example.data.repository.AuthRepository
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import stubs.AccountStubServer
import stubs.InfobipStubServer

/** The stubs/ servers, started once for the test JVM, with the app's account server setting pointed at them. */
object TestServers {
    val accounts: AccountStubServer by lazy { AccountStubServer(0).also { it.start(); HostingerApiClient.baseUrl = it.baseUrl } }
    val infobip: InfobipStubServer by lazy { InfobipStubServer(0).also { it.start() } }
}

/**
 * A fresh app for each test: the servers up, and the database singleton forgotten afterwards, since Robolectric
 * gives each test new files but keeps the classes' static state. With [signedIn], an account is signed in first.
 */
class TestApp(private val signedIn: Boolean = false) : ExternalResource() {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        TestServers.accounts
        if (signedIn) signIn()
    }

    override fun after() {
        // Left open: background work of the finished test may still be writing to it.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        // The default view-model factory keeps the first test's Application (and so its prefs) statically.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    /** A SIM in slot 0 as the default SMS SIM, which the dispatcher sends through. */
    fun sim() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setCarrierName("TestCell").buildSubscriptionInfo()
        )
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1)
    }

    /** Registers an account on the account server and signs it in as a user would, by its emailed code. */
    fun signIn(email: String = "op${System.nanoTime()}@example.com", password: String = "secret1"): String = runBlocking {
        val auth = AuthRepository(app)
        auth.registerWithHostinger("Test Operator", email, "+1555${System.nanoTime() % 10000000}", password, null)
        auth.verifyEmailWithHostinger(email, TestServers.accounts.lastCode(email)!!)
        email
    }
}
