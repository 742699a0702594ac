package com.bravirel.agent

import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** Aviso de sesión vencida: si la sesión venció estando dentro, se cierra la
 *  sesión y se avisa con un mensaje. */
internal class SesionVencidaAviso(
    private val activity: MainActivity,
    private val sesionVencida: State<Long>, private val isLoggedIn: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        // Requiring isLoggedIn makes the message show once per expiry, since the next line clears
        // it before the toast.
        if (sesionVencida.value > 0 && isLoggedIn.value) {
            isLoggedIn.value = false
            Toast.makeText(activity, "Tu sesión terminó. Entra de nuevo para seguir.", Toast.LENGTH_LONG).show()
        }
    }
}
