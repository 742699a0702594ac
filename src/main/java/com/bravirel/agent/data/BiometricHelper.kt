/*
 * Wraps the AndroidX biometric library for a quick-login fingerprint prompt. canAuthenticate
 * reports whether weak biometrics are usable, and authenticate shows the prompt and reports the
 * outcome through the caller's callbacks.
 */
package com.bravirel.agent.data

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.bravirel.agent.R

object BiometricHelper {

    fun canAuthenticate(activity: FragmentActivity): Boolean {
        val biometricManager = BiometricManager.from(activity)
        // True only when the device reports success for the BIOMETRIC_WEAK class; any other status
        // gives false.
        return biometricManager.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_WEAK
        ) == BiometricManager.BIOMETRIC_SUCCESS
    }

    fun authenticate(
        activity: FragmentActivity,
        title: String = "Acceso rápido a ${activity.getString(R.string.app_name)}",
        subtitle: String = "Verifica tu huella para ingresar a tu cartera",
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        // The main executor makes the callbacks run on the main thread.
        val executor = ContextCompat.getMainExecutor(activity)
        val biometricPrompt = BiometricPrompt(
            activity,
            executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    onSuccess()
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    // Si el usuario cancela, no mostramos error ruidoso
                    if (errorCode != BiometricPrompt.ERROR_USER_CANCELED &&
                        errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                        onError(errString.toString())
                    }
                }

                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    // Each rejected finger triggers this, so onError can be called several times
                    // before a final result.
                    onError("Huella no reconocida. Intenta de nuevo.")
                }
            }
        )

        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setNegativeButtonText("Cancelar")
            .build()

        biometricPrompt.authenticate(promptInfo)
    }
}
