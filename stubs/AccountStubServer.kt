// Stand-in for the app's account server (HostingerApiClient's calls): accounts, codes, quota and mirrored history kept in memory.
package stubs

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.LocalDate
import java.util.logging.Logger
import kotlin.random.Random

/**
 * Serves POST {baseUrl}<call> with a JSON object in and out. The code that the real server would
 * mail is written to the log and kept for [lastCode].
 */
class AccountStubServer(
    private val port: Int = 0,
    private val latestVersionCode: Int = 4,
    private val latestVersionName: String = "1.1.0"
) {
    private class Account(val uid: String, val fullName: String, val email: String, val phone: String, var password: String) {
        var verified = false
        var referralCount = 0
        var verifyCode: String? = null
        var resetCode: String? = null
        val memberSince = LocalDate.now().toString()
    }

    private class Mirrored(val uid: String, val day: LocalDate, val log: Map<String, Any?>)

    private val log = Logger.getLogger("AccountStubServer")
    private val json = Moshi.Builder().build().adapter<Map<String, Any?>>(
        Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
    )
    private val accounts = mutableListOf<Account>()
    private val history = mutableListOf<Mirrored>()
    private val lastCodes = mutableMapOf<String, String>()
    private var server: HttpServer? = null

    val baseUrl: String get() = "http://127.0.0.1:${server?.address?.port ?: port}/api/"

    /** Starts listening on 127.0.0.1 and returns the port. */
    fun start(): Int {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext("/api/") { handle(it) }
        http.start()
        server = http
        return http.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** The last code "mailed" to this address (verification or password reset). */
    @Synchronized
    fun lastCode(email: String): String? = lastCodes[email.trim().lowercase()]

    private fun handle(exchange: HttpExchange) {
        val answer = try {
            val request = json.fromJson(exchange.requestBody.readBytes().decodeToString()) ?: emptyMap()
            synchronized(this) { route(exchange.requestURI.path.removePrefix("/api/"), request) }
        } catch (e: Exception) {
            fail("Bad request: ${e.message}")
        }
        val bytes = json.toJson(answer ?: fail("Unknown call")).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(if (answer == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(call: String, req: Map<String, Any?>): Map<String, Any?>? {
        fun s(key: String) = req[key]?.toString().orEmpty()
        return when (call) {
            "register" -> register(s("fullName"), s("email"), s("phone"), s("password"), s("referralCode"))
            "verify" -> verify(s("email"), s("code"))
            "resend" -> find(s("email"))?.takeIf { !it.verified }?.let { sendCode(it, reset = false); ok() } ?: fail("No unverified account for this email")
            "login" -> login(s("identifier"), s("password"))
            "quota" -> accounts.firstOrNull { it.uid == s("uid") }?.let { ok(profile(it)) } ?: fail("Unknown account")
            "update" -> ok(mapOf(
                "updateAvailable" to (((req["versionCode"] as? Number)?.toInt() ?: 0) < latestVersionCode),
                "latestVersionCode" to latestVersionCode,
                "latestVersionName" to latestVersionName
            ))
            "sync" -> sync(s("uid"), req)
            "history" -> ok(mapOf("logs" to history.filter { it.uid == s("uid") }.map { it.log }))
            "forgot" -> find(s("email"))?.let { sendCode(it, reset = true); ok(mapOf("message" to "Reset code sent to ${it.email}")) } ?: fail("No account for this email")
            "reset" -> resetPassword(s("email"), s("code"), s("newPassword"))
            else -> null
        }
    }

    private fun register(fullName: String, email: String, phone: String, password: String, referralCode: String): Map<String, Any?> {
        if (fullName.isBlank() || !email.contains("@") || password.length < 6) {
            return fail("Name, a valid email and a password of at least 6 characters are required")
        }
        if (find(email) != null || (phone.isNotBlank() && find(phone) != null)) return fail("An account with this email or phone already exists")
        val referrer = if (referralCode.isBlank()) null else accounts.firstOrNull { it.uid.equals(referralCode, ignoreCase = true) }
        if (referralCode.isNotBlank() && referrer == null) return fail("Unknown referral code")
        referrer?.let { it.referralCount++ }
        val account = Account(newUid(), fullName, email.trim(), phone.trim(), password)
        accounts += account
        sendCode(account, reset = false)
        return ok(mapOf("email" to account.email, "message" to "Verification code sent to ${account.email}"))
    }

    private fun verify(email: String, code: String): Map<String, Any?> {
        val account = find(email) ?: return fail("No account for this email")
        if (account.verifyCode == null || account.verifyCode != code) return fail("Invalid verification code")
        account.verified = true
        account.verifyCode = null
        return ok(profile(account) + ("message" to "Email verified"))
    }

    private fun login(identifier: String, password: String): Map<String, Any?> {
        val account = find(identifier) ?: return fail("No account found for $identifier")
        if (account.password != password) return fail("Incorrect password")
        if (!account.verified) {
            return mapOf("success" to false, "isUnverified" to true, "email" to account.email, "message" to "Email not verified yet")
        }
        return ok(profile(account))
    }

    private fun sync(uid: String, req: Map<String, Any?>): Map<String, Any?> {
        if (accounts.none { it.uid == uid }) return fail("Unknown account")
        val entry = mapOf(
            "id" to history.size + 1L,
            "recipient" to req["recipient"],
            "message" to req["message"],
            "simSlot" to ((req["simSlot"] as? Number)?.toInt() ?: 0),
            "status" to req["status"],
            "carrierResponse" to req["carrierResponse"],
            "errorLog" to req["errorLog"],
            "sentAt" to req["sentAt"]
        )
        history += Mirrored(uid, LocalDate.now(), entry)
        return ok(mapOf("id" to entry["id"]))
    }

    private fun resetPassword(email: String, code: String, newPassword: String): Map<String, Any?> {
        val account = find(email) ?: return fail("No account for this email")
        if (account.resetCode == null || account.resetCode != code) return fail("Invalid reset code")
        if (newPassword.length < 6) return fail("Password must be at least 6 characters")
        account.password = newPassword
        account.resetCode = null
        return ok(mapOf("message" to "Password updated. Please sign in."))
    }

    /** Field names as in RemoteUserProfile. The limit is 100 plus 10 per referral, less today's mirrored messages. */
    private fun profile(account: Account): Map<String, Any?> {
        val dailyLimit = 100 + 10 * account.referralCount
        val todaySent = history.count { it.uid == account.uid && it.day == LocalDate.now() }
        return mapOf(
            "uid" to account.uid,
            "fullName" to account.fullName,
            "email" to account.email,
            "phoneNumber" to account.phone,
            "referralCode" to account.uid,
            "referralCount" to account.referralCount,
            "dailyLimit" to dailyLimit,
            "todaySent" to todaySent,
            "remainingQuota" to maxOf(0, dailyLimit - todaySent),
            "isVerified" to account.verified,
            "memberSince" to account.memberSince
        )
    }

    /** By email (any case) or by phone number. */
    private fun find(identifier: String): Account? {
        val id = identifier.trim()
        if (id.isEmpty()) return null
        return accounts.firstOrNull { it.email.equals(id, ignoreCase = true) || it.phone == id }
    }

    private fun sendCode(account: Account, reset: Boolean) {
        val code = "%06d".format(Random.nextInt(1_000_000))
        if (reset) account.resetCode = code else account.verifyCode = code
        lastCodes[account.email.lowercase()] = code
        log.info("${if (reset) "Password reset" else "Verification"} code for ${account.email}: $code")
    }

    /** "SA" and five uppercase letters or digits, the form AuthRepository.formatUid keeps as it is. */
    private fun newUid(): String {
        val chars = ('A'..'Z') + ('0'..'9')
        while (true) {
            val uid = "SA" + (1..5).map { chars.random() }.joinToString("")
            if (accounts.none { it.uid == uid }) return uid
        }
    }

    private fun ok(fields: Map<String, Any?> = emptyMap()): Map<String, Any?> = mapOf("success" to true) + fields

    private fun fail(message: String): Map<String, Any?> = mapOf("success" to false, "message" to message)
}
