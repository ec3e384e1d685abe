/*
 * Keeps the signed-in user's profile in SharedPreferences and exposes it as a StateFlow, with
 * HostingerApiClient as the main account backend and Firebase Auth as a secondary session kept
 * alongside it. When the class is built, the saved profile is loaded into the flow, then a
 * Firebase auth-state listener rebuilds the profile from stored values whenever Firebase reports a
 * user and a uid is saved. Verify, login, updateProfile and refreshQuota all run on Dispatchers.IO
 * and call saveProfile before setting the flow value, so storage and observers see the same
 * profile. signOut clears both the preferences and the flow.
 */
package com.example.data.repository

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.example.data.api.HostingerApiClient
import com.example.data.api.LoginResult
import com.example.data.api.RegisterResult
import com.example.data.api.VerifyResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

class AuthRepository(private val context: Context) {

    /**
     * One preferences file holds every user_* key; saveProfile writes them, and loadSavedProfile
     * and the auth listener read them back.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("sms_agent_auth_prefs", Context.MODE_PRIVATE)

    // Lazily obtained Firebase Auth instance; failures are logged and rethrown
    private val firebaseAuth: FirebaseAuth by lazy {
        // Kotlin's lazy does not cache a thrown exception, so a failed getInstance is attempted
        // again on the next access to firebaseAuth.
        try {
            FirebaseAuth.getInstance()
        } catch (e: Exception) {
            Log.e("AuthRepository", "Failed to get FirebaseAuth instance: ${e.message}")
            throw e
        }
    }

    /**
     * Property initializers run in declaration order, so this must stay below prefs;
     * loadSavedProfile reads prefs while the object is still being constructed.
     */
    private val _currentUserState = MutableStateFlow<UserProfile?>(loadSavedProfile())
    val currentUserState: StateFlow<UserProfile?> = _currentUserState.asStateFlow()

    init {
        try {
            // The first access to firebaseAuth happens here; if getInstance throws, the catch
            // below logs it and the repository still works with local state only. The listener
            // does nothing when the user is null, so signing out of Firebase leaves the flow to
            // signOut.
            firebaseAuth.addAuthStateListener { auth ->
                val user = auth.currentUser
                if (user != null) {
                    val savedUid = prefs.getString("user_uid", null)
                    if (!savedUid.isNullOrBlank()) {
                        // Each field prefers a non-blank stored value, then the Firebase user's
                        // value, then a fixed default; e.g. a blank stored name and a null
                        // Firebase displayName give "SMS Operator".
                        val name = prefs.getString("user_name", "")?.takeIf { it.isNotBlank() } ?: user.displayName ?: "SMS Operator"
                        val email = prefs.getString("user_email", "")?.takeIf { it.isNotBlank() } ?: user.email ?: ""
                        val phone = prefs.getString("user_phone", "")?.takeIf { it.isNotBlank() } ?: user.phoneNumber ?: ""
                        val company = prefs.getString("user_company", "SMS Agent Enterprise") ?: "SMS Agent Enterprise"
                        val referralCode = prefs.getString("user_referral_code", "") ?: savedUid
                        val referredBy = prefs.getString("user_referred_by", null)
                        val referralCount = prefs.getInt("user_referral_count", 0)
                        val dailyLimit = prefs.getInt("user_daily_limit", 100)
                        val remainingQuota = prefs.getInt("user_remaining_quota", 100)

                        // The stored uid is used as is, not passed through formatUid, and
                        // isVerified is forced true, so a saved uid plus a Firebase session marks
                        // the stored profile as verified.
                        val profile = UserProfile(
                            uid = savedUid,
                            displayName = name,
                            email = email,
                            phoneNumber = phone,
                            company = company,
                            referralCode = referralCode,
                            referredBy = referredBy,
                            referralCount = referralCount,
                            dailyLimit = dailyLimit,
                            remainingQuota = remainingQuota,
                            isVerified = true
                        )
                        saveProfile(profile)
                        _currentUserState.value = profile
                    }
                }
            }
        } catch (e: Exception) {
            Log.w("AuthRepository", "FirebaseAuth listener setup error: ${e.message}")
        }
    }

    /**
     * Normalizes a raw UID to "SA" followed by five or six characters.
     */
    fun formatUid(raw: String): String {
        // Prefixes and dashes are removed before the length checks. Two traces: "UID-SA-12345"
        // becomes "12345", which has length 5, so the result is "SA12345"; "sa-abc123" becomes
        // "SAABC123", which starts with SA and has length 8, so it is kept.
        val clean = raw.replace("UID-SA-", "").replace("UID-", "").replace("-", "").uppercase()
        return if (clean.startsWith("SA") && clean.length in 7..8) {
            clean.take(8)
        } else if (clean.length in 5..6) {
            "SA$clean"
        } else {
            // Cleaned ids shorter than five characters are left-padded and longer ones are cut to
            // their first five; e.g. "XYZ" becomes "77XYZ", so the result is "SA77XYZ".
            val parsed = clean.take(5).padStart(5, '7')
            "SA$parsed"
        }
    }

