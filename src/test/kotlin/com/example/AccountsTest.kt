package com.example

import android.content.Context
import android.credentials.Credential
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.Looper
import android.os.OutcomeReceiver
import android.util.Base64
import androidx.activity.ComponentActivity
import com.example.data.api.HostingerApiClient
import com.example.data.local.AppDatabase
import com.example.service.AuthManager
import com.example.ui.viewmodel.BulkSmsViewModel
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.Executor
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Register, log in, reset the password, Google sign-in, restore history, profile, sign out and the mirror of sent messages, through the view model against the account-server stub. */
@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    @get:Rule val testApp = TestApp()

    private val vm by lazy { BulkSmsViewModel(testApp.app) }
    private val server get() = TestServers.accounts
    private val dao get() = AppDatabase.getInstance(testApp.app).campaignDao()
    private var reply: List<Any?>? = null

    private fun reply(vararg values: Any?) { reply = values.toList() }

    /** Idles the paused main looper until [block] gives a value; the HTTP calls run on Dispatchers.IO. */
    private fun <T> await(block: () -> T?): T {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            block()?.let { return it }
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
        }
    }

    private fun awaitReply(): List<Any?> = await { reply }.also { reply = null }

    private fun register(email: String, phone: String = "+1444${System.nanoTime() % 10_000_000}") {
        vm.registerWithHostinger("Ann Operator", email, phone, "secret1", null) { ok, pending, err -> reply(ok, pending, err) }
        assertEquals(listOf(true, email, null), awaitReply())
    }

    private fun verify(email: String, code: String): Boolean {
        vm.verifyEmailWithHostinger(email, code) { ok, err -> reply(ok, err) }
        return awaitReply()[0] as Boolean
    }

    /** (success, unverified, email) */
    private fun login(identifier: String, password: String): List<Any?> {
        vm.loginWithHostinger(identifier, password) { ok, unverified, email, err -> reply(ok, unverified, email, err) }
        return awaitReply().take(3)
    }

    private fun number(i: Int) = "+1555%07d".format(i)

    /** Launches a campaign through the SIM in slot 0 to [count] pasted numbers and waits until it has been sent. */
    private fun send(count: Int): Long {
        testApp.sim()
        vm.selectedSimSlot.value = 0
        vm.senderMode.value = "PHONE_SIM"
        vm.delaySeconds.value = 0
        vm.messageText.value = "Hi {name}"
        vm.manualNumbersText.value = (1..count).joinToString("\n") { number(it) }
        vm.launchBulkSms { reply(it) }
        val id = awaitReply()[0] as Long
        await { vm.dispatcherState.value.takeIf { !it.isRunning } }
        return id
    }

    private fun remainingQuota(): Int {
        runBlocking { vm.authRepository.refreshQuota() }
        return vm.currentUser.value!!.remainingQuota
    }

    @Test
    fun registerVerifiesByMailedCodeAndResendGivesNewCode() {
        val email = "reg${System.nanoTime()}@example.com"
        register(email)
        val first = server.lastCode(email)!!
        assertEquals(false, verify(email, "wrong"))
        assertNull(vm.currentUser.value)

        vm.resendVerificationCode(email) { reply(it) }
        assertEquals(listOf(true), awaitReply())
        val second = server.lastCode(email)!!
        assertNotEquals(first, second)
        assertEquals(true, verify(email, second))
        assertEquals(email, vm.currentUser.value?.email)
    }

    @Test
    fun loginByEmailOrPhoneRefusesWrongPasswordAndAsksUnverifiedForCode() {
        val email = "log${System.nanoTime()}@example.com"
        val phone = "+1444${System.nanoTime() % 10_000_000}"
        register(email, phone)
        assertEquals(listOf(false, true, email), login(email, "secret1"))
        assertEquals(true, verify(email, server.lastCode(email)!!))
        vm.signOut()

        assertEquals(listOf(false, false, null), login(email, "wrong-pass"))
        assertNull(vm.currentUser.value)
        assertEquals(listOf(true, false, null), login(phone, "secret1"))
        assertEquals(email, vm.currentUser.value?.email)
        vm.signOut()
        assertEquals(listOf(true, false, null), login(email, "secret1"))
        assertEquals(phone, vm.currentUser.value?.phoneNumber)
    }

    @Test
    fun resetCodeSetsNewPasswordThatLogsIn() {
        val email = testApp.signIn()
        vm.requestPasswordReset(email) { ok, err -> reply(ok, err) }
        assertEquals(listOf(true, null), awaitReply())
        vm.confirmPasswordReset(email, server.lastCode(email)!!, "newpass9") { ok, err -> reply(ok, err) }
        assertEquals(listOf(true, null), awaitReply())

        vm.signOut()
        assertEquals(false, login(email, "secret1")[0])
        assertEquals(true, login(email, "newpass9")[0])
    }

    @Test
    fun launchedCampaignIsMirroredAndQuotaCountsDown() {
        testApp.signIn()
        val uid = vm.currentUser.value!!.uid
        send(3)
        val mirrored = runBlocking { HostingerApiClient.getHistory(uid) }
        assertEquals((1..3).map { number(it) }.toSet(), mirrored.map { it.recipient }.toSet())
        assertEquals(setOf("SENT"), mirrored.map { it.status }.toSet())
        assertEquals("Hi Contact 0001", mirrored.first { it.recipient == number(1) }.message)
        assertEquals(97, remainingQuota())
    }

    @Test
    fun campaignLargerThanQuotaIsCapped() {
        testApp.signIn()
        val campaign = runBlocking { dao.getCampaignById(send(101))!! }
        assertEquals(100, campaign.totalRecipients)
        assertEquals(100, campaign.sentCount)
        assertEquals(0, remainingQuota())
    }

    @Test
    fun historyComesBackAfterSignOutAndLogin() {
        val email = testApp.signIn()
        send(2)
        vm.signOut()
        assertEquals(true, login(email, "secret1")[0])

        val restored = runBlocking { dao.getAllCampaignsFlow().first() }.single { it.title == "Restored Hostinger Cloud History" }
        val rows = runBlocking { dao.getRecipientsByCampaignId(restored.id) }
        assertEquals(setOf(number(1), number(2)), rows.map { it.phoneNumber }.toSet())
        vm.restoreCloudHistory { reply(it) }
        assertEquals(listOf(2), awaitReply())
    }

    @Test
    fun profileUpdateAndSignOutHoldAfterRestart() {
        testApp.signIn()
        vm.updateUserProfile("Bea Operator", "", "+15559990000", "Acme")
        await { vm.currentUser.value?.takeIf { it.displayName == "Bea Operator" } }

        val restarted = BulkSmsViewModel(testApp.app).currentUser.value!!
        assertEquals(listOf("Bea Operator", "+15559990000", "Acme"), listOf(restarted.displayName, restarted.phoneNumber, restarted.company))
        vm.signOut()
        assertNull(BulkSmsViewModel(testApp.app).currentUser.value)
    }

    @Test
    @Config(shadows = [GoogleAccountCredentialManager::class])
    fun googleSignInAgainKeepsEditedPhoneAndCompany() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val auth = AuthManager(testApp.app)
        auth.signInWithGoogle(activity) { reply(true) }
        awaitReply()
        auth.updateProfile("Ann G", "+15550001111", "Ann Co") { reply(true) }
        awaitReply()
        auth.signOut {}
        auth.signInWithGoogle(activity) { reply(true) }
        awaitReply()
        val doc = FirebaseFirestore.getInstance(testApp.app.getString(R.string.firestore_database_id)).collection("users").document("google-42").get().result
        assertEquals(listOf("+15550001111", "Ann Co"), listOf(doc.getString("phoneNumber"), doc.getString("companyName")))
    }
}

/** The platform's Credential Manager answering with one signed-in Google account, which none does under Robolectric. */
@Implements(android.credentials.CredentialManager::class)
class GoogleAccountCredentialManager {
    @Implementation
    fun getCredential(
        context: Context, request: GetCredentialRequest, cancel: CancellationSignal?, executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>
    ) {
        val claims = Base64.encodeToString("""{"sub":"42","email":"ann@example.com","name":"Ann G"}""".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
        val data = GoogleIdTokenCredential.Builder().setId("ann@example.com").setIdToken("header.$claims.signature").build().data
        executor.execute { callback.onResult(GetCredentialResponse(Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data))) }
    }
}
