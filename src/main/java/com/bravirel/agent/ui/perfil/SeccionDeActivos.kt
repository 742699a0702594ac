/*
 * Shows an agent's phones and motorcycles as cards, with a dialog for confirming that an item was
 * received. SeccionDeActivos fetches the list through the supplied actualizar function and splits
 * it with ActivosLogica.separar into current items and history. It draws each item through
 * TarjetaDeActivo. When recibiActivo is given, each unconfirmed current card gets a button that
 * stores the item in paraConfirmar, which opens the dialog. Confirming passes the notice,
 * busy-flag, selection and local-reload holders to confirmarYActualizarActivo.
 * TarjetaActivosPorConfirmar is a separate tappable banner that counts unconfirmed items from a
 * given list or from its own request.
 */
package com.bravirel.agent.ui.perfil

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravirel.agent.data.ActivoMio
import com.bravirel.agent.data.ActivosLogica
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.ui.comun.ZionAlertDialog
import com.bravirel.agent.ui.theme.zionAmber
import com.bravirel.agent.ui.theme.zionCardBg
import com.bravirel.agent.ui.theme.zionCardBorder
import com.bravirel.agent.ui.theme.zionCyan
import com.bravirel.agent.ui.theme.zionGreen
import com.bravirel.agent.ui.theme.zionRed
import com.bravirel.agent.ui.theme.zionTextPrimary
import com.bravirel.agent.ui.theme.zionTextSecondary
import kotlinx.coroutines.launch

/**
 * Los teléfonos y motos de un asesor: los que lleva (los que faltan por confirmar arriba) y el
 * historial. Con [recibiActivo] cada equipo sin confirmar trae su botón "Lo recibí"; sin él, la
 * sección es de solo lectura. [esAgente] elige los textos de quien mira lo suyo ("Te lo
 * entregó") frente a los de quien mira a otro ("Se lo entregó").
 */
