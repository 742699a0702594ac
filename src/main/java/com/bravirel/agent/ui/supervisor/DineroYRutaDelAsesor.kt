/*
 * Renders two sections of one asesor's detail, both driven by a shared EstadoDelAsesor: a money
 * card for the chosen period and a day-by-day route with the assignments the supervisor made. Each
 * section starts its load through a LaunchedEffect keyed on its inputs plus recarga, so a caller
 * that bumps recarga reloads both. Each section then shows loaded data, a spinner or an error with
 * a retry, in that order of priority. The route section also owns local dialog state for building
 * more route and for cancelling a live assignment. After a save it writes a notice into
 * estado.aviso and reloads the route.
 */
package com.bravirel.agent.ui.supervisor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties

import com.bravirel.agent.data.AsignacionRuta
import com.bravirel.agent.data.HistorialLogica
import com.bravirel.agent.data.MiEquipoLogica
import com.bravirel.agent.ui.comun.ZionDialogo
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
 * Holds the prebuilt text and icon composables that this file passes as button contents.
 */
private val textos = ComposableSingletonsDineroYRutaDelAsesor

/** Un renglón de dinero: qué, cuánto y su detalle. */
@Composable
private fun Renglon(fila: MiEquipoLogica.FilaDinero, color: Color = zionTextPrimary) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f).padding(end = 8.dp)) {
            Text(fila.titulo, color = zionTextSecondary, fontSize = 13.sp)
            // The detail line is drawn only when it exists and is not blank, so an empty detail
            // adds no empty row.
            fila.detalle?.takeIf { it.isNotBlank() }?.let { Text(it, color = zionTextSecondary, fontSize = 12.sp) }
        }
        Text(fila.valor, color = color, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * El dinero del asesor en el período elegido: lo que lleva encima contra su tope, lo que se le dio,
 * desembolsó, recogió y entregó, y lo que tiene prestado.
 */
@Composable
fun DineroDelAsesorTarjeta(estado: EstadoDelAsesor, opcion: Int, recarga: Int) {
    val scope = rememberCoroutineScope()
    // The effect restarts whenever opcion or recarga changes, so a new period or a bump of recarga
    // from the caller reloads the money.
    LaunchedEffect(opcion, recarga, block = CargarDinero(estado, opcion, recarga))

    Column {
        // The tope suffix appears only once the money has loaded, so the title stands alone while
        // loading or after an error.
        TituloSeccion("Su dinero", estado.dinero?.let { "Tope " + MiEquipoLogica.textoTope(it) })
        val d = estado.dinero
        // Loaded data wins over the loading flag, so a reload that starts with figures already
        // present keeps showing them instead of a spinner. The error row shows only when there is
        // no data and nothing is loading.
        when {
            d != null -> Surface(
                Modifier.fillMaxWidth().padding(top = 6.dp), shape = RoundedCornerShape(12.dp),
                color = zionCardBg, border = BorderStroke(1.dp, zionCardBorder),
            ) {
                Column(Modifier.padding(12.dp)) {
                    // When the asesor is over the tope, the "Lleva encima" row turns amber and
                    // gains the "Pasó su tope" detail; otherwise it has no detail.
                    val sobre = MiEquipoLogica.sobreElTope(d)
                    Renglon(
                        MiEquipoLogica.FilaDinero(
                            "Lleva encima", HistorialLogica.usd(d.caja?.llevaEncimaUsd),
                            if (sobre) "Pasó su tope" else null,
                        ),
                        if (sobre) zionAmber else zionTextPrimary,
                    )
                    MiEquipoLogica.filasDinero(d).forEach { Renglon(it) }
                    // The loaned-money row always comes after the rows from filasDinero.
                    Renglon(MiEquipoLogica.filaPrestado(d))
                }
            }
            estado.cargandoDinero -> CircularProgressIndicator(color = zionCyan, modifier = Modifier.padding(8.dp))
            estado.errorDinero != null -> Row(verticalAlignment = Alignment.CenterVertically) {
                Text(estado.errorDinero ?: "", color = zionRed, fontSize = 13.sp, modifier = Modifier.weight(1f))
                // Retry calls cargarDinero directly with the current opcion and recarga rather
                // than restarting the effect.
                TextButton(onClick = { scope.launch { estado.cargarDinero(opcion, recarga) } }, content = textos.textoReintentar)
            }
        }
    }
}

/**
 * La ruta del asesor por día: las visitas que le asignó el supervisor (que se pueden anular), su
 * ruta de ese día y el botón para armarle más.
 */
@Composable
fun RutaDelAsesorSeccion(estado: EstadoDelAsesor, nombre: String?, recarga: Int) {
    val scope = rememberCoroutineScope()
    // Holds the assignment whose cancel dialog is open; null means the dialog is closed.
    val anularA = remember { mutableStateOf<AsignacionRuta?>(null) }
    var armar by remember { mutableStateOf(false) }
    // Restarts when estado.fecha or recarga changes, so the route reloads for the day held in
    // estado.
    LaunchedEffect(estado.fecha, recarga, block = RecargarRutaSeccion(estado, recarga))

    val r = estado.ruta
    Column {
        TituloSeccion("Su ruta", r?.fecha?.let { MiEquipoLogica.etiquetaDia(it, r.hoy) })
        // Both inputs are null until a route has loaded, and diasElegibles receives them as they
        // are.
        val dias = MiEquipoLogica.diasElegibles(r?.hoy, r?.limites?.maxDiasAdelante)
        LazyRow(Modifier.fillMaxWidth().padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(dias) { s ->
                // The chosen date is highlighted; without one, today's date is.
                val selected = s == (r?.fecha ?: r?.hoy)
                Surface(
                    modifier = Modifier.clickable(onClick = remember(estado, s, r) { SeleccionarFecha(estado, s, r) }),
                    shape = RoundedCornerShape(10.dp),
                    color = if (selected) zionCyan else MaterialTheme.colorScheme.surface,
                    border = BorderStroke(1.dp, if (selected) zionCyan else zionCardBorder),
                ) { EtiquetaDiaRuta(s, r, selected) }
            }
        }
        // The notice from the last save shows above the route whether it is loaded, loading or
        // failed.
        estado.aviso?.let { Text(it, color = zionGreen, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
        when {
            r != null -> Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                r.asignaciones.orEmpty().forEach { a ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // A missing order prints "·" and a missing client prints "Cliente";
                            // for example, orden 3 with no client reads "3. Cliente".
                            Text("${a.orden ?: "·"}. ${a.cliente ?: "Cliente"}", color = zionTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            Text(
                                listOfNotNull(a.estado, a.asignadoNombre, a.nota, a.anuladoMotivo).joinToString(" · "),
                                color = zionTextSecondary, fontSize = 12.sp,
                            )
                        }
                        // Only assignments whose estado is "vigente" offer the cancel button.
                        if (a.estado == "vigente") TextButton(onClick = { anularA.value = a }, content = textos.textoAnular)
                    }
                }
                // An empty urgency label is turned into null so that it is dropped from the joined
                // line.
                r.ruta?.ruta.orEmpty().forEach { v ->
                    Text(
                        listOfNotNull(
                            v.nombre, MiEquipoLogica.estadoVisita(v),
                            MiEquipoLogica.etiquetaUrgencia(v.urgencia, v.diasVencido).ifEmpty { null },
                            MiEquipoLogica.etiquetaAsignada(v, paraElAsesor = false),
                        ).joinToString(" · "),
                        color = zionTextSecondary, fontSize = 12.sp,
                    )
                }
                // A null puedeAsignar counts as false, so the build button appears only when the
                // route explicitly allows it.
                if (r.puedeAsignar == true) {
                    Button(
                        onClick = { armar = true },
                        colors = ButtonDefaults.buttonColors(containerColor = zionCyan),
                        content = textos.iconoYTextoArmarRuta,
                    )
                }
            }
            estado.cargandoRuta -> CircularProgressIndicator(color = zionCyan, modifier = Modifier.padding(8.dp))
            estado.errorRuta != null -> Row(verticalAlignment = Alignment.CenterVertically) {
                Text(estado.errorRuta ?: "", color = zionRed, fontSize = 13.sp, modifier = Modifier.weight(1f))
                TextButton(onClick = { scope.launch(block = RecargarRutaEnSeccion(estado, recarga)) }, content = textos.textoReintentar)
            }
        }
    }

    // On save the dialog closes, the notice is built from the result and today's date, and the
    // route is reloaded with the same recarga.
    if (armar) {
        // ArmarRutaDialog draws a full-screen surface: its own window lays it over the day's list.
        ZionDialogo({ armar = false }, DialogProperties(dismissOnClickOutside = false)) {
            ArmarRutaDialog(estado.apiClient, estado.agentId, nombre, estado.fecha, r?.hoy, { armar = false }) { res ->
                armar = false
                estado.aviso = MiEquipoLogica.mensajeGuardado(res, r?.hoy)
                scope.launch(block = RecargarRutaEnSeccion(estado, recarga))
            }
        }
    }

    anularA.value?.let { a ->
        var motivo by remember(a) { mutableStateOf("") }
        var fallo by remember(a) { mutableStateOf<String?>(null) }
        var enviando by remember(a) { mutableStateOf(false) }
        // The dialog cannot be dismissed while a cancel is being sent. Confirm needs the reason to
        // pass motivoValido against the route's motivoMin, which may be null.
        AlertDialog(
            onDismissRequest = { if (!enviando) anularA.value = null },
            title = { Text(a.cliente ?: "Cliente", color = zionTextPrimary, fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    OutlinedTextField(
                        value = motivo,
                        onValueChange = { motivo = it.take(MiEquipoLogica.NOTA_MAX) },
                        modifier = Modifier.fillMaxWidth(),
                        label = ComposableSingletonsSupervisorScreens.textoMotivo,
                    )
                    // fallo is set by the callback handed to AnularVisita, and that callback also
                    // clears enviando so the user can try again.
                    fallo?.let { Text(it, color = zionRed, fontSize = 13.sp) }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        enviando = true
                        scope.launch(block = AnularVisita(estado, a, motivo.trim(), recarga, anularA) { fallo = it; enviando = false })
                    },
                    enabled = !enviando && MiEquipoLogica.motivoValido(motivo, r?.limites?.motivoMin),
                    content = textos.textoAnular,
                )
            },
            dismissButton = { TextButton(onClick = { anularA.value = null }, content = textos.textoCancelar) },
        )
    }
}
