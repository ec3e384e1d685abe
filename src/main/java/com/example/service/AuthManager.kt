/*
 * Signs users in to Firebase Authentication with a Google ID token or with email and password,
 * creates accounts, and keeps each user's profile in a Firestore "users" document keyed by uid.
 * Callers observe four state flows: the Firebase user, the profile, a loading flag and an error
 * message. Sign-in, account creation, profile saves and profile fetches each run in a new
 * coroutine on the IO dispatcher, and completion callbacks run on the main dispatcher. The auth
 * state listener set up at construction starts a profile fetch whenever a user is present, while
 * saveUserProfile writes the document and only then publishes the profile, so both paths can
 * replace the profile flow's value.
 */
package com.example.service

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.example.R
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

class AuthManager(private val context: Context) {
    private val auth = FirebaseAuth.getInstance()
    /**
     * The database id comes from a string resource and is read on first use, so no Firestore
     * instance exists until the first profile read or write.
     */
    private val firestore: FirebaseFirestore by lazy {
        FirebaseFirestore.getInstance(context.getString(R.string.firestore_database_id))
    }

    private val _currentUser = MutableStateFlow<FirebaseUser?>(auth.currentUser)
    val currentUser: StateFlow<FirebaseUser?> = _currentUser.asStateFlow()

    /**
     * Built from whatever user Firebase has cached at construction; the placeholder values apply
     * only when no user is signed in, and isGuest is true exactly in that case.
     */
    private val _userProfile = MutableStateFlow(UserProfileData(
        userId = auth.currentUser?.uid ?: "",
        displayName = auth.currentUser?.displayName ?: "SMS Operator",
        email = auth.currentUser?.email ?: "operator@mailhost.example",
        phoneNumber = auth.currentUser?.phoneNumber ?: "+1 (555) 019-2831",
        companyName = "Enterprise Messaging",
        isGuest = auth.currentUser == null
    ))
    val userProfile: StateFlow<UserProfileData> = _userProfile.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _authError = MutableStateFlow<String?>(null)
    val authError: StateFlow<String?> = _authError.asStateFlow()

    init {
        // Firebase calls this listener once on registration and again on each sign-in or sign-out.
        // It only fetches a profile when a user is present; resetting the profile on sign-out is
        // left to signOut.
        auth.addAuthStateListener { firebaseAuth ->
            val user = firebaseAuth.currentUser
            _currentUser.value = user
            if (user != null) {
                fetchUserProfile(user.uid)
            }
        }
    }

    fun clearError() {
        _authError.value = null
    }

