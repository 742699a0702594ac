package com.bravirel.agent.ui.supervisor

import androidx.compose.runtime.MutableState

import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.AsesorCortes
import com.bravirel.agent.data.Discrepancia
import com.bravirel.agent.data.EntregaPendiente

/**
 * Pide el corte Z con el motivo escrito; si sale bien avisa, cierra el dialogo
 * y recarga las entregas, si no muestra el error.
 */
internal suspend fun entregasPedirCorteZ(
    client: ApiClient,
    id: String,
    motivo: MutableState<String>,
    avisoCorte: MutableState<String?>,
    enviando: MutableState<Boolean>,
    pedirZ: MutableState<Boolean>,
    cargando: MutableState<Boolean>,
    lista: MutableState<List<EntregaPendiente>>,
    error: MutableState<String?>,
    discrepancias: MutableState<List<Discrepancia>>,
    cortes: MutableState<List<AsesorCortes>>,
    errorZ: MutableState<String?>,
) {
    val res = client.pedirCorteZ(id, motivo.value.trim())
    // On failure only the error and the sending flag change, so the dialog stays open with the
    // typed motive for a retry.
    res.exceptionOrNull()?.let { errorZ.value = it.message ?: "No se pudo pedir el corte Z"; enviando.value = false; return }
    avisoCorte.value = res.getOrThrow().mensaje ?: "Corte Z pedido."
    enviando.value = false
    pedirZ.value = false
    // The list is reloaded only after a success, once the dialog is closed.
    recargarEntregas(client, cargando, lista, error, discrepancias, cortes)
}
