/*
 * Shows a full-screen dialog where the user picks clients from an advisor's portfolio, in visit
 * order, and saves them as that advisor's route for a chosen day. A LaunchedEffect keyed on
 * `fecha` and `recarga` loads a RutaDeAsesor through `fetchRutaDe` into `datos`, and trims the
 * current selection to clients still available. Every recomposition derives the operative day, the
 * daily cap, the count of existing assignments and a validation message from `datos`, `seleccion`
 * and `nota` through MiEquipoLogica. That message gates the save button. Saving sends `seleccion`
 * in tap order to `asignarRuta`, then bumps `recarga` to reload and reports the result through
 * `onGuardado`. FilaElegir draws each client row with its order number or a check mark.
 */
package com.bravirel.agent.ui.supervisor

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.ClienteParaRuta
import com.bravirel.agent.data.HistorialLogica
import com.bravirel.agent.data.MiEquipoLogica
import com.bravirel.agent.data.ResultadoAsignarRuta
import com.bravirel.agent.data.RutaDeAsesor
import com.bravirel.agent.data.asignarRuta
import com.bravirel.agent.data.fetchRutaDe
import com.bravirel.agent.ui.comun.ZionDialogoPantallaCompleta
import com.bravirel.agent.ui.theme.zionCardBorder
import com.bravirel.agent.ui.theme.zionCyan
import com.bravirel.agent.ui.theme.zionDarkBg
import com.bravirel.agent.ui.theme.zionGreen
import com.bravirel.agent.ui.theme.zionRed
import com.bravirel.agent.ui.theme.zionTextSecondary
import kotlinx.coroutines.launch

/**
 * ARMAR la ruta de un asesor: elegir clientes de su cartera en el ORDEN en que se quieren
 * visitar. El orden de elección manda — se numera en el momento de tocar.
 *
 * La validación va contra el tope DIARIO (`limites.maxClientes`) y la centraliza
 * [MiEquipoLogica].
 */