    fun signInWithGoogle(activity: Activity, onComplete: () -> Unit) {
        // A missing resource makes getString throw, so the error is reported and the method
        // returns before the loading flag is raised.
        val webClientId = try {
            context.getString(R.string.default_web_client_id)
        } catch (e: Exception) {
            _authError.value = "Google Web Client ID missing"
            return
        }

        val credentialManager = CredentialManager.create(activity)
        val googleIdOption = GetSignInWithGoogleOption.Builder(webClientId).build()
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()

        // Set on the caller's thread before the coroutine starts, so observers see loading at
        // once.
        _isLoading.value = true
        _authError.value = null

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val result = credentialManager.getCredential(activity, request)
                val credential = result.credential
                // Only a Google ID token credential is accepted; any other credential type sets an
                // error and onComplete is not called.
                if (credential is CustomCredential && credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                    val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.data)
                    val idToken = googleIdTokenCredential.idToken
                    // The second argument is the access token, which this sign-in does not supply.
                    val firebaseCredential = GoogleAuthProvider.getCredential(idToken, null)
                    
                    val authResult = auth.signInWithCredential(firebaseCredential).await()
                    val firebaseUser = authResult.user
                    if (firebaseUser != null) {
                        // A returning user's stored phone and company are kept: Google gives neither.
                        val stored = runCatching { firestore.collection("users").document(firebaseUser.uid).get().await() }.getOrNull()
                        val profile = UserProfileData(
                            userId = firebaseUser.uid,
                            displayName = firebaseUser.displayName ?: "Google User",
                            email = firebaseUser.email ?: "",
                            phoneNumber = stored?.getString("phoneNumber") ?: firebaseUser.phoneNumber ?: "",
                            companyName = stored?.getString("companyName") ?: "SMS Agent Team",
                            isGuest = false
                        )
                        // A failed Firestore read or write is caught here, so sign-in still
                        // completes. The profile flow then keeps whatever the auth listener's
                        // fetch produced.
                        runCatching { saveUserProfile(profile) }
                    }
                    // Reached even when authResult has no user or the profile save failed, so
                    // onComplete signals that Firebase sign-in finished, not that the profile was
                    // stored.
                    withContext(Dispatchers.Main) {
                        _isLoading.value = false
                        onComplete()
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        _isLoading.value = false
                        _authError.value = "Unsupported credential returned"
                    }
                }
            } catch (e: GetCredentialCancellationException) {
                Log.w("AuthManager", "Google Sign-In cancelled", e)
                withContext(Dispatchers.Main) {
                    _isLoading.value = false
                }
            } catch (e: Exception) {
                Log.e("AuthManager", "Google Sign-In failed", e)
                withContext(Dispatchers.Main) {
                    _isLoading.value = false
                    _authError.value = e.localizedMessage ?: "Sign in failed"
                }
            }
        }
    }

    fun signInWithEmail(email: String, pass: String, onComplete: () -> Unit) {
        if (email.isBlank() || pass.isBlank()) {
            _authError.value = "Please enter email and password"
            return
        }
        
        _isLoading.value = true
        _authError.value = null
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val result = auth.signInWithEmailAndPassword(email.trim(), pass).await()
                // The fetch runs in its own coroutine and is not awaited, so onComplete can run
                // before the profile flow holds the Firestore values.
                result.user?.let { user ->
                    fetchUserProfile(user.uid)
                }
                withContext(Dispatchers.Main) {
                    _isLoading.value = false
                    onComplete()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    _isLoading.value = false
                    _authError.value = e.localizedMessage ?: "Login failed"
                }
            }
        }
    }

    fun createAccount(name: String, email: String, pass: String, phone: String, company: String, onComplete: () -> Unit) {
        // The length check counts raw characters: "abc12" (5) is rejected and "abc123" (6)
        // accepted. A blank email is rejected with the same message.
        if (email.isBlank() || pass.length < 6) {
            _authError.value = "Password must be at least 6 characters"
            return
        }

        _isLoading.value = true
        _authError.value = null
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val result = auth.createUserWithEmailAndPassword(email.trim(), pass).await()
                val user = result.user
                if (user != null) {
                    val cleanName = name.ifBlank { "SMS Operator" }
                    val updateReq = UserProfileChangeRequest.Builder()
                        .setDisplayName(cleanName)
                        .build()
                    // The Firebase display name is set before the Firestore write. If that write
                    // throws, the catch below reports the error even though the account already
                    // exists.
                    user.updateProfile(updateReq).await()

                    val profile = UserProfileData(
                        userId = user.uid,
                        displayName = cleanName,
                        email = email.trim(),
                        phoneNumber = phone.ifBlank { "+1 (555) 019-2831" },
                        companyName = company.ifBlank { "SMS Agent Pro" },
                        isGuest = false
                    )
                    saveUserProfile(profile)
                }
                withContext(Dispatchers.Main) {
                    _isLoading.value = false
                    onComplete()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    _isLoading.value = false
                    _authError.value = e.localizedMessage ?: "Account creation failed"
                }
            }
        }
    }

    fun updateProfile(displayName: String, phoneNumber: String, companyName: String, onComplete: () -> Unit) {
        // With no signed-in user it returns without editing the profile, setting an error or
        // calling onComplete.
        auth.currentUser?.uid ?: return
        val updatedProfile = _userProfile.value.copy(
            displayName = displayName,
            phoneNumber = phoneNumber,
            companyName = companyName
        )
        // The flow shows the edited values before the save starts; if the save throws, they remain
        // in place and only the error is reported.
        _userProfile.value = updatedProfile

        CoroutineScope(Dispatchers.IO).launch {
            try {
                saveUserProfile(updatedProfile)
                // Update Firebase display name too
                auth.currentUser?.updateProfile(
                    UserProfileChangeRequest.Builder().setDisplayName(displayName).build()
                )?.await()
                withContext(Dispatchers.Main) {
                    onComplete()
                }
            } catch (e: Exception) {
                // A failed save or display-name update lands here: the error is shown and
                // onComplete is not called.
                Log.e("AuthManager", "Failed to update profile", e)
                withContext(Dispatchers.Main) {
                    _authError.value = e.localizedMessage ?: "Profile update failed"
                }
            }
        }
    }

    /**
     * Writes the profile document and, once the write succeeds, publishes the profile to
     * observers.
     */
    private suspend fun saveUserProfile(profile: UserProfileData) {
        try {
            val data = mapOf(
                "userId" to profile.userId,
                "displayName" to profile.displayName,
                "email" to profile.email,
                "phoneNumber" to profile.phoneNumber,
                "companyName" to profile.companyName,
                "updatedAt" to System.currentTimeMillis()
            )
            // Merge keeps any other fields already in the document; updatedAt is overwritten with
            // epoch milliseconds on every save.
            firestore.collection("users").document(profile.userId)
                .set(data, SetOptions.merge()).await()
            _userProfile.value = profile
        } catch (e: Exception) {
            Log.w("AuthManager", "Firestore profile save note: ${e.message}")
            // Rethrown, so the caller reports the failure instead of success.
            throw e
        }
    }

    /**
     * Fire-and-forget read of the user's document; a failed read is only logged and the profile
     * flow keeps its previous value.
     */
    private fun fetchUserProfile(userId: String) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val document = firestore.collection("users").document(userId).get().await()
                if (document.exists()) {
                    // Each field falls back from the document to the signed-in Firebase user to a
                    // fixed default.
                    val name = document.getString("displayName") ?: auth.currentUser?.displayName ?: "SMS Operator"
                    val email = document.getString("email") ?: auth.currentUser?.email ?: ""
                    val phone = document.getString("phoneNumber") ?: auth.currentUser?.phoneNumber ?: ""
                    // Company has no Firebase user fallback, since Firebase users carry no such
                    // field.
                    val company = document.getString("companyName") ?: "SMS Agent Pro"
                    // A fetch that ends after sign-out leaves the guest profile in place.
                    if (auth.currentUser?.uid == userId) _userProfile.value = UserProfileData(userId, name, email, phone, company, false)
                } else {
                    // With no stored document, the profile is built from the Firebase user alone.
                    val name = auth.currentUser?.displayName ?: "SMS Operator"
                    val email = auth.currentUser?.email ?: ""
                    val phone = auth.currentUser?.phoneNumber ?: ""
                    if (auth.currentUser?.uid == userId) _userProfile.value = UserProfileData(userId, name, email, phone, "SMS Agent Pro", false)
                }
            } catch (e: Exception) {
                Log.w("AuthManager", "Firestore read exception", e)
            }
        }
    }

    fun signOut(onComplete: () -> Unit) {
        auth.signOut()
        // Set directly instead of waiting for the auth listener, so observers see the sign-out
        // before onComplete runs.
        _currentUser.value = null
        _userProfile.value = UserProfileData(
            displayName = "Guest Operator",
            email = "offline@mailhost.example",
            phoneNumber = "+1 (555) 019-2831",
            companyName = "Local Device",
            isGuest = true
        )
        // Runs synchronously on the caller's thread, unlike the other callbacks, which are posted
        // to the main dispatcher.
        onComplete()
    }
}
