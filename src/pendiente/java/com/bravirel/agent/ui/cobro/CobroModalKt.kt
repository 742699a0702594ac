package com.bravirel.agent.ui.cobro

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.CobroEnCola
import com.bravirel.agent.data.ColaCobros
import com.bravirel.agent.data.ParametrosAsesor
import com.bravirel.agent.data.PortfolioClient
import com.bravirel.agent.data.ReciboPagoResult
import com.bravirel.agent.data.SaldoACobrar
import com.bravirel.agent.data.SessionManager
import com.bravirel.agent.data.TasaCobroResult
import com.bravirel.agent.ui.comun.zionAreaSeguraDialogo
import com.bravirel.agent.ui.theme.zionCardBg
import kotlinx.coroutines.CoroutineScope

/**
 * Reading state.value inside a composable subscribes that composable to the state, so a change
 * recomposes every caller of these readers.
 */
internal fun readText2(state: MutableState<String>): String = state.value

private fun readText6(state: MutableState<String>): String = state.value

private fun readText9(state: MutableState<String>): String = state.value

private fun readText12(state: MutableState<String>): String = state.value

private fun readFlag15(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing the value recomposes everything that read this state.
 */
internal fun writeFlag16(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTasa18(state: MutableState<TasaCobroResult>): TasaCobroResult = state.value

private fun readText21(state: MutableState<String>): String = state.value

private fun readSaldo24(state: MutableState<SaldoACobrar>): SaldoACobrar = state.value

private fun readFlag27(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag28(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText30(state: MutableState<String>): String = state.value

private fun readRecibo33(state: MutableState<ReciboPagoResult?>): ReciboPagoResult? = state.value

private fun readCobro36(state: MutableState<CobroEnCola?>): CobroEnCola? = state.value

private fun readFlag42(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag43(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag45(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag46(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText48(state: MutableState<String>): String = state.value

@Composable
fun cobroModalContent(
    reciboState: MutableState<ReciboPagoResult?>,
    cobroState: MutableState<CobroEnCola?>,
    portfolioClient: PortfolioClient,
    apiClient: ApiClient,
    context: Context,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    montoState: MutableState<String>,
    referenciaState: MutableState<String>,
    tasaState: MutableState<TasaCobroResult?>,
    tasaValue: State<TasaCobroResult?>,
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    asesor: ParametrosAsesor?,
    sucursal: String,
    sessionManager: SessionManager,
    cobros: ColaCobros,
    scope: CoroutineScope,
    saldoState: MutableState<SaldoACobrar?>,
    procesandoState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    mensajeState: MutableState<String?>,
    pendientes: List<CobroEnCola>,
    mostrarState: MutableState<Boolean>,
    confirmadoState: MutableState<Boolean>,
    cargandoState: MutableState<Boolean>,
    tasaLoadingState: MutableState<Boolean?>,
    referenciaErrorState: MutableState<String?>,
    montoErrorState: MutableState<String?>,
    reciboResultState: MutableState<ReciboPagoResult?>
) {
    // La ventana del diálogo se redimensiona cuando aparece el teclado.
    val window = (LocalView.current.parent as? DialogWindowProvider)?.window
    // Runs on every recomposition. The window is null when the view's parent is not a
    // DialogWindowProvider, and then no input mode is set.
    window?.setSoftInputMode(
        android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
    )

    // TopCenter keeps the card at the top when its height shrinks to fit its content.
    Box(
        modifier = Modifier.fillMaxSize().zionAreaSeguraDialogo(),
        contentAlignment = Alignment.TopCenter
    ) {
        // Padding comes after the width fraction, so the 24 dp top and bottom space sits outside
        // the card and reduces the height the fraction below applies to.
        Card(
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .padding(vertical = 24.dp)
                .then(
                    // Sin recibo ni cobro en cola, la altura de la tarjeta se
                    // limita según la altura de la pantalla.
                    if (readRecibo33(reciboState) == null && readCobro36(cobroState) == null) {
                        // The fraction applies to the height left after padding. A box 800 dp tall
                        // gives (800 − 48) × 0.62 ≈ 466 dp. Screens under 700 dp use almost all of
                        // the space instead.
                        Modifier.fillMaxHeight(if (LocalConfiguration.current.screenHeightDp < 700) 0.97f else 0.62f)
                    } else {
                        // With a receipt or a queued charge, the card takes its content's height.
                        Modifier
                    }
                ),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = zionCardBg),
        ) {
            // Here `this` is the Card's ColumnScope, passed so the body can use column-scoped
            // modifiers.
            cobroModalCardBody(
                reciboState, portfolioClient, apiClient, context,
                onDismiss, onConfirm, montoState, referenciaState, tasaState, cobroState,
                tasaValue, keyboardController, focusManager, asesor, sucursal, sessionManager,
                cobros, scope, saldoState, procesandoState, errorState, mensajeState,
                pendientes, mostrarState, confirmadoState, cargandoState, tasaLoadingState,
                referenciaErrorState, montoErrorState, reciboResultState, this
            )
        }
    }
}
