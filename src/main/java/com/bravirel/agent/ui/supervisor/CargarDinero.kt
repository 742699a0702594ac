package com.bravirel.agent.ui.supervisor

import kotlinx.coroutines.CoroutineScope

// Carga el dinero del asesor para la opción elegida.
internal class CargarDinero(private val estado: EstadoDelAsesor, private val opcion: Int, private val recarga: Int) : suspend (CoroutineScope) -> Unit {
    /**
     * The coroutine scope is ignored; the call suspends in the caller's coroutine.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        estado.cargarDinero(opcion, recarga)
    }
}
