/*
 * Suspends until the server call that records a visit result, note and date for the visit's client
 * returns a result. On success it clears the open visit, shows the server's message as a normal
 * notice and passes all the shared route state to scope.cargar to reload. On failure it shows an
 * error notice and leaves the visit state untouched.
 */
package com.bravirel.agent.ui.ruta

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.ColaCobros
import com.bravirel.agent.data.CopiaSinConexion
import com.bravirel.agent.data.EquipoSinVerificar
import com.bravirel.agent.data.LocationHelper
import com.bravirel.agent.data.RutaDelDia
import com.bravirel.agent.data.VisitaRuta
import kotlinx.coroutines.CoroutineScope

/** Registra la visita con la última ubicación conocida; si sale bien, cierra el diálogo y recarga la ruta. */
internal suspend fun registrarVisitaYCargar(
    context: Context, apiClient: ApiClient, visita: VisitaRuta,
    resultado: String, nota: String, fecha: String,
    visitaA: MutableState<VisitaRuta?>, avisoEsError: MutableState<Boolean>,
    aviso: MutableState<String?>, scope: CoroutineScope, cargando: MutableState<Boolean>,
    ruta: MutableState<RutaDelDia?>, hayInternet: State<Boolean>, copia: CopiaSinConexion,
    idUsuario: String, rutaGuardadaMs: MutableState<Long>, error: MutableState<String?>,
    rutaMs: MutableState<Long>, cobros: ColaCobros, cloudPorVerificar: MutableState<List<EquipoSinVerificar>>
) {
    // With no last known location, both lat and lng become null, and the visit is still sent
    // without coordinates.
    val (lat, lng) = LocationHelper.getLastKnownLocation(context)?.let { it.latitude to it.longitude } ?: (null to null)
    apiClient.registrarVisita(visita.clientId, resultado, nota, fecha, lat, lng)
        .onSuccess { mensaje ->
            visitaA.value = null
            // Reset, because a previous notice may have been an error and the flag would otherwise
            // stay true.
            avisoEsError.value = false
            aviso.value = mensaje
            // The reload goes through the caller's scope, so it uses the same state holders the
            // screen reads.
            scope.cargar(cargando, context, apiClient, ruta, hayInternet, copia, idUsuario, rutaGuardadaMs, error, rutaMs, cobros, cloudPorVerificar)
        }
        .onFailure { avisoEsError.value = true; aviso.value = it.message ?: "No se pudo registrar la visita" }
}