@Composable
fun SeccionDeActivos(
    esAgente: Boolean,
    area: String?,
    encabezado: String,
    textoVacio: String,
    avisoEnPie: String,
    actualizar: suspend () -> Result<List<ActivoMio>>,
    recibiActivo: (suspend (String) -> Result<String>)?,
    esYo: Boolean,
    recargar: Int,
) {
    val scope = rememberCoroutineScope()
    // null means nothing has loaded yet. This keeps "loading" distinct from an empty list, which
    // shows textoVacio.
    var activos by remember { mutableStateOf<List<ActivoMio>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // These are State holders rather than delegated vars because most of them are handed to
    // confirmarYActualizarActivo, which needs the holders themselves.
    val recargaLocal = remember { mutableIntStateOf(0) }
    val avisoBueno = remember { mutableStateOf<String?>(null) }
    val avisoMalo = remember { mutableStateOf<String?>(null) }
    // While true, this disables both dialog buttons and ignores outside dismissal.
    val confirmando = remember { mutableStateOf(false) }
    val paraConfirmar = remember { mutableStateOf<ActivoMio?>(null) }

    // Vuelve a pedir la lista con cada recarga de fuera y tras cada confirmación.
    LaunchedEffect(actualizar, recargar, recargaLocal.intValue) {
        // Success clears any earlier error. Failure keeps the last list, so stale cards stay
        // visible under the red message, which falls back to ActivosLogica.NO_SE_PUDO.
        actualizar().fold(
            onSuccess = { activos = it; error = null },
            onFailure = { error = it.message ?: ActivosLogica.NO_SE_PUDO },
        )
    }
    // Recomputed on every recomposition. It stays null until the first successful load.
    val vista = activos?.let { ActivosLogica.separar(it) }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(encabezado, color = zionTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        avisoBueno.value?.let { Text(it, color = zionGreen, fontSize = 13.sp) }
        (avisoMalo.value ?: error)?.let { Text(it, color = zionRed, fontSize = 13.sp) }
        when {
            // If nothing has loaded and there is an error, this slot stays empty and the red line
            // above is the only feedback.
            vista == null -> if (error == null) CircularProgressIndicator(color = zionCyan)
            vista.vigentes.isEmpty() && vista.historial.isEmpty() ->
                Text(textoVacio, color = zionTextSecondary, fontSize = 13.sp, lineHeight = 18.sp)
            else -> {
                // recibiActivo?.let { { ... } } yields either a click lambda or null. Without
                // recibiActivo, current cards get no button.
                vista.vigentes.forEach { a ->
                    TarjetaDeActivo(a, esAgente, area, recibiActivo?.let { { paraConfirmar.value = a } })
                }
                if (vista.historial.isNotEmpty()) {
                    Text("Historial", color = zionTextSecondary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    // History cards always receive null, so closed items never get a confirm
                    // button.
                    vista.historial.forEach { TarjetaDeActivo(it, esAgente, area, null) }
                }
            }
        }
        Text(avisoEnPie, color = zionTextSecondary, fontSize = 12.sp, lineHeight = 16.sp)
    }

    // The dialog exists only while paraConfirmar holds an item. Setting it back to null closes the
    // dialog.
    paraConfirmar.value?.let { a ->
        ZionAlertDialog(
            onDismissRequest = { if (!confirmando.value) paraConfirmar.value = null },
            confirmButton = {
                Button(
                    onClick = {
                        confirmando.value = true
                        avisoBueno.value = null
                        avisoMalo.value = null
                        scope.launch {
                            // The notices are cleared and confirmando is set before launch, so the
                            // buttons disable at once. A null assignmentId is sent as an empty
                            // string.
                            confirmarYActualizarActivo(
                                recibiActivo, a.assignmentId.orEmpty(), avisoBueno, recargaLocal,
                                avisoMalo, confirmando, paraConfirmar,
                            )
                        }
                    },
                    enabled = !confirmando.value,
                    colors = ButtonDefaults.buttonColors(containerColor = zionCyan),
                    content = ActivosUiLambdas.textoLoRecibi,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { paraConfirmar.value = null },
                    enabled = !confirmando.value,
                    content = ActivosUiLambdas.textoTodaviaNo,
                )
            },
            title = ActivosUiLambdas.textoConfirmarRecibi,
            text = { Text(ActivosLogica.textoConfirmar(a), lineHeight = 18.sp) },
        )
    }
}

/** Un equipo: qué es, de quién, cómo se entregó y, según siga vigente o no, su confirmación o su
 *  cierre. [onRecibi] null deja el equipo sin botón. */
@Composable
private fun TarjetaDeActivo(a: ActivoMio, propio: Boolean, area: String?, onRecibi: (() -> Unit)?) {
    // Computed for every item, but its label and detail are used only for current ones. For closed
    // items it still feeds the border check.
    val confirmacion = ActivosLogica.confirmacion(a, propio)
    // Closed items show their closing reason, in red when ActivosLogica.esIncidente says it was an
    // incident. Current confirmed items show the confirmation label in green, and unconfirmed ones
    // in amber.
    val (etiqueta, color) = when {
        !a.vigente -> ActivosLogica.motivoCierre(a.motivoCierre) to
            (if (ActivosLogica.esIncidente(a.motivoCierre)) zionRed else zionTextSecondary)
        confirmacion.confirmado -> confirmacion.etiqueta to zionGreen
        else -> confirmacion.etiqueta to zionAmber
    }
    // Only a current, unconfirmed item gets the amber border. Everything else uses the neutral
    // one.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = zionCardBg,
        border = BorderStroke(1.dp, if (a.vigente && !confirmacion.confirmado) zionAmber else zionCardBorder),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    ActivosLogica.nombre(a), modifier = Modifier.weight(1f),
                    color = zionTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                )
                Text(etiqueta, color = color, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
            }
            // listOfNotNull drops the optional lines that yield null and the identifier when it is
            // empty. Current items then add confirmacion.detalle. Closed items add lineaCierre
            // followed by detalleCierre.
            val lineas = listOfNotNull(
                ActivosLogica.tipoEnPalabras(a.tipo),
                ActivosLogica.identificador(a).takeIf { it.isNotEmpty() },
                ActivosLogica.origen(a, propio, area),
                ActivosLogica.lineaEntrega(a, propio),
                ActivosLogica.estadoAlEntregar(a),
                ActivosLogica.notaDeEntrega(a),
            ) + if (a.vigente) listOf(confirmacion.detalle)
            else listOf(ActivosLogica.lineaCierre(a, propio)) + ActivosLogica.detalleCierre(a)
            lineas.forEach { Text(it, color = zionTextSecondary, fontSize = 13.sp, lineHeight = 17.sp) }
            // All three conditions are needed: a handler, a current item and no confirmation yet.
            if (onRecibi != null && a.vigente && !confirmacion.confirmado) {
                Button(
                    onClick = onRecibi,
                    colors = ButtonDefaults.buttonColors(containerColor = zionCyan),
                    content = ActivosUiLambdas.textoLoRecibi,
                )
            }
        }
    }
}

/**
 * Aviso de "Mas": cuántos equipos faltan por confirmar; al tocarlo se abre Mi perfil. Sin equipos
 * por confirmar no pinta nada. Con [activos] usa esa lista; si es null la pide, otra vez con cada
 * [recargar].
 */
@Composable
fun TarjetaActivosPorConfirmar(
    apiClient: ApiClient,
    onAbrir: () -> Unit,
    recargar: Int = 0,
    activos: List<ActivoMio>? = null,
) {
    // Keyed on activos, so a new list from the caller replaces the local copy.
    var lista by remember(activos) { mutableStateOf(activos) }
    // Requests its own list only when the caller gives none. Each new recargar value fetches
    // again, and a failure leaves the previous list in place.
    LaunchedEffect(apiClient, activos, recargar) {
        if (activos == null) apiClient.listarMisActivos().onSuccess { lista = it }
    }
    // A null list counts as empty. When the resulting notice text is empty, nothing is drawn at
    // all.
    val aviso = ActivosLogica.avisoPorConfirmar(ActivosLogica.contarPorConfirmar(lista.orEmpty()))
    if (aviso.isEmpty()) return
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onAbrir),
        shape = RoundedCornerShape(12.dp),
        color = zionAmber.copy(alpha = 0.12f),
        border = BorderStroke(1.dp, zionAmber),
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // Both icons are decorative and have no content description. The notice text carries
            // the meaning.
            Icon(Icons.Filled.Inventory2, contentDescription = null, tint = zionAmber)
            Spacer(Modifier.width(12.dp))
            Text(aviso, modifier = Modifier.weight(1f), color = zionTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Icon(Icons.Filled.ChevronRight, contentDescription = null, tint = zionAmber)
        }
    }
}
