package com.bravirel.agent.ui.cobro

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.ColaCobros
import com.bravirel.agent.data.DatosCobro
import com.bravirel.agent.data.LocationHelper
import com.bravirel.agent.data.MontoEscrito
import com.bravirel.agent.data.Montos
import com.bravirel.agent.data.PortfolioClient
import com.bravirel.agent.data.SessionManager
import com.bravirel.agent.data.TasaCobroResult
import com.bravirel.agent.ui.theme.zionAmber
import com.bravirel.agent.ui.theme.zionDarkBg
import com.bravirel.agent.ui.theme.zionRed
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun montoCobradoTexto(vm: MutableState<String>) {
    Text("Monto cobrado (${vm.value})")
}

fun onMontoChange(vm: MutableState<String>, v: String) {
    vm.value = v
}

fun onReferenciaChange(vm: MutableState<String>, v: String) {
    vm.value = v
}

fun onDoneKeyboard(keyboard: SoftwareKeyboardController?, focus: FocusManager, scope: KeyboardActionScope) {
    // The keyboard is hidden first, then focus is dropped so the field no longer shows as active.
    keyboard?.hide()
    focus.clearFocus()
}

@Composable
fun errorTexto(vm: MutableState<String?>) {
    // With no error the text is empty rather than removed, so its padding still takes space.
    Text(
        vm.value ?: "",
        color = zionRed,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(10.dp),
        lineHeight = 17.sp,
    )
}

@Composable
fun abonoParcialResumen(falta: Double) {
    Column(
        modifier = Modifier.padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "Abono parcial · faltan ${Montos.usd(falta)}",
            color = zionAmber,
            fontSize = 12.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            "Recíbelo y agradécelo. No te vayas sin fecha: «¿cuándo me " +
                "completa los ${Montos.usd(falta)}?»",
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 12.sp,
            lineHeight = 17.sp,
        )
    }
}

/**
 * Checks run in a fixed order. The first failure writes one message to errorMsg and returns, and
 * nothing is sent until all of them pass.
 */
fun onGuardarCobro(
    quotaId: String?,
    session: SessionManager,
    cola: ColaCobros,
    ctx: Context,
    client: PortfolioClient,
    scope: CoroutineScope,
    enviando: MutableState<Boolean>,
    montoTexto: MutableState<String>,
    errorMsg: MutableState<String?>,
    metodo: MutableState<String>,
    referencia: MutableState<String>,
    moneda: MutableState<String>,
    tasaGuardada: MutableState<TasaCobroResult?>,
    apiAlta: ApiClient,
    enLineaActual: State<Boolean>,
    huboConexion: MutableState<Boolean>,
    offlineEncolado: MutableState<Boolean>,
) {
    // Re-entry guard: the flag is set just before the launch below, so a second tap while a send
    // is running does nothing.
    if (enviando.value) return
    val monto = MontoEscrito.leer(montoTexto.value)
    // A zero or negative amount is rejected just like an unreadable one. The parser's own detail
    // wins over the generic text when it has one.
    if (monto == null || monto <= 0) {
        val detalle = MontoEscrito.errorDe(montoTexto.value)
        errorMsg.value = detalle ?: "Ingresa un monto válido."
        return
    }
    // Any method other than "cash" needs a reference. For cash a blank reference is allowed and is
    // stored as null below.
    if (metodo.value != "cash" && referencia.value.isBlank()) {
        errorMsg.value = "La referencia es obligatoria para pagos electrónicos."
        return
    }
    if (quotaId == null) { errorMsg.value = "No hay cuota activa."; return }
    val agentId = session.agentId
    if (agentId == null) {
        errorMsg.value = "No se pudo identificar tu usuario de asesor. Cierra sesión y vuelve a entrar."
        return
    }
    val userId = session.userId
    // Unlike agentId, a blank userId is rejected as well as a null one.
    if (userId.isNullOrBlank()) {
        errorMsg.value = "No se pudo identificar tu sesión. Cierra sesión y vuelve a entrar."
        return
    }
    // En USD no se envía tasa; en otra moneda, la tasa guardada o la de la cola.
    val tasaEfectiva = if (moneda.value == "USD") null
    else tasaGuardada.value?.efectiva ?: cola.tasaVista(moneda.value)
    // Ubicación al confirmar.
    val loc = LocationHelper.getLastKnownLocation(ctx)
    // Capturar todos los datos antes de la corrutina
    val clientId = client.id
    // These are copied out of the state holders so that edits to the form while the coroutine runs
    // cannot change what is sent.
    val clientFullName = client.fullName
    val installmentNumber = client.installmentNumber
    val clientMonto = monto
    val clientMoneda = moneda.value
    val clientMetodo = metodo.value
    val clientReferencia = referencia.value.takeIf { it.isNotBlank() }
    val datos = DatosCobro(
        userId = userId,
        agentId = agentId,
        quotaId = quotaId,
        clientId = clientId,
        clientFullName = clientFullName,
        installmentNumber = installmentNumber,
        monto = clientMonto,
        moneda = clientMoneda,
        metodoPago = clientMetodo,
        referencia = clientReferencia,
        tasa = tasaEfectiva,
        latitud = loc?.latitude,
        longitud = loc?.longitude,
    )
    // The flag goes up only after every check passes, so a rejected attempt leaves the button
    // usable. The old error is cleared in the same step.
    enviando.value = true
    errorMsg.value = null
    scope.launch {
        enviarCobro(ctx, apiAlta, datos, enLineaActual, enviando, huboConexion, offlineEncolado, errorMsg)
    }
}

@Composable
fun RowScope.botonGuardarContenido(
    tasaFalta: Boolean,
    enviando: MutableState<Boolean>,
    enLineaActual: State<Boolean>,
) {
    if (enviando.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            color = zionDarkBg,
        )
    } else {
        Text(
            when {
                // A missing rate takes precedence over the offline label.
                tasaFalta -> "Cobro bloqueado: falta la tasa"
                !enLineaActual.value -> "Guardar cobro (sin conexión)"
                else -> "Confirmar y emitir recibo"
            },
            color = zionDarkBg,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** Recibo muestra 2 decimales fijos. */
fun formatTwoDecimals(v: Double): String = String.format(Locale.US, "%.2f", v)
