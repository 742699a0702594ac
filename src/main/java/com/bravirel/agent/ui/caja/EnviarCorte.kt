/*
 * Sends the amount from the Enviar action and an optional closing note through
 * apiClient.enviarCorte, then updates the screen's Compose states depending on whether the Result
 * succeeded. Both outcomes set entregando back to false and clear montoConfirmado. Only on success
 * are the delivery dialog closed, the typed amount emptied, resultadoCorte stored and the cash
 * summary reloaded with loadCaja. On failure the dialog is left as it was and errorEntrega gets
 * the exception message.
 */
package com.bravirel.agent.ui.caja

import androidx.compose.runtime.MutableState
import com.google.gson.Gson
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.CashBalance
import com.bravirel.agent.data.CobrosDelDia
import com.bravirel.agent.data.CopiaSinConexion
import com.bravirel.agent.data.CorteACiegasLogica
import com.bravirel.agent.data.MiCorte
import com.bravirel.agent.data.ResultadoCorte
import kotlinx.coroutines.CoroutineScope

/**
 * Envía el corte al servidor y refresca el resumen. Actualiza estados según respuesta.
 */
suspend fun enviarCorte(
    apiClient: ApiClient,
    accion: CorteACiegasLogica.Accion.Enviar,
    notaCierre: MutableState<String>,
    entregando: MutableState<Boolean>,
    showEntregaDialog: MutableState<Boolean>,
    montoEntrega: MutableState<String>,
    montoConfirmado: MutableState<Double?>,
    resultadoCorte: MutableState<ResultadoCorte?>,
    coroutineScope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    miCorte: MutableState<MiCorte?>,
    cashBalance: MutableState<CashBalance?>,
    ultimoDatoMs: MutableState<Long?>,
    cajaGuardadaMs: MutableState<Long?>,
    copia: CopiaSinConexion,
    miId: String,
    gson: Gson,
    cobrosHoy: MutableState<CobrosDelDia?>,
    errorEntrega: MutableState<String?>
) {
    val monto = accion.monto
    // A blank or whitespace-only note is sent as null rather than as an empty string, so "   "
    // becomes null and " ok " becomes "ok".
    val nota = notaCierre.value.trim().ifBlank { null }
    // fold runs exactly one branch; a failure without a message shows the fixed Spanish fallback
    // text instead.
    apiClient.enviarCorte(monto, nota).fold(
        onSuccess = { resultado ->
            entregando.value = false
            showEntregaDialog.value = false
            montoEntrega.value = ""
            montoConfirmado.value = null
            resultadoCorte.value = resultado
            loadCaja(coroutineScope, isLoading, errorMessage, apiClient, miCorte, cashBalance, ultimoDatoMs, cajaGuardadaMs, copia, miId, gson, cobrosHoy)
        },
        onFailure = { e ->
            entregando.value = false
            montoConfirmado.value = null
            errorEntrega.value = e.message ?: "No se pudo enviar el corte"
        }
    )
}
