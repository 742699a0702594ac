package com.bravirel.agent.ui.supervisor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.AvalesLogica
import com.bravirel.agent.data.GraciaPorAvalar
import com.bravirel.agent.data.PendientesDeAval
import com.bravirel.agent.ui.theme.ZionAmber
import com.bravirel.agent.ui.theme.ZionSuccess
import com.bravirel.agent.ui.theme.ZionTextPrimary
import com.bravirel.agent.ui.theme.ZionTextSecondary

@Composable
fun TarjetaPorAvalar(
    client: ApiClient,
    onAbrir: () -> Unit,
    recarga: Int = 0,
) {
    // Null means no successful query yet. It drives the loading text and hides the large number.
    val resumen = remember { mutableStateOf<Int?>(null) }
    val mensajeTarjeta = remember { mutableStateOf<String?>(null) }

    // Keyed on recarga, so changing it repeats the query. A failed reload sets only the message
    // and leaves any earlier count in place.
    LaunchedEffect(recarga) {
        // Si la consulta falla, la tarjeta muestra el error en lugar del conteo.
        client.getPendientesDeAval().fold(
            { setResumen(resumen, AvalesLogica.contarPendientes(it)); setMensajeTarjeta(mensajeTarjeta, null) },
            { setMensajeTarjeta(mensajeTarjeta, it.message) }
        )
    }

    val cantidad = resumen.value
    // Amber only for a positive count. Zero, loading and error all use the success color.
    val colorAccionPendiente = if (cantidad != null && cantidad > 0) ZionAmber else ZionSuccess

    // The whole card opens the detail in every state, including loading and error.
    ZionCard(modifier = Modifier.fillMaxWidth().clickable { onAbrir() }) {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // weight(1f) gives the text column the leftover width, keeping the number at its
            // natural size on the right.
            Column(
                modifier = Modifier.weight(1f).padding(end = 8.dp)
            ) {
                Text(
                    "Por avalar",
                    color = ZionTextPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.ExtraBold
                )
                // The count wins over the error. The error text shows only while no count has
                // arrived, and "Revisando…" only before either one exists.
                val textoResumen = when {
                    cantidad != null -> AvalesLogica.resumen(cantidad)
                    mensajeTarjeta.value != null -> "No se pudo revisar: ${mensajeTarjeta.value}"
                    else -> "Revisando\u2026"
                }
                Text(
                    textoResumen,
                    color = colorAccionPendiente,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 16.sp
                )
                Text(
                    "Gastos y solicitudes de gracia",
                    color = ZionTextSecondary,
                    fontSize = 12.sp
                )
            }
            // The large number appears only once a count exists, so loading and error states show
            // text alone.
            if (cantidad != null) {
                Text(
                    text = "$cantidad",
                    color = colorAccionPendiente,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.ExtraBold
                )
            }
        }
    }
}

private fun setPendientes(state: MutableState<PendientesDeAval>, aval: PendientesDeAval) {
    state.value = aval
}

private fun setMensaje(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setContador(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setContadorAlt(state: MutableIntState, i: Int) {
    state.intValue = i
}

internal fun setMensajeAviso(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setAccion(state: MutableState<AccionPendiente>, pendiente: AccionPendiente) {
    state.value = pendiente
}

internal fun setMensajeSeleccion(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setGracia(state: MutableState<GraciaPorAvalar>, avalar: GraciaPorAvalar) {
    state.value = avalar
}

private fun setMensajeConfirmar(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setMensajeConfirmarError(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setImagen(state: MutableState<ImageBitmap>, bitmap: ImageBitmap) {
    state.value = bitmap
}

private fun setMensajeSoporte(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setResumen(state: MutableState<Int?>, integer: Int?) {
    state.value = integer
}

private fun setMensajeTarjeta(state: MutableState<String?>, s: String?) {
    state.value = s
}
