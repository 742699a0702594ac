package com.bravirel.agent.ui.supervisor

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.GastoPorAvalar
import com.bravirel.agent.data.GraciaPorAvalar
import com.bravirel.agent.data.PendientesDeAval
import com.bravirel.agent.ui.theme.zionCardBg
import com.bravirel.agent.ui.theme.zionCardBorder
import com.bravirel.agent.ui.theme.zionCyan
import com.bravirel.agent.ui.theme.zionDarkBg
import com.bravirel.agent.ui.theme.zionTextPrimary
import kotlinx.coroutines.launch

@Composable
fun PorAvalarScreen(
    client: ApiClient,
    onVolver: () -> Unit,
) {
    BackHandler { onVolver() }
    val scope = rememberCoroutineScope()
    var datos by remember { mutableStateOf<PendientesDeAval?>(null) }
    var cargando by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Cada incremento vuelve a cargar los pendientes
    var recarga by remember { mutableIntStateOf(0) }
    // 0 = gastos, 1 = gracias
    var parte by remember { mutableIntStateOf(0) }
    var parteElegida by remember { mutableStateOf(false) }
    var aviso by remember { mutableStateOf<String?>(null) }
    var accion by remember { mutableStateOf<AccionPendiente?>(null) }
    var enviando by remember { mutableStateOf(false) }
    var errorAccion by remember { mutableStateOf<String?>(null) }
    var graciaDetalle by remember { mutableStateOf<GraciaPorAvalar?>(null) }

    // Keyed on recarga, so every increment cancels any load still running and starts a new one. A
    // failed load leaves datos as it was, so a list that is already shown stays on screen.
    LaunchedEffect(recarga) {
        cargando = true
        error = null
        try {
            val pendientes = client.getPendientesSupervisor()
            datos = pendientes
            // Sin elección manual, se abre la parte que tiene pendientes
            if (!parteElegida && pendientes.gastos.isEmpty() && pendientes.gracias.isNotEmpty()) parte = 1
        } catch (e: Exception) {
            error = e.message ?: "Error cargando"
        } finally {
            cargando = false
        }
    }

    val acento = zionCyan
    Column(
        modifier = Modifier.fillMaxSize().background(zionDarkBg).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Por avalar", color = zionTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(
                "↻", color = zionTextPrimary, fontSize = 18.sp,
                modifier = Modifier.clickable { recarga++ }.padding(8.dp)
            )
        }
        aviso?.let { Aviso(it, acento) }

        val p = datos
        val mensajeError = error
        when {
            // The spinner only shows while nothing has loaded yet. During a reload with data
            // already present, the old list stays visible instead.
            cargando && p == null ->
                Box(Modifier.fillMaxWidth().padding(top = 32.dp), Alignment.Center) {
                    CircularProgressIndicator(color = acento, strokeWidth = 2.dp)
                }

            // The error only takes over the screen when there is no data. If a reload fails after
            // an earlier success, the message is set but never shown, because the p != null branch
            // below wins.
            mensajeError != null && p == null ->
                Column(
                    modifier = Modifier.fillMaxWidth().padding(top = 32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(mensajeError, color = zionTextPrimary, fontSize = 13.sp)
                    TextButton(onClick = { recarga++ }) { Text("Reintentar") }
                }

            p != null -> {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SelectorParte("Gastos (${p.gastos.size})", parte == 0, Modifier.weight(1f)) {
                        parte = 0
                        parteElegida = true
                    }
                    SelectorParte("Gracias (${p.gracias.size})", parte == 1, Modifier.weight(1f)) {
                        parte = 1
                        parteElegida = true
                    }
                }
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    if (parte == 0) {
                        // Keys must be unique within this list, since LazyColumn throws on
                        // duplicate keys. Gastos and gracias are never in the same list, so their
                        // ids cannot clash with each other.
                        items(p.gastos, key = { it.id }) { g ->
                            Card(
                                modifier = Modifier.fillMaxWidth(),
                                colors = CardDefaults.cardColors(containerColor = zionCardBg),
                                shape = RoundedCornerShape(10.dp),
                                border = BorderStroke(1.dp, zionCardBorder)
                            ) {
                                Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                                    Text(nombreGasto(g), color = zionTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.End)
                                    ) {
                                        Text(
                                            "Rechazar", color = acento, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                                            modifier = Modifier
                                                .clickable {
                                                    errorAccion = null
                                                    accion = AccionPendiente("g", g.id, false)
                                                }
                                                .padding(horizontal = 10.dp, vertical = 5.dp)
                                        )
                                        Text(
                                            "Avalar", color = zionDarkBg, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                                            modifier = Modifier
                                                .background(acento, RoundedCornerShape(6.dp))
                                                .clickable {
                                                    errorAccion = null
                                                    accion = AccionPendiente("g", g.id, true)
                                                }
                                                .padding(horizontal = 12.dp, vertical = 5.dp)
                                        )
                                    }
                                }
                            }
                        }
                    } else {
                        items(p.gracias, key = { it.id }) { gr ->
                            Card(
                                modifier = Modifier.fillMaxWidth().clickable { graciaDetalle = gr },
                                colors = CardDefaults.cardColors(containerColor = zionCardBg),
                                shape = RoundedCornerShape(10.dp),
                                border = BorderStroke(1.dp, zionCardBorder)
                            ) {
                                Row(
                                    modifier = Modifier.padding(10.dp).fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(gr.nombre, color = zionTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                                    Text(
                                        "Avalar", color = zionDarkBg, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                                        modifier = Modifier
                                            .background(acento, RoundedCornerShape(6.dp))
                                            .clickable {
                                                errorAccion = null
                                                // Gracias only offer an approve action, so aprobar
                                                // is always true for the "gr" tag.
                                                accion = AccionPendiente("gr", gr.id, true)
                                            }
                                            .padding(horizontal = 12.dp, vertical = 5.dp)
                                    )
                                }
                            }
                        }
                    }
                    // Leaves empty space after the last card so it does not end flush against the
                    // bottom edge.
                    item { Spacer(Modifier.height(24.dp)) }
                }
            }
        }
    }

    /* Diálogo de confirmación de aval/rechazo del supervisor */
    accion?.let { acc ->
        var motivo by remember(acc) { mutableStateOf("") }
        // Tapping outside or pressing back is ignored while a request is in flight, the same as
        // the disabled Cancel button. This keeps the dialog open until the result arrives.
        AlertDialog(
            onDismissRequest = {
                if (!enviando) accion = null
            },
            title = { Text("Confirmar acción") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(if (acc.aprobar) "¿Confirmas el aval?" else "¿Confirmas el rechazo?")
                    OutlinedTextField(
                        value = motivo,
                        onValueChange = { motivo = it },
                        placeholder = { Text("Motivo") },
                        modifier = Modifier.fillMaxWidth()
                    )
                    errorAccion?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 11.sp) }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !enviando,
                    onClick = {
                        enviando = true
                        errorAccion = null
                        scope.launch {
                            try {
                                // Any tag other than "g" goes to avalarGracia. That call takes no
                                // aprobar flag, so gracias have no rejection path.
                                if (acc.tipo == "g") client.avalarGasto(acc.id, acc.aprobar, motivo)
                                else client.avalarGracia(acc.id, motivo)
                                // On success the dialog closes and the list reloads, so the
                                // handled item drops out of the list. The aviso stays until a
                                // later action replaces it; nothing here clears it.
                                enviando = false
                                accion = null
                                aviso = if (acc.aprobar) "Aval registrado" else "Rechazo registrado"
                                recarga++
                            } catch (e: Exception) {
                                // On failure the dialog stays open with motivo kept, so the user
                                // can retry without typing it again.
                                enviando = false
                                errorAccion = e.message ?: "Error"
                            }
                        }
                    }
                ) { Text("Confirmar") }
            },
            dismissButton = {
                TextButton(enabled = !enviando, onClick = { accion = null }) { Text("Cancelar") }
            }
        )
    }

    // With an empty confirmButton this dialog has no buttons. It only closes through
    // onDismissRequest, such as tapping outside or pressing back.
    graciaDetalle?.let { gr ->
        AlertDialog(
            onDismissRequest = { graciaDetalle = null },
            title = { Text(gr.nombre) },
            text = { Text("Gracia ${gr.periodo}") },
            confirmButton = {}
        )
    }
}

// Categoría si no está en blanco; si no, la descripción
private fun nombreGasto(g: GastoPorAvalar): String =
    g.categoria?.takeIf { it.isNotBlank() } ?: g.descripcion ?: "gasto"

@Composable private fun Aviso(texto: String, color: Color) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), color = color.copy(alpha = 0.12f)) {
        Text(texto, color = color, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, lineHeight = 18.sp,
            modifier = Modifier.padding(12.dp))
    }
}

@Composable private fun SelectorParte(etiqueta: String, activa: Boolean, modifier: Modifier, onClick: () -> Unit) {
    Surface(
        modifier = modifier.heightIn(min = 48.dp).clickable(onClick = onClick), shape = RoundedCornerShape(12.dp),
        color = if (activa) zionCyan else zionCardBg, border = BorderStroke(1.dp, if (activa) zionCyan else zionCardBorder)
    ) {
        Box(modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp), contentAlignment = Alignment.Center) {
            Text(etiqueta, color = if (activa) zionDarkBg else zionTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        }
    }
}
