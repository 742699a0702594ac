/*
 * Loads the lock requests waiting for the supervisor's decision from ApiClient, lists them, and
 * resolves one at a time in a dialog. The screen's remembered state drives everything: lista stays
 * null until the first load, and error holds the last load failure. Each increment of recarga
 * re-runs the fetch. abierto holds the request whose dialog is open, and resultado holds the
 * server's message from the last decision. CandadoClickHandler fills abierto, which shows
 * ResolverCandadoDialog. A successful decision closes the dialog, stores the message and bumps
 * recarga, so the list reloads without the resolved request.
 */
package com.bravirel.agent.ui.supervisor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.CandadoPendiente
import com.bravirel.agent.data.HistorialLogica
import com.bravirel.agent.ui.theme.zionAmber
import com.bravirel.agent.ui.theme.zionCyan
import com.bravirel.agent.ui.theme.zionGreen
import com.bravirel.agent.ui.theme.zionRed
import com.bravirel.agent.ui.theme.zionTextPrimary
import com.bravirel.agent.ui.theme.zionTextSecondary

import kotlinx.coroutines.launch

/**
 * Candados por aprobar: el bloqueo del teléfono que pidió un asesor del equipo. Tocar uno abre la
 * decisión: aprobarlo o no (con motivo). Va dentro de una subpantalla que ya pone título y atrás.
 */
