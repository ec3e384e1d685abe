// Stand-in for Firebase Auth (not served by Maven Central): email and Google accounts kept in memory.
package com.google.firebase.auth

import android.util.Base64
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID
import org.json.JSONObject

class FirebaseAuth private constructor() {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private val users = mutableListOf<FirebaseUser>()
    private val passwords = mutableMapOf<String, String>()
    private val listeners = mutableListOf<AuthStateListener>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    /** Called at once with the current state, then on every sign-in and sign-out. */
    @Synchronized
    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        // The listener runs at once on the caller's thread while the lock is held, whereas
        // Firebase calls listeners on the main thread.
        listener.onAuthStateChanged(this)
    }

    @Synchronized
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        // Failures here are plain IllegalArgumentException or IllegalStateException, where
        // Firebase uses its own FirebaseAuth exception subclasses. Every Task is already complete
        // when returned.
        if (password.length < 6) return Tasks.forException(IllegalArgumentException("The password must be at least 6 characters"))
        if (findByEmail(email) != null) return Tasks.forException(IllegalStateException("The email address is already in use"))
        val user = FirebaseUser(newUid(), null, email, null)
        users += user
        passwords[user.uid] = password
        return signIn(user)
    }

    @Synchronized
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val user = findByEmail(email) ?: return Tasks.forException(IllegalStateException("There is no user for this email"))
        if (passwords[user.uid] != password) return Tasks.forException(IllegalArgumentException("The password is invalid"))
        return signIn(user)
    }

    /** Reads the Google ID token's claims (sub, email, name); the first sign-in creates the account. */
    @Synchronized
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val claims = try {
            // The token payload is only Base64-decoded, not verified as Firebase does. The uid is
            // "google-" plus the sub claim, not a Firebase-issued id.
            JSONObject(String(Base64.decode(credential.idToken.orEmpty().split(".")[1], Base64.URL_SAFE)))
        } catch (e: Exception) {
            return Tasks.forException(IllegalArgumentException("Invalid Google ID token"))
        }
        val uid = "google-" + claims.optString("sub")
        val user = users.firstOrNull { it.uid == uid }
            ?: FirebaseUser(uid, claims.optString("name").ifBlank { null }, claims.optString("email").ifBlank { null }, null).also { users += it }
        return signIn(user)
    }

    @Synchronized
    fun sendPasswordResetEmail(email: String): Task<Void> {
        if (findByEmail(email) == null) return Tasks.forException(IllegalStateException("There is no user for this email"))
        // This only logs, and unlike Firebase no email is sent.
        Log.i("FirebaseAuth", "Password reset email for $email")
        return Tasks.forResult(null)
    }

    @Synchronized
    fun signOut() {
        currentUser = null
        notifyListeners()
    }

    private fun signIn(user: FirebaseUser): Task<AuthResult> {
        currentUser = user
        notifyListeners()
        return Tasks.forResult(AuthResult(user))
    }

    private fun notifyListeners() {
        listeners.forEach { it.onAuthStateChanged(this) }
    }

    private fun findByEmail(email: String) = users.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    private fun newUid() = UUID.randomUUID().toString().replace("-", "").take(28)

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser internal constructor(val uid: String, displayName: String?, email: String?, val phoneNumber: String?) {
    var displayName: String? = displayName
        private set
    var email: String? = email
        private set

    fun updateProfile(request: UserProfileChangeRequest): Task<Void> {
        request.displayName?.let { displayName = it }
        return Tasks.forResult(null)
    }

    fun updateEmail(email: String): Task<Void> {
        this.email = email
        return Tasks.forResult(null)
    }
}

class AuthResult(val user: FirebaseUser?)

class AuthCredential internal constructor(internal val idToken: String?)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(idToken)
}

class UserProfileChangeRequest private constructor(val displayName: String?) {
    class Builder {
        private var displayName: String? = null

        fun setDisplayName(displayName: String?) = apply { this.displayName = displayName }

        fun build() = UserProfileChangeRequest(displayName)
    }
}
