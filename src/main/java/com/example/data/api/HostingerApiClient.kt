/*
 * Sends the app's account requests to one server over HTTP: sign-up, email check, login, quota,
 * update check, history and log sync. Every public call builds a JSONObject and trims the text
 * fields except passwords. It then hands the object to post, which runs the blocking request on
 * the IO dispatcher and turns any failure into a JSON object with success false. Small readers map
 * the reply onto the result types and fill absent fields from defaults, so callers must test
 * success rather than trust the numbers.
 */
package com.example.data.api

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Client of the app's account server. Each call POSTs a JSON object to baseUrl + path and reads a
 * JSON object holding "success" and, on failure, "message". A network or server error becomes a
 * failed result, never an exception.
 */
object HostingerApiClient {
    /** Ends with "/". Tests and the start point set it to the server they use. */
    @Volatile
    var baseUrl: String = "https://history-host.example/api/"

    /**
     * Shared by every call so connections are pooled; a call can wait 15 s to connect and 20 s
     * between reads.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * execute() blocks the thread, hence the IO dispatcher. Bad URLs, network errors and bodies
     * that aren't a JSON object all land in the catch.
     */
    private suspend fun post(path: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        try {
            // baseUrl is read on each call, so a new value applies from the next request.
            val request = Request.Builder()
                .url(baseUrl + path)
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
            // The HTTP status code isn't checked, so an error page is parsed like any reply. An
            // empty body becomes "", which JSONObject rejects, so it too ends as a failure.
            client.newCall(request).execute().use { JSONObject(it.body?.string().orEmpty()) }
        } catch (e: Exception) {
            JSONObject().put("success", false).put("message", "Server unreachable: ${e.message}")
        }
    }

    // org.json gives "null" for a JSON null through optString, so nulls are read here.
    private fun JSONObject.str(key: String): String? = if (isNull(key)) null else optString(key)

    /**
     * A reply without "success" counts as failed.
     */
    private fun JSONObject.ok(): Boolean = optBoolean("success")

    /**
     * isNull is also true for a missing key, so a failure with no message gives null.
     */
    private fun JSONObject.errorText(): String? = if (ok()) null else str("message")

    suspend fun register(fullName: String, email: String, phone: String, pass: String, referralCode: String?): RegisterResult {
        val json = post("register", JSONObject().put("fullName", fullName.trim()).put("email", email.trim())
            .put("phone", phone.trim()).put("password", pass).put("referralCode", referralCode.orEmpty().trim()))
        // When the reply has no "email", the trimmed address that was sent is used.
        return RegisterResult(json.ok(), json.optString("email", email.trim()), json.errorText())
    }

    suspend fun verifyEmail(email: String, code: String): VerifyResult {
        val json = post("verify", JSONObject().put("email", email.trim()).put("code", code.trim()))
        // A failed call still fills the quota fields with 100 and the strings with "", while
        // message is read whether or not the call succeeded.
        return VerifyResult(
            success = json.ok(),
            message = json.optString("message"),
            uid = json.optString("uid"),
            fullName = json.optString("fullName"),
            email = json.optString("email"),
            phoneNumber = json.optString("phoneNumber"),
            referralCode = json.optString("referralCode"),
            dailyLimit = json.optInt("dailyLimit", 100),
            remainingQuota = json.optInt("remainingQuota", 100),
            errorMessage = json.errorText()
        )
    }

    /**
     * Only the flag is kept; any message from the server is dropped.
     */
    suspend fun resendCode(email: String): Boolean = post("resend", JSONObject().put("email", email.trim())).ok()

    suspend fun login(identifier: String, pass: String): LoginResult {
        val json = post("login", JSONObject().put("identifier", identifier.trim()).put("password", pass))
        return LoginResult(
            success = json.ok(),
            uid = json.optString("uid"),
            fullName = json.optString("fullName"),
            email = json.optString("email"),
            phoneNumber = json.optString("phoneNumber"),
            referralCode = json.optString("referralCode"),
            referralCount = json.optInt("referralCount"),
            dailyLimit = json.optInt("dailyLimit", 100),
            remainingQuota = json.optInt("remainingQuota", 100),
            isUnverified = json.optBoolean("isUnverified"),
            errorMessage = json.errorText()
        )
    }

    suspend fun checkQuota(uid: String): QuotaResult {
        val json = post("quota", JSONObject().put("uid", uid))
        // On failure the quota still reads 100 of 100, so success must be checked first.
        return QuotaResult(json.ok(), json.optInt("dailyLimit", 100), json.optInt("remainingQuota", 100))
    }

    /** Null when the server can't be reached. */
    suspend fun checkUpdate(currentVersionCode: Int): AppUpdateInfo? {
        val json = post("update", JSONObject().put("versionCode", currentVersionCode))
        // Any failure, network or server, gives null; a missing updateAvailable means no update.
        if (!json.ok()) return null
        return AppUpdateInfo(json.optBoolean("updateAvailable"), json.optString("latestVersionName"))
    }

    /** Empty when the server can't be reached. */
    suspend fun getHistory(uid: String): List<RemoteHistoryLog> {
        // The failure object from post has no "logs", so an error gives the same empty list as an
        // account with no history.
        val logs = post("history", JSONObject().put("uid", uid)).optJSONArray("logs") ?: return emptyList()
        return (0 until logs.length()).map { i ->
            val log = logs.getJSONObject(i)
            // carrierResponse and errorLog stay null when the server sends JSON null; the other
            // strings fall back to "".
            RemoteHistoryLog(
                id = log.optLong("id"),
                recipient = log.optString("recipient"),
                message = log.optString("message"),
                simSlot = log.optInt("simSlot"),
                status = log.optString("status"),
                carrierResponse = log.str("carrierResponse"),
                errorLog = log.str("errorLog"),
                sentAt = log.optString("sentAt")
            )
        }
    }

    /** Mirrors one sent message to the account, where it counts against today's quota. */
    suspend fun syncLog(uid: String, payload: SyncLogPayload): Boolean = post(
        "sync", JSONObject().put("uid", uid).put("recipient", payload.recipient).put("message", payload.message)
            .put("simSlot", payload.simSlot).put("status", payload.status).put("carrierResponse", payload.carrierResponse)
            .put("errorLog", payload.errorLog).put("sentAt", payload.sentAt)
    ).ok()

    suspend fun forgotPassword(email: String): Pair<Boolean, String?> {
        val json = post("forgot", JSONObject().put("email", email.trim()))
        // The server's message is returned on success and on failure alike.
        return json.ok() to json.str("message")
    }

    suspend fun resetPassword(email: String, code: String, newPass: String): Pair<Boolean, String?> {
        // The code is trimmed but the new password is sent as typed.
        val json = post("reset", JSONObject().put("email", email.trim()).put("code", code.trim()).put("newPassword", newPass))
        return json.ok() to json.str("message")
    }
}
