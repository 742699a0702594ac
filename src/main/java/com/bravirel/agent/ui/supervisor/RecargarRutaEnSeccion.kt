package com.bravirel.agent.ui.supervisor

import kotlinx.coroutines.CoroutineScope

// Vuelve a cargar la ruta del asesor.
internal class RecargarRutaEnSeccion(private val estado: EstadoDelAsesor, private val recarga: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The second cargarRuta argument is always true here, as in RecargarRutaSeccion.
        estado.cargarRuta(recarga,true)
    }
}
