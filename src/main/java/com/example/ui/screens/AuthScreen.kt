package com.example.ui.screens

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.service.AuthManager
import com.example.ui.viewmodel.BulkSmsViewModel

private enum class AuthMode { SignIn, Register, Verify, Forgot, Reset }

/**
 * Sign in to the account server, register (then the emailed code), reset a forgotten password, or
 * continue with Google. Once a session exists the app itself moves on to Home.
 */
@Composable
fun AuthScreen(viewModel: BulkSmsViewModel, authManager: AuthManager) {
    var mode by rememberSaveable { mutableStateOf(AuthMode.SignIn) }
    var identifier by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var fullName by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var referral by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    val googleLoading by authManager.isLoading.collectAsState()
    val googleError by authManager.authError.collectAsState()
    val activity = LocalContext.current as? Activity
    val toVerify = { pending: String -> email = pending; code = ""; mode = AuthMode.Verify }

    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("📨 Bulk SMS Agent", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        when (mode) {
            AuthMode.SignIn -> {
                AuthField("Email or phone", identifier) { identifier = it }
                AuthField("Password", password, password = true) { password = it }
                Button(onClick = {
                    viewModel.loginWithHostinger(identifier.trim(), password) { _, unverified, pending, _ ->
                        if (unverified) toVerify(pending ?: identifier.trim())
                    }
                }, Modifier.fillMaxWidth()) { Text("Sign In") }
                TextButton(onClick = { mode = AuthMode.Register }) { Text("Create account") }
                TextButton(onClick = { email = identifier.trim(); mode = AuthMode.Forgot }) { Text("Forgot password?") }
                HorizontalDivider()
                OutlinedButton(
                    onClick = { activity?.let { authManager.signInWithGoogle(it) {} } },
                    enabled = !googleLoading, modifier = Modifier.fillMaxWidth()
                ) {
                    if (googleLoading) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    else Text("Continue with Google")
                }
                googleError?.let { Text("⚠️ $it", color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
            }
            AuthMode.Register -> {
                AuthField("Full name", fullName) { fullName = it }
                AuthField("Email", email, KeyboardType.Email) { email = it }
                AuthField("Phone", phone, KeyboardType.Phone) { phone = it }
                AuthField("Password", password, password = true) { password = it }
                AuthField("Referral code (optional)", referral) { referral = it }
                Button(onClick = {
                    viewModel.registerWithHostinger(fullName.trim(), email.trim(), phone.trim(), password, referral.trim().ifBlank { null }) { ok, pending, _ ->
                        if (ok) toVerify(pending ?: email.trim())
                    }
                }, Modifier.fillMaxWidth()) { Text("Register") }
                TextButton(onClick = { mode = AuthMode.SignIn }) { Text("Back to sign in") }
            }
            AuthMode.Verify -> {
                Text("✉️ Enter the code sent to $email", fontSize = 13.sp)
                AuthField("Verification code", code, KeyboardType.Number) { code = it }
                Button(onClick = { viewModel.verifyEmailWithHostinger(email, code.trim()) { _, _ -> } }, Modifier.fillMaxWidth()) {
                    Text("Verify")
                }
                TextButton(onClick = { viewModel.resendVerificationCode(email) {} }) { Text("Resend code") }
                TextButton(onClick = { mode = AuthMode.SignIn }) { Text("Back to sign in") }
            }
            AuthMode.Forgot -> {
                AuthField("Email", email, KeyboardType.Email) { email = it }
                Button(onClick = {
                    viewModel.requestPasswordReset(email.trim()) { ok, _ -> if (ok) { code = ""; password = ""; mode = AuthMode.Reset } }
                }, Modifier.fillMaxWidth()) { Text("Send reset code") }
                TextButton(onClick = { mode = AuthMode.SignIn }) { Text("Back to sign in") }
            }
            AuthMode.Reset -> {
                Text("✉️ Enter the reset code sent to $email", fontSize = 13.sp)
                AuthField("Reset code", code, KeyboardType.Number) { code = it }
                AuthField("New password", password, password = true) { password = it }
                Button(onClick = {
                    viewModel.confirmPasswordReset(email.trim(), code.trim(), password) { ok, _ ->
                        if (ok) { identifier = email.trim(); password = ""; mode = AuthMode.SignIn }
                    }
                }, Modifier.fillMaxWidth()) { Text("Set new password") }
                TextButton(onClick = { mode = AuthMode.SignIn }) { Text("Back to sign in") }
            }
        }
    }
}

@Composable
private fun AuthField(
    label: String,
    value: String,
    keyboard: KeyboardType = KeyboardType.Text,
    password: Boolean = false,
    onChange: (String) -> Unit
) {
    OutlinedTextField(
        value = value, onValueChange = onChange, label = { Text(label) }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = if (password) KeyboardType.Password else keyboard),
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth()
    )
}
