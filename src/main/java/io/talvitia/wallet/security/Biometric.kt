package io.talvitia.wallet.security

import android.content.Context
import android.content.ContextWrapper
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * The authenticators this device can use for a quick unlock, strongest first (biometric or the
 * screen-lock credential); null when none is set up, which leaves the PIN alone.
 */
fun convenientAuthenticators(context: Context): Int? {
    val manager = BiometricManager.from(context)
    return listOf(BIOMETRIC_STRONG or DEVICE_CREDENTIAL, BIOMETRIC_STRONG, BIOMETRIC_WEAK)
        .firstOrNull { manager.canAuthenticate(it) == BiometricManager.BIOMETRIC_SUCCESS }
}

fun biometricAvailable(context: Context): Boolean = convenientAuthenticators(context) != null

/** Shows the system prompt; [onResult] on success, [onError] with the system's message otherwise. */
fun promptBiometric(
    activity: FragmentActivity,
    title: String,
    allowedAuthenticators: Int,
    onResult: () -> Unit,
    onError: (String) -> Unit,
) {
    val callback = object : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onResult()
        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = onError(errString.toString())
    }
    val info = BiometricPrompt.PromptInfo.Builder()
        .setTitle(title)
        .setAllowedAuthenticators(allowedAuthenticators)
        // Without the device credential the prompt needs its own way out: back to the PIN.
        .apply { if (allowedAuthenticators and DEVICE_CREDENTIAL == 0) setNegativeButtonText("使用 PIN") }
        .build()
    BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback).authenticate(info)
}

/** The FragmentActivity hosting this composition, or null (the biometric prompt needs one). */
@Composable
fun rememberFragmentActivity(): FragmentActivity? {
    val context = LocalContext.current
    return remember(context) {
        var c: Context? = context
        while (c is ContextWrapper && c !is FragmentActivity) c = c.baseContext
        c as? FragmentActivity
    }
}