    private fun loadSavedProfile(): UserProfile? {
        // Returns null when no uid is stored or when the stored verified flag is false, so an
        // unverified saved account starts logged out.
        val uid = prefs.getString("user_uid", null) ?: return null
        val isVerified = prefs.getBoolean("user_is_verified", false)
        if (!isVerified) return null

        val name = prefs.getString("user_name", "SMS Operator") ?: "SMS Operator"
        val email = prefs.getString("user_email", "") ?: ""
        val phone = prefs.getString("user_phone", "") ?: ""
        val company = prefs.getString("user_company", "SMS Agent Enterprise") ?: "SMS Agent Enterprise"
        val referralCode = prefs.getString("user_referral_code", uid) ?: uid
        val referredBy = prefs.getString("user_referred_by", null)
        val referralCount = prefs.getInt("user_referral_count", 0)
        val dailyLimit = prefs.getInt("user_daily_limit", 100)
        val remainingQuota = prefs.getInt("user_remaining_quota", 100)

        return UserProfile(
            uid = formatUid(uid),
            displayName = name,
            email = email,
            phoneNumber = phone,
            company = company,
            referralCode = referralCode,
            referredBy = referredBy,
            referralCount = referralCount,
            dailyLimit = dailyLimit,
            remainingQuota = remainingQuota,
            isVerified = true
        )
    }

    /**
     * apply writes asynchronously. Under the SharedPreferences contract, a null referredBy removes
     * that key instead of storing a value. user_is_demo is always written as false.
     */
    fun saveProfile(profile: UserProfile) {
        prefs.edit()
            .putString("user_uid", profile.uid)
            .putString("user_name", profile.displayName)
            .putString("user_email", profile.email)
            .putString("user_phone", profile.phoneNumber)
            .putString("user_company", profile.company)
            .putString("user_referral_code", profile.referralCode)
            .putString("user_referred_by", profile.referredBy)
            .putInt("user_referral_count", profile.referralCount)
            .putInt("user_daily_limit", profile.dailyLimit)
            .putInt("user_remaining_quota", profile.remainingQuota)
            .putBoolean("user_is_verified", profile.isVerified)
            .putBoolean("user_is_demo", false)
            .apply()
    }

    // --- HOSTINGER API + FIREBASE WORKFLOW ---

    suspend fun registerWithHostinger(
        fullName: String,
        email: String,
        phone: String,
        pass: String,
        referralCode: String?
    ): RegisterResult = withContext(Dispatchers.IO) {
        // Registration saves no profile and does not change the flow; the session only starts
        // after verifyEmailWithHostinger or loginWithHostinger succeeds.
        val result = HostingerApiClient.register(
            fullName = fullName,
            email = email,
            phone = phone,
            pass = pass,
            referralCode = referralCode
        )
        // On success, also create the matching Firebase Auth account
        if (result.success) {
            try {
                // The email is trimmed and the password is not, which matches how
                // loginWithHostinger signs in to Firebase later.
                firebaseAuth.createUserWithEmailAndPassword(email.trim(), pass).await()
            } catch (e: Exception) {
                // Firebase failures are only logged and do not fail the registration
                Log.w("AuthRepository", "Firebase secondary registration note: ${e.message}")
            }
        }
        result
    }

    suspend fun verifyEmailWithHostinger(email: String, code: String): VerifyResult = withContext(Dispatchers.IO) {
        val result = HostingerApiClient.verifyEmail(email, code)
        // A failed verification returns the result without touching the stored profile or the
        // flow.
        if (result.success) {
            // Format the returned UID, or generate one starting with "SA"
            val rawUid = if (result.uid.isNullOrBlank()) {
                "SA" + UUID.randomUUID().toString().take(5).uppercase()
            } else {
                result.uid
            }
            // A generated id such as "SA3F2A9" has length 7 and starts with SA, so formatUid keeps
            // it unchanged. The first five characters of a UUID string are hex digits with no
            // dash.
            val displayUid = formatUid(rawUid)
            // The verified uid doubles as the referral code. A missing full name falls back to the
            // part of the email before "@".
            val profile = UserProfile(
                uid = displayUid,
                displayName = if (result.fullName.isNullOrBlank()) email.substringBefore("@") else result.fullName,
                email = if (result.email.isNullOrBlank()) email else result.email,
                phoneNumber = result.phoneNumber,
                company = "SMS Agent Enterprise",
                referralCode = displayUid,
                dailyLimit = result.dailyLimit,
                remainingQuota = result.remainingQuota,
                isVerified = true
            )
            saveProfile(profile)
            _currentUserState.value = profile
        }
        result
    }

