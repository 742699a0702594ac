package com.bravirel.agent.ui.supervisor

import kotlinx.coroutines.CoroutineScope

// Recarga de la ruta de la sección.
internal class RecargarRutaSeccion(private val estado: EstadoDelAsesor, private val recarga: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Same call as RecargarRutaEnSeccion; the second argument is always true.
        estado.cargarRuta(recarga,true)
    }
}
