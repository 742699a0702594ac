package com.bravirel.agent.ui.perfil

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.bravirel.agent.data.ActivoMio

/**
 * Corre la llamada al backend y deja el mensaje que debe ver la persona, sea el que
 * dijo el servidor, sea uno que nosotros aseguramos.
 */
internal suspend fun confirmarYActualizarActivo(
    confirmar: (suspend (String) -> Result<String>)?,
    id: String,
    avisoBueno: MutableState<String?>,
    recargaLocal: MutableIntState,
    avisoMalo: MutableState<String?>,
    confirmando: MutableState<Boolean>,
    paraConfirmar: MutableState<ActivoMio?>
) {
    // A null confirmar makes no call and ends as a failure carrying the same fallback text used
    // below.
    val respuesta = when {
        confirmar == null -> Result.failure(
            IllegalStateException("No se pudo guardar tu confirmación. Inténtalo de nuevo en un momento.")
        )
        else -> confirmar(id)
    }
    val error = respuesta.exceptionOrNull()
    when {
        error == null -> {
            // `getOrThrow()` y no `getOrNull()`: el `when` no estrechó el `Result`
            // con el `else`, y aquí ya no puede ser el error.
            avisoBueno.value = respuesta.getOrThrow()
            // Bumped only on success; a failure leaves the counter as it was.
            recargaLocal.intValue++
        }
        else -> avisoMalo.value = error.message
            ?: "No se pudo guardar tu confirmación. Inténtalo de nuevo en un momento."
    }
    // Runs after either outcome, closing the pending confirmation.
    confirmando.value = false
    paraConfirmar.value = null
}
