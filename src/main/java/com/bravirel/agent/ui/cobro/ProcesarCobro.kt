package com.bravirel.agent.ui.cobro

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.CobroEnCola
import com.bravirel.agent.data.DatosCobro
import com.bravirel.agent.data.EnvioCobros
import com.bravirel.agent.data.ReciboPagoResult
import com.bravirel.agent.data.ResultadoCobro

import kotlinx.coroutines.CoroutineScope

/**
 * Registra el cobro con [EnvioCobros] y muestra el recibo, el cobro guardado
 * en la cola o el motivo del error.
 *
 * [context] El contexto que se está utilizando.
 * [apiClient] El cliente de la API.
 * [datos] Los datos del cobro.
 * [hayInternet] ¿Tiene conexión con el internet?
 * [isProcessing] ¿Está procesando?
 * [successReceipt] El resultado del recibo de pago exitoso.
 * [guardado] El cobro diferido de la cola.
 * [processingError] El mensaje de error que alteró el procesamiento de la
 * cobranza.
 */
internal class ProcesarCobro(
    private val context: Context,
    private val apiClient: ApiClient,
    private val datos: DatosCobro,
    private val hayInternet: State<Boolean>,
    private val isProcessing: MutableState<Boolean>,
    private val successReceipt: MutableState<ReciboPagoResult?>,
    private val guardado: MutableState<CobroEnCola?>,
    private val processingError: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Connectivity is read once here, so a change during the send does not affect this call.
        val resultado = EnvioCobros.cobrar(context, apiClient, datos, hayInternet.value)
        // Reset before the result is published, so every outcome ends the processing state.
        isProcessing.value = false
        // Each outcome sets exactly one state; Rechazado and NoCabe both show their motivo as the
        // processing error.
        when (resultado) {
            is ResultadoCobro.Asentado -> successReceipt.value = EnvioCobros.reciboDe(resultado, datos)
            is ResultadoCobro.Guardado -> guardado.value = resultado.cobro
            is ResultadoCobro.Rechazado -> processingError.value = resultado.motivo
            is ResultadoCobro.NoCabe -> processingError.value = resultado.motivo
        }
    }
}