@Composable
fun ArmarRutaDialog(
    apiClient: ApiClient,
    agentId: String,
    subtitulo: String?,
    /** Fecha inicial de la ruta. Si falta se usa [hoyPorDefecto]. */
    fechaInicial: String?,
    /** Fecha usada cuando no llega [fechaInicial] o aún no hay `hoy` cargado. */
    hoyPorDefecto: String?,
    onCerrar: () -> Unit,
    onGuardado: (ResultadoAsignarRuta) -> Unit,
) {
    // Scope tied to this composition, used only for the save call; Compose cancels it, and any
    // save still running, when the dialog leaves composition.
    val scope = rememberCoroutineScope()
    // Fecha de la ruta.
    var fecha by remember { mutableStateOf(fechaInicial ?: hoyPorDefecto) }
    // Respuesta cargada: cartera, hoy, límites y asignaciones.
    var datos by remember { mutableStateOf<RutaDeAsesor?>(null) }
    // Starts true so the first frame shows the spinner rather than the empty-portfolio message
    // before the effect has run.
    var cargando by remember { mutableStateOf(true) }
    // Replaces the list only while no data is loaded; a failed reload with data present keeps the
    // old list on screen (see the `when` below).
    var error by remember { mutableStateOf<String?>(null) }
    // Clientes elegidos EN ORDEN de visita.
    var seleccion by remember { mutableStateOf<List<String>>(emptyList()) }
    // Capped at MiEquipoLogica.NOTA_MAX on every edit, so it never holds more than that.
    var nota by remember { mutableStateOf("") }
    // While true, day chips, rows, the close actions and the save button are all disabled, so
    // neither the date nor the selection can change mid-save.
    var guardando by remember { mutableStateOf(false) }
    // Holds a server error, or a validation message shown at tap time; it takes priority over live
    // validation and is cleared by any row tap.
    var motivoError by remember { mutableStateOf<String?>(null) }
    // Recarga explícita. Cambiarla relanza la carga.
    var recarga by remember { mutableIntStateOf(0) }
    // Fecha a la que corresponde `datos`.
    var fechaCargada by remember { mutableStateOf(fecha) }

    // Carga la cartera del asesor para la fecha, al abrir, al cambiar la fecha y al
    // recargar. De la selección se quitan los que ya no están disponibles.
    LaunchedEffect(fecha, recarga) {
        // Changing `fecha` or `recarga` cancels the running block and starts this one again from
        // the top.
        cargando = true
        // A new date drops the previous day's data, so nothing from it is shown or saved.
        if (fechaCargada != fecha) { datos = null; error = null; fechaCargada = fecha }
        // The date may be null when neither the initial nor the default date was given.
        apiClient.fetchRutaDe(agentId, true, fecha)
            .onSuccess { ruta ->
                datos = ruta
                // A successful load clears any earlier load error.
                error = null
                // Dejar fuera elegidos que ya quedaron asignados por otro lado.
                val disponibles = (ruta.cartera ?: emptyList()).filter { it.asignado != true }
                    .mapNotNull { it.clientId }.toSet()
                // Keeps tap order. Example: selection [A, B, C] where B now comes back with
                // asignado = true gives [A, C], so C is renumbered 2. Clients with a null clientId
                // are never kept. After a date change, the old selection survives only for clients
                // available on the new day.
                seleccion = seleccion.filter { it in disponibles }
            }.onFailure { e -> error = e.message ?: "No se pudo cargar su cartera" }
        // Runs after either outcome; if the block is cancelled the next run sets it true again.
        cargando = false
    }

    // Copied into a local val so the null checks below smart-cast on a delegated state var.
    val ruta = datos
    // "Hoy" del servidor; mientras no llega, el de por defecto.
    val hoyOperativo = ruta?.hoy ?: hoyPorDefecto
    // Null when no limits are loaded; the summary then omits the cap and validarRuta receives
    // null.
    val topeDiario = ruta?.limites?.maxClientes
    // A count: it feeds the `> 0` check and the plural text in the summary.
    val yaHay = MiEquipoLogica.vigentes(ruta?.asignaciones)
    // Null means the route may be saved; otherwise it is the message to show. It is recomputed on
    // every recomposition, so it follows each tap and each keystroke in the note.
    val validacion = MiEquipoLogica.validarRuta(seleccion.size, yaHay, topeDiario, nota)

    // Both the header icon and the dialog's own dismiss go through this, so closing is ignored
    // while saving.
    fun cerrar() { if (!guardando) onCerrar() }

    ZionDialogoPantallaCompleta({ cerrar() }) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            // Cabecera: volver + título.
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = { cerrar() }) {
                    Icon(
                        Icons.Default.Close,
                        contentDescription = "Volver",
                        tint = MaterialTheme.colorScheme.onBackground,
                    )
                }
                Column(Modifier.weight(1f)) {
                    Text(
                        "Armar ruta",
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                    // The subtitle line appears only for non-blank text.
                    if (!subtitulo.isNullOrBlank()) {
                        Text(subtitulo, color = zionTextSecondary, fontSize = 13.sp, maxLines = 1)
                    }
                }
            }
            Text(
                "Se suma a su ruta: sigue viendo sus cobros de siempre y estas visitas le salen arriba. Toca los clientes en el orden en que quieres que los visite.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
                lineHeight = 18.sp,
                modifier = Modifier.padding(vertical = 8.dp),
            )

            // Selector de día: tocar un día reemplaza la fecha y relanza la carga.
            val dias = MiEquipoLogica.diasElegibles(hoyOperativo, ruta?.limites?.maxDiasAdelante)
            // With no eligible days the chip row is not drawn at all; the date then stays whatever
            // it already was.
            if (dias.isNotEmpty()) {
                LazyRow(
                    Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    items(dias.size) { i ->
                        val d = dias[i]
                        val sel = d == fecha
                        // Parsed once per day string; an unparseable string yields null and the
                        // chip shows the raw string.
                        val parsed = remember(d) {
                            runCatching { java.time.LocalDate.parse(d) }.getOrNull()
                        }
                        // Label is the Spanish short weekday with its first letter capitalised, a
                        // space, then the day of the month.
                        val etiqueta = parsed?.let {
                            "${it.dayOfWeek.getDisplayName(java.time.format.TextStyle.SHORT, java.util.Locale("es"))
                                .replaceFirstChar { c -> c.titlecase(java.util.Locale("es")) }} ${it.dayOfMonth}"
                        } ?: d
                        // The selected chip is filled cyan; otherwise the operative day gets a
                        // green border.
                        Surface(
                            modifier = Modifier.clickable(enabled = !guardando) { fecha = d },
                            shape = RoundedCornerShape(12.dp),
                            color = if (sel) zionCyan else MaterialTheme.colorScheme.surface,
                            border = BorderStroke(
                                1.dp,
                                if (sel) zionCyan else if (d == hoyOperativo) zionGreen else zionCardBorder,
                            ),
                        ) {
                            Text(
                                etiqueta,
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                                color = if (sel) zionDarkBg else MaterialTheme.colorScheme.onSurface,
                                fontSize = 12.sp,
                                fontWeight = if (sel) FontWeight.ExtraBold else FontWeight.SemiBold,
                                letterSpacing = 0.3.sp,
                            )
                        }
                    }
                }
            }

            // Resumen del día del asesor: elegidos · ya tiene ese día · tope.
            Text(
                listOfNotNull(
                    HistorialLogica.plural(seleccion.size, "elegido", "elegidos"),
                    if (yaHay > 0) HistorialLogica.plural(yaHay, "ya asignada", "ya asignadas") else null,
                    topeDiario?.let { "máximo $it por día" },
                ).joinToString(" · "),
                color = zionCyan,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(bottom = 6.dp),
            )

            // Takes all leftover height, so the list scrolls while the note and the button stay at
            // the bottom.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                val lista = ruta?.cartera ?: emptyList()
                // Branch order matters: error and spinner appear only when `ruta` is null, so a
                // reload over loaded data shows neither.
                when {
                    // Error: mensaje + reintento que relanza la carga.
                    error != null && ruta == null -> Column {
                        Text(error ?: "", color = zionRed, fontSize = 13.sp)
                        TextButton(onClick = { recarga++ }) { Text("Reintentar") }
                    }
                    cargando && ruta == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = zionCyan)
                    }
                    lista.isEmpty() -> Text(
                        "No tiene clientes con crédito vivo en su cartera.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                    )
                    else -> LazyColumn(
                        Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Rows without a clientId get a hashCode key, and their taps do nothing
                        // because the onClick requires an id.
                        items(lista, key = { it.clientId ?: it.hashCode().toString() }) { cliente ->
                            val id = cliente.clientId
                            // Zero-based index in the selection, or null when the client is not
                            // chosen; the row shows it plus one.
                            val pos = id?.let { seleccion.indexOf(it) }?.takeIf { it >= 0 }
                            FilaElegir(
                                ruta = cliente,
                                posicion = pos?.plus(1),
                                habilitado = !guardando,
                                onClick = {
                                    if (id != null) {
                                        // Toggle. Already-assigned rows never reach this, since
                                        // FilaElegir disables their click.
                                        seleccion = if (pos != null) {
                                            // Tocar uno ya marcado lo quita y compacta el orden.
                                            seleccion.filterNot { it == id }
                                        } else {
                                            seleccion + id   // agregado AL FINAL: el orden ES la ruta.
                                        }
                                        // Clearing the stored message lets the live validation
                                        // show again.
                                        motivoError = null
                                    }
                                },
                            )
                        }
                    }
                }
            }

            // Nota — opcional.
            Spacer(Modifier.height(8.dp))
            // Pasted text longer than NOTA_MAX is truncated rather than rejected.
            OutlinedTextField(
                value = nota,
                onValueChange = { nota = it.take(MiEquipoLogica.NOTA_MAX) },
                label = { Text("Motivo (opcional, hasta 300 caracteres)") },
                modifier = Modifier.fillMaxWidth(),
                maxLines = 2,
            )

            // El motivo de error manda; mientras se elige, se muestra la validación.
            // Sin selección no hay mensaje.
            val alerta = motivoError ?: if (seleccion.isNotEmpty()) validacion else null
            // The alert shows only when there is a stored error, or a failing validation with at
            // least one client chosen.
            if (alerta != null) {
                Spacer(Modifier.height(6.dp))
                Text(alerta, color = zionRed, fontSize = 12.sp)
            }

            Spacer(Modifier.height(8.dp))
            // The date falls back to the operative day; if both are null the tap does nothing. A
            // failing validation is copied into `motivoError` so it stays shown.
            Button(
                onClick = {
                    val f = fecha ?: hoyOperativo ?: return@Button
                    if (validacion != null) { motivoError = validacion; return@Button }
                    // El orden de la lista es la ruta.
                    guardando = true; motivoError = null
                    scope.launch {
                        // Sends the IDs in selection order, with the note as
                        // MiEquipoLogica.notaParaEnviar returns it.
                        apiClient.asignarRuta(
                            agentId, f, seleccion, MiEquipoLogica.notaParaEnviar(nota),
                        ).onSuccess { r ->
                            guardando = false
                            // Reloads the same date, so newly assigned clients return with
                            // asignado = true and the effect drops them from the selection.
                            recarga++
                            onGuardado(r)
                        }.onFailure { e ->
                            guardando = false
                            // On failure the selection and note are kept, so the user can retry as
                            // is.
                            motivoError = e.message ?: "Error de conexión. Intenta de nuevo."
                        }
                    }
                },
                enabled = !guardando && validacion == null && ruta != null,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = zionCyan),
            ) {
                // Example: with three chosen the label reads "Guardar ruta (3)".
                Text(
                    if (guardando) "Guardando…"
                    else "Guardar ruta" + if (seleccion.isNotEmpty()) " (${seleccion.size})" else "",
                    color = zionDarkBg,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
        }
    }
}