@Composable
fun CandadosScreen(apiClient: ApiClient) {
    // Null means nothing has loaded yet, which is different from an empty list, and the when below
    // treats the two cases separately.
    var lista by remember { mutableStateOf<List<CandadoPendiente>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // This counter only serves as the LaunchedEffect key. Both the retry button and a resolved
    // dialog increment it to force a new fetch.
    var recarga by remember { mutableIntStateOf(0) }
    val abierto = remember { mutableStateOf<CandadoPendiente?>(null) }
    val resultado = remember { mutableStateOf<String?>(null) }

    // Changing recarga cancels any fetch in flight and starts a new one. A failure leaves lista as
    // it was, so a list loaded earlier stays visible under the error text.
    LaunchedEffect(recarga) {
        apiClient.fetchCandadosPendientes()
            .onSuccess { lista = it; error = null }
            .onFailure { error = it.message ?: "No se pudieron leer los candados" }
    }

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The message from the last decision stays on screen across reloads until another card is
        // tapped, because CandadoClickHandler clears it.
        resultado.value?.let { Text(it, color = zionGreen, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
        error?.let {
            Text(it, color = zionRed, fontSize = 13.sp)
            TextButton(onClick = { recarga++ }, content = ComposableSingletonsSupervisorScreens.textoReintentar)
        }
        val l = lista
        when {
            // The spinner shows only while nothing is loaded and no error is set. If the first
            // load fails, only the error and the retry button appear.
            l == null -> if (error == null) CircularProgressIndicator(color = zionCyan)
            l.isEmpty() -> Text("No hay candados por aprobar.", color = zionTextSecondary, fontSize = 13.sp)
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // One content object is built per LazyColumn content pass and shared by every row.
                // Rows are keyed by lockRequestId, so they keep their identity when a reload
                // removes a resolved request.
                val contenido = CandadoItemContent(l, abierto, resultado)
                items(
                    l.size,
                    CandadoItemKey({ it.lockRequestId }, l),
                    CandadoItemContentType(CandadoItemContentTypeDefault, l),
                ) { with(contenido) { Content(it) } }
            }
        }
    }

    // The dialog sits outside the Column and appears whenever a request is open. Its onResuelto
    // callback bumps recarga to refresh the list.
    abierto.value?.let { ResolverCandadoDialog(apiClient, it, abierto, resultado) { recarga++ } }
}

/** Abre la decisión del candado tocado; el resultado de la anterior se borra. */
internal class CandadoClickHandler(
    private val candado: CandadoPendiente,
    private val abierto: MutableState<CandadoPendiente?>,
    private val resultado: MutableState<String?>,
) : () -> Unit {
    /**
     * Clearing resultado first means the previous decision's message disappears as soon as another
     * request is opened.
     */
    override fun invoke() {
        resultado.value = null
        abierto.value = candado
    }
}

/** Cliente, asesor, mora y motivo de un candado pedido. */
@Composable
internal fun CandadoCardContent(p: CandadoPendiente) {
    Column(Modifier.fillMaxWidth().padding(14.dp)) {
        // A null cliente falls back to the generic "Cliente" label.
        Text(p.cliente ?: "Cliente", color = zionTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        // Null parts are dropped before joining. With no cobrador, only the cedula shows, and with
        // neither part the line is empty.
        Text(
            listOfNotNull(p.cedula, p.cobrador?.let { "pedido por $it" }).joinToString(" · "),
            color = zionTextSecondary, fontSize = 12.sp,
        )
        Text(
            HistorialLogica.plural(p.diasMora, "día de mora", "días de mora") + " · debe " +
                HistorialLogica.usd(p.saldoVencidoUsd),
            color = zionRed, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        )
        // A null or blank motivo shows no line at all.
        p.motivo?.takeIf { it.isNotBlank() }?.let { Text(it, color = zionTextPrimary, fontSize = 13.sp) }
        // Shown when yaNoDebe is set, that is, when the client has paid since the lock was
        // requested, so the supervisor can take that into account before approving.
        if (p.yaNoDebe) Text("Ya no debe: pagó después de que se pidió.", color = zionAmber, fontSize = 12.sp)
    }
}

/**
 * Decision dialog for one request: an optional reason plus the approve and decline buttons. It
 * closes itself and notifies the screen only when the server accepts the decision.
 */
@Composable
private fun ResolverCandadoDialog(
    apiClient: ApiClient,
    p: CandadoPendiente,
    abierto: MutableState<CandadoPendiente?>,
    resultado: MutableState<String?>,
    onResuelto: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // These fields are keyed on p, so opening a different request starts with an empty reason, no
    // error and no pending send.
    var motivo by remember(p) { mutableStateOf("") }
    var enviando by remember(p) { mutableStateOf(false) }
    var fallo by remember(p) { mutableStateOf<String?>(null) }

    // Both buttons go through here and differ only in aprobar. enviando locks the buttons, the
    // text field and dismissal until the call returns.
    fun resolver(aprobar: Boolean) {
        enviando = true; fallo = null
        scope.launch {
            // The reason is trimmed, and an empty result is sent as null. For example, "  " is
            // sent as null, and " mora " is sent as "mora".
            apiClient.resolverCandado(p.lockRequestId, aprobar, motivo.trim().ifEmpty { null })
                .onSuccess { resultado.value = it.mensaje; abierto.value = null; onResuelto() }
                .onFailure { fallo = it.message ?: "No se pudo resolver el candado" }
            // Runs after either outcome. On failure, this re-enables the dialog so the user can
            // retry with the error shown.
            enviando = false
        }
    }

    // Dismissing by tapping outside or pressing back is ignored while a request is in flight, so
    // the dialog cannot vanish before its result arrives.
    AlertDialog(
        onDismissRequest = { if (!enviando) abierto.value = null },
        title = { Text(p.cliente ?: "Cliente", color = zionTextPrimary, fontWeight = FontWeight.Bold) },
        text = {
            Column {
                OutlinedTextField(
                    value = motivo,
                    onValueChange = { motivo = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !enviando,
                    label = ComposableSingletonsSupervisorScreens.textoMotivo,
                )
                fallo?.let { Text(it, color = zionRed, fontSize = 13.sp) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { resolver(true) }, enabled = !enviando,
                content = ComposableSingletonsSupervisorScreens.textoAprobarCandado,
            )
        },
        dismissButton = {
            TextButton(
                onClick = { resolver(false) }, enabled = !enviando,
                content = ComposableSingletonsSupervisorScreens.textoNoAprobar,
            )
        },
    )
}