    suspend fun resendVerificationCode(email: String): Boolean = withContext(Dispatchers.IO) {
        HostingerApiClient.resendCode(email)
    }

    suspend fun loginWithHostinger(identifier: String, pass: String): LoginResult = withContext(Dispatchers.IO) {
        val result = HostingerApiClient.login(identifier, pass)
        if (result.success) {
            val rawUid = if (result.uid.isNullOrBlank()) {
                "SA" + UUID.randomUUID().toString().take(5).uppercase()
            } else {
                result.uid
            }
            // Same uid handling as in verification, but here a non-blank server referral code and
            // the referral count come from the login result.
            val displayUid = formatUid(rawUid)
            val profile = UserProfile(
                uid = displayUid,
                displayName = if (result.fullName.isNullOrBlank()) identifier.substringBefore("@") else result.fullName,
                email = if (result.email.isNullOrBlank()) identifier else result.email,
                phoneNumber = result.phoneNumber,
                company = "SMS Agent Enterprise",
                referralCode = if (result.referralCode.isNullOrBlank()) displayUid else result.referralCode,
                referralCount = result.referralCount,
                dailyLimit = result.dailyLimit,
                remainingQuota = result.remainingQuota,
                isVerified = true
            )
            saveProfile(profile)
            _currentUserState.value = profile

            // Also sign into Firebase to keep its session in sync
            if (identifier.contains("@")) {
                try {
                    firebaseAuth.signInWithEmailAndPassword(identifier.trim(), pass).await()
                } catch (e: Exception) {
                    Log.w("AuthRepository", "Firebase secondary sign-in note: ${e.message}")
                }
            }
        }
        result
    }

    suspend fun updateProfile(
        newName: String,
        newEmail: String,
        newPhone: String,
        newCompany: String = ""
    ): AuthResult = withContext(Dispatchers.IO) {
        // Without a loaded profile nothing is saved and an Error is returned.
        val current = _currentUserState.value ?: return@withContext AuthResult.Error("No active user session")
        // Firebase updates are best effort; any exception is logged and the local profile is still
        // updated below.
        try {
            // Update firebase profiles if available
            val firebaseUser = firebaseAuth.currentUser
            if (firebaseUser != null) {
                if (newName.isNotBlank() && newName != firebaseUser.displayName) {
                    val updateReq = UserProfileChangeRequest.Builder()
                        .setDisplayName(newName.trim())
                        .build()
                    firebaseUser.updateProfile(updateReq).await()
                }
                if (newEmail.isNotBlank() && newEmail != firebaseUser.email) {
                    firebaseUser.updateEmail(newEmail.trim()).await()
                }
            }
        } catch (e: Exception) {
            Log.w("AuthRepository", "Firebase profile sync notice: ${e.message}")
        }

        // Blank or whitespace-only inputs keep the current value; e.g. newPhone "  " trims to ""
        // and keeps current.phoneNumber, and leaving out newCompany keeps the current company.
        val updated = current.copy(
            displayName = newName.trim().ifBlank { current.displayName },
            email = newEmail.trim().ifBlank { current.email },
            phoneNumber = newPhone.trim().ifBlank { current.phoneNumber },
            company = newCompany.trim().ifBlank { current.company }
        )
        saveProfile(updated)
        _currentUserState.value = updated
        AuthResult.Success(updated)
    }

    suspend fun refreshQuota() = withContext(Dispatchers.IO) {
        // Does nothing without a session. On an unsuccessful quota response the stored profile is
        // left unchanged.
        val current = _currentUserState.value ?: return@withContext
        val quotaRes = HostingerApiClient.checkQuota(current.uid)
        if (quotaRes.success) {
            // Only the two quota fields change; every other field is copied from the profile read
            // before the network call.
            val updated = current.copy(
                dailyLimit = quotaRes.dailyLimit,
                remainingQuota = quotaRes.remainingQuota
            )
            saveProfile(updated)
            _currentUserState.value = updated
        }
    }

    /**
     * Exceptions come back as Result.failure instead of being thrown, so callers check the Result.
     */
    suspend fun sendPasswordResetEmail(email: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            firebaseAuth.sendPasswordResetEmail(email.trim()).await()
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    fun signOut() {
        try {
            firebaseAuth.signOut()
        } catch (e: Exception) {
            Log.w("AuthRepository", "Firebase sign out error: ${e.message}")
        }
        // clear removes every key in this preferences file, so loadSavedProfile returns null on
        // the next start.
        prefs.edit().clear().apply()
        _currentUserState.value = null
    }

    /**
     * Every profile this class builds or copies has isVerified true, so in practice this holds
     * exactly when a profile is loaded.
     */
    fun isUserLoggedIn(): Boolean = _currentUserState.value != null && _currentUserState.value?.isVerified == true
}
