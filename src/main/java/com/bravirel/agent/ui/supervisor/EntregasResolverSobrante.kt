package com.bravirel.agent.ui.supervisor

import androidx.compose.runtime.MutableState

import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.AsesorCortes
import com.bravirel.agent.data.Discrepancia
import com.bravirel.agent.data.EntregaPendiente
import com.bravirel.agent.data.SobranteAbierto

/**
 * Aclara el sobrante abierto del asesor con el tipo y la nota dados; si sale bien
 * avisa, cierra el dialogo y recarga las entregas, si no muestra el error.
 */
internal suspend fun entregasResolverSobrante(
    client: ApiClient,
    abierto: SobranteAbierto,
    tipo: String,
    nota: MutableState<String>,
    asesor: AsesorCortes,
    avisoCorte: MutableState<String?>,
    enviando: MutableState<Boolean>,
    resolverSobranteEn: MutableState<Pair<AsesorCortes, SobranteAbierto>?>,
    cargando: MutableState<Boolean>,
    lista: MutableState<List<EntregaPendiente>>,
    error: MutableState<String?>,
    discrepancias: MutableState<List<Discrepancia>>,
    listaCortes: MutableState<List<AsesorCortes>>,
    errorS: MutableState<String?>,
) {
    // A null corteId is sent as an empty string instead of stopping the call.
    val res = client.resolverSobrante(abierto.corteId ?: "", tipo, nota.value.trim())
    // On failure the dialog stays open and the note is kept; only the error and the sending flag
    // change.
    res.exceptionOrNull()?.let { errorS.value = it.message ?: "No se pudo aclarar el sobrante"; enviando.value = false; return }
    avisoCorte.value = "Sobrante de ${asesor.nombre ?: "el asesor"} aclarado."
    enviando.value = false
    // Clearing the pair closes the dialog; the reload follows only on success.
    resolverSobranteEn.value = null
    recargarEntregas(client, cargando, lista, error, discrepancias, listaCortes)
}
