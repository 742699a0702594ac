package com.bravirel.agent.ui.cobro

import androidx.compose.runtime.MutableState

import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.CobrosLogica
import com.bravirel.agent.data.ColaCobros
import com.bravirel.agent.data.MontoEscrito
import com.bravirel.agent.data.PortfolioClient
import com.bravirel.agent.data.TasaCobroResult

import kotlinx.coroutines.CoroutineScope

/**
 * Consulta la tasa de la divisa seleccionada y el equivalente a cobrar.
 * Sin conexión usa la última tasa vista de esa divisa.
 *
 * [apiClient] El cliente de la API.
 * [installmentId] El identificador de la cuota de pago.
 * [selectedCurrency] La divisa seleccionada.
 * [isFetchingRate] Si se está consultando la tasa.
 * [cola] La cola de cobros.
 * [client] El cliente de la cartera.
 * [tasaResult] El resultado de la consulta de tasa.
 * [amountText] El monto a cobrar en la divisa seleccionada.
 * [rateError] El error de la consulta de tasa.
 * [tasaSinConexion] Si se usó la tasa guardada por falta de conexión.
 */
internal class ConsultarTasa(
    private val apiClient: ApiClient,
    private val installmentId: String,
    private val selectedCurrency: MutableState<String>,
    private val isFetchingRate: MutableState<Boolean>,
    private val cola: ColaCobros,
    private val client: PortfolioClient,
    private val tasaResult: MutableState<TasaCobroResult?>,
    private val amountText: MutableState<String>,
    private val rateError: MutableState<String?>,
    private val tasaSinConexion: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val resultado = apiClient.getTasaCobro(installmentId, selectedCurrency.value)
        // Set to false before either outcome is handled, so loading ends on success, on an
        // unusable rate and on any failure.
        isFetchingRate.value = false
        resultado
            .onSuccess { r ->
                tasaResult.value = r
                // Only an available, positive rate is remembered and applied; otherwise the amount
                // field keeps its previous text and only the error is set.
                if (r.available && r.efectiva > 0) {
                    // Se recuerda la tasa para usarla sin conexión
                    cola.guardarTasaVista(selectedCurrency.value, r.efectiva)
                    // Example: 20 USD due at a rate of 36.5 fills the field with 730, formatted by
                    // MontoEscrito.
                    amountText.value = MontoEscrito.paraCampo(client.amountDueUsd * r.efectiva)
                } else {
                    rateError.value = r.motivo ?: "La tasa no está disponible o está vencida"
                }
            }
            .onFailure { e ->
                if (CobrosLogica.esFalloDeRed(e)) {
                    tasaSinConexion.value = true
                    val ult = cola.tasaVista(selectedCurrency.value)
                    // Uses the last remembered rate for this currency; with none, the field is
                    // emptied rather than left with a stale amount.
                    amountText.value = if (ult != null) MontoEscrito.paraCampo(client.amountDueUsd * ult) else ""
                } else {
                    rateError.value = e.message ?: "No se pudo consultar la tasa"
                }
            }
    }
}
