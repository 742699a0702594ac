package com.bravirel.agent.ui.supervisor

import androidx.compose.runtime.MutableState
import com.bravirel.agent.data.AsignacionRuta
import kotlinx.coroutines.CoroutineScope

// Anular la visita con el motivo indicado; al terminar se cierra el diálogo
// y se avisa, o se informa el error.
internal class AnularVisita(private val estado: EstadoDelAsesor, private val asignacion: AsignacionRuta, private val motivo: String, private val recarga: Int, private val anularA: MutableState<AsignacionRuta?>, private val alTerminar: (String) -> Unit) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Without an asignacionId nothing is sent, the dialog stays open and alTerminar is not
        // called.
        val asignacionId = asignacion.asignacionId ?: return
        val resultado = estado.anular(asignacionId, motivo, recarga)
        val e = resultado.exceptionOrNull()
        if (e == null) {
            // Clearing anularA closes the dialog, and only on success.
            anularA.value = null
            estado.aviso = "Visita a ${asignacion.cliente ?: "el cliente"} anulada."
        } else {
            // On failure the dialog stays open; a null message gets a default text.
            alTerminar(e.message ?: "No se pudo anular la visita")
        }
    }
}