/** Una fila: círculo con el # de orden (o tilde si ya está asignado) + nombre, detalle y dirección. */
@Composable
internal fun FilaElegir(
    ruta: ClienteParaRuta,
    posicion: Int?,
    habilitado: Boolean,
    onClick: () -> Unit,
) {
    // A null asignado counts as not assigned.
    val yaAsignado = ruta.asignado == true
    val seleccionado = posicion != null
    // Assigned rows are not clickable at all, even when `habilitado` is true.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = habilitado && !yaAsignado, onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, if (seleccionado) zionCyan else zionCardBorder),
    ) {
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .background(
                        color = when {
                            // Selection takes precedence over the assigned tint.
                            seleccionado -> zionCyan
                            yaAsignado -> zionGreen.copy(alpha = 0.18f)
                            else -> zionCardBorder
                        },
                        shape = CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                when {
                    // The check appears only for assigned rows that are not also selected; a row
                    // that is neither gets an empty circle.
                    yaAsignado && !seleccionado -> Icon(
                        Icons.Default.Check,
                        contentDescription = "Ya asignado",
                        modifier = Modifier.size(16.dp),
                        tint = zionGreen,
                    )
                    // El número de orden.
                    seleccionado -> Text(
                        "${posicion}",
                        color = zionDarkBg,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                    else -> {}
                }
            }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    ruta.nombre ?: "Cliente",
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A null day count counts as 0; any positive value turns the detail text red.
                val dv = ruta.diasVencido ?: 0
                Text(
                    MiEquipoLogica.detalleCliente(ruta),
                    color = if (dv > 0) zionRed else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
                // The address line appears only for non-blank text.
                if (!ruta.direccion.isNullOrBlank()) {
                    Text(
                        ruta.direccion,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // An extra green line marks clients that already have an assignment that day.
                if (yaAsignado) Text(
                    "Ya está asignado ese día",
                    color = zionGreen,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
