/*
 * Sends a staged approval action to the server from a coroutine and writes the outcome into shared
 * screen state. On success it sets a result message, clears the pending action and bumps the
 * reload counter. On failure it stores the error text and leaves the pending action in place.
 */
package com.bravirel.agent.ui.supervisor

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.bravirel.agent.data.AccionAval
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.AvalesLogica
import com.bravirel.agent.data.avalarGasto

internal class EjecutarAccionAval(
    private val accion: AccionPendiente,
    private val apiClient: ApiClient,
    private val nota: String?,
    private val enviando: MutableState<Boolean>,
    private val resultado: MutableState<String?>,
    private val pendiente: MutableState<AccionPendiente?>,
    private val recarga: MutableIntState,
    private val errorAccion: MutableState<String?>
) {

    suspend fun ejecutar() {
        // The API calls already return a Result
        val resultadoLlamada = when (accion.accion) {
            AccionAval.AVALAR_GASTO -> apiClient.avalarGasto(accion.id, nota)
            // These calls take a non-null note, so a missing note is sent as an empty string. Only
            // expense endorsement passes null through.
            AccionAval.RECHAZAR_GASTO -> apiClient.rechazarGasto(accion.id, nota ?: "")
            AccionAval.AVALAR_GRACIA -> apiClient.avalarGracia(accion.id, true, nota ?: "")
            AccionAval.NO_AVALAR_GRACIA -> apiClient.avalarGracia(accion.id, false, nota ?: "")
        }
        // This runs before the fold, so the sending flag drops on success and on failure alike.
        enviando.value = false
        resultadoLlamada.fold(
            onSuccess = {
                resultado.value = AvalesLogica.mensajeResultado(accion.accion, accion.sujeto)
                pendiente.value = null
                recarga.intValue += 1
            },
            onFailure = {
                errorAccion.value = it.message ?: "No se pudo completar. Inténtalo de nuevo en un momento."
            }
        )
    }
}
