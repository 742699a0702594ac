/*
 * Shows a credit return two ways: as an agenda card, and as the dialog where the agent records
 * that the money came back. The card shows the client, address, exact amount and deadline, and
 * hands off through onRecibir. The dialog collects a "counted" checkbox, a signer name and a
 * signature. The signature comes from FirmaPad through a shared FirmaEstado. The dialog then reads
 * the last known location and sends everything through apiClient.confirmarDevolucion. Both views
 * format the amount with montoLocal and the deadline with horaLimite. The dialog's guardando flag
 * blocks dismissing, cancelling and resubmitting while a request is in flight.
 */
package com.bravirel.agent.ui.agenda

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.Devolucion
import com.bravirel.agent.data.Llamar
import com.bravirel.agent.data.LocationHelper
import com.bravirel.agent.ui.comun.ZionDialogo
import com.bravirel.agent.ui.theme.ZionAmber
import com.bravirel.agent.ui.theme.ZionCyan
import com.bravirel.agent.ui.theme.ZionGreen
import com.bravirel.agent.ui.theme.ZionRed
import com.bravirel.agent.ui.theme.ZionTextSecondary
import com.bravirel.agent.ui.theme.ZionViolet
import java.text.NumberFormat
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Devolución de crédito: la tarjeta de la agenda y el diálogo que la recibe.
 *
 * El cliente entrega exactamente lo que recibió, en la misma moneda y sin
 * cargos, y firma que lo devolvió.
 */
@Composable
fun TarjetaDevolucion(d: Devolucion, onRecibir: () -> Unit) {
    // The context is read here, during composition, so the remembered call lambda below can use it
    // later from the click handler.
    val contexto = LocalContext.current
    Card(
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        // IntrinsicSize.Min gives the row the height of its tallest child, the text column, so the
        // stripe's fillMaxHeight spans the whole card instead of collapsing or taking unbounded
        // height.
        Row(
            Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min),
            verticalAlignment = Alignment.Top,
        ) {
            // A 4dp accent stripe on the left edge sets return cards apart visually.
            Box(
                Modifier
                    .width(4.dp)
                    .fillMaxHeight()
                    .background(ZionViolet),
            )
            Column(Modifier
                .padding(12.dp)
                .weight(1f)) {
                Text(
                    "Devolución de crédito",
                    color = ZionViolet, fontSize = 12.sp,
                    fontWeight = FontWeight.ExtraBold, letterSpacing = 0.6.sp,
                )
                // A null client name renders as empty text, so the card never shows "null".
                Text(
                    d.cliente.orEmpty(),
                    color = MaterialTheme.colorScheme.onBackground, fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The address row is built only for a non-null direccion; a blank but non-null
                // address still shows the location icon.
                d.direccion?.let {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Filled.LocationOn, null,
                            tint = ZionTextSecondary, modifier = Modifier.size(14.dp),
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(
                            it, color = ZionTextSecondary, fontSize = 12.sp,
                            maxLines = 2, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }

                Spacer(Modifier.height(4.dp))
                // Lo que entrega el cliente, completo.
                Text(
                    "Recibe exactamente " + montoLocal(d),
                    color = MaterialTheme.colorScheme.onBackground, fontSize = 14.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                // If entregaLimiteAt is missing or unparseable, horaLimite returns the raw string
                // or an empty one, so this line may read "Antes de las " with no time.
                Text(
                    "Antes de las ${horaLimite(d.entregaLimiteAt)}",
                    color = ZionAmber, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                )

                Spacer(Modifier.height(8.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // "Llamar" solo aparece si hay teléfono.
                    if (!d.telefono.isNullOrBlank()) {
                        // Keyed on the context and the devolución, so the lambda is rebuilt, and
                        // dials the right number, when the card is recomposed for a different
                        // return.
                        val onLlamarClick: () -> Unit = remember(contexto, d) {
                            { Llamar.marcar(
                                contexto,
                                d.telefono,
                            ) }
                        }
                        OutlinedButton(
                            onClick = onLlamarClick,
                            shape = RoundedCornerShape(10.dp),
                            contentPadding = PaddingValues(horizontal = 12.dp),
                        ) {
                            Icon(Icons.Filled.Phone, null, modifier = Modifier.size(16.dp))
                            Spacer(Modifier.width(6.dp))
                            Text("Llamar", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                    // The card itself does nothing on receipt; onRecibir leaves the next step to
                    // the caller.
                    Button(
                        onClick = onRecibir,
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = ZionViolet),
                    ) {
                        Icon(Icons.Filled.Check, null, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("Recibí", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/** El cierre: el agente recibe el dinero y el cliente firma que lo devolvió. */
@Composable
fun DevolucionDialog(
    devolucion: Devolucion,
    apiClient: ApiClient,
    onCerrar: () -> Unit,
    onHecho: (String) -> Unit,
) {
    val contexto = LocalContext.current
    val scope = rememberCoroutineScope()
    // One FirmaEstado is shared three ways: FirmaPad draws into it, valida gates the button, and
    // comoMapa serializes the signature for the request.
    val estado = remember { FirmaEstado() }
    // Prefilled with the client's name so the usual case needs no typing; a null client starts
    // empty, and the button stays disabled until a name is entered.
    var firmante by remember { mutableStateOf(devolucion.cliente.orEmpty()) }
    var confirmado by remember { mutableStateOf(false) }
    // Set before the request starts and cleared on every failure path; on success it stays true,
    // so the dialog remains locked until the caller reacts to onHecho.
    var guardando by remember { mutableStateOf(false) }
    // Holds the last failure message; cleared at the start of each attempt so stale errors do not
    // linger.
    var error by remember { mutableStateOf<String?>(null) }

    // Para recibir: el agente confirma que contó, hay nombre del firmante y
    // la firma es válida; no mientras se guarda.
    val valido = confirmado && firmante.isNotBlank() && estado.valida && !guardando
    // Back press or an outside tap is ignored while saving; guardando is state, so the lambda
    // reads its current value even though it is remembered only on onCerrar.
    val onDismissCerrar = remember(onCerrar) { { if (!guardando) onCerrar() } }
    // Sequence on click: lock and clear the error, read the location, and stop with a message if
    // none exists; otherwise send the request. firmante and guardando are read through state at
    // run time, so the remembered lambda sees current values.
    val onRecibirClick: () -> Unit = remember(scope, contexto, apiClient, devolucion, onHecho) {
        {
                // Flipping this before launching disables the button in the same frame, which
                // keeps a quick double tap from sending two confirmations.
                guardando = true
                error = null
                scope.launch {
                    // A null position is treated as GPS being off; the request is never sent
                    // without coordinates.
                    val pos = LocationHelper.getLastKnownLocation(contexto)
                    if (pos == null) {
                        error = "No tengo tu ubicación: activa el GPS y vuelve a intentar"
                        guardando = false
                    } else {
                        // The signer name is trimmed so surrounding spaces are not stored; the
                        // signature travels as the map from comoMapa together with latitude and
                        // longitude.
                        apiClient.confirmarDevolucion(
                            devolucion.id, firmante.trim(), estado.comoMapa(),
                            pos.latitude, pos.longitude,
                        )
                            .onSuccess {
                                // A reply can succeed at the transport level yet carry success =
                                // false. In that case the server's message is shown, or a generic
                                // one if it sent none, and the dialog unlocks for retry.
                                if (it.success) onHecho(it.mensaje ?: "Devolución recibida")
                                else {
                                    error = it.mensaje ?: "No se pudo recibir"
                                    guardando = false
                                }
                            }
                            .onFailure {
                                // Transport or parsing failures show the exception message,
                                // falling back to a fixed text when it is null.
                                error = it.message ?: "No se pudo recibir"
                                guardando = false
                            }
                    }
                }
            }
    }
    // With usePlatformDefaultWidth off, the Surface's 0.95 fraction is measured against the screen
    // width rather than the platform's narrower dialog width.
    ZionDialogo(onDismissRequest = onDismissCerrar, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier.fillMaxWidth(0.95f),
            shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.surface,
        ) {
            // Scrolling keeps the signature pad and buttons reachable on short screens or when the
            // keyboard is open.
            Column(Modifier
                .padding(18.dp)
                .verticalScroll(rememberScrollState())) {
                Text(
                    "Recibir devolución",
                    color = MaterialTheme.colorScheme.onBackground, fontSize = 18.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                Text(
                    devolucion.cliente.orEmpty(),
                    color = ZionCyan, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                )

                Spacer(Modifier.height(10.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = ZionViolet.copy(alpha = 0.14f),
                ) {
                    Column(Modifier.padding(12.dp)) {
                        Text(
                            "El cliente te entrega", color = ZionViolet,
                            fontSize = 12.sp, fontWeight = FontWeight.ExtraBold,
                            letterSpacing = 0.6.sp,
                        )
                        Text(
                            montoLocal(devolucion),
                            color = MaterialTheme.colorScheme.onBackground, fontSize = 22.sp,
                            fontWeight = FontWeight.ExtraBold,
                        )
                        Text(
                            "Es lo mismo que recibió, en la misma moneda. " +
                                "Sin cargos: no le cobres nada más. " +
                                "El crédito queda devuelto y su teléfono se libera.",
                            color = ZionTextSecondary, fontSize = 12.sp, lineHeight = 15.sp,
                        )
                    }
                }

                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Ticking this is one of the four conditions in valido; unticking it disables
                    // the button again.
                    Checkbox(checked = confirmado, onCheckedChange = { confirmado = it },
                        colors = CheckboxDefaults.colors(checkedColor = ZionGreen))
                    Text(
                        "Conté el dinero delante del cliente y está completo",
                        color = MaterialTheme.colorScheme.onBackground, fontSize = 13.sp,
                    )
                }

                Spacer(Modifier.height(6.dp))
                OutlinedTextField(
                    value = firmante,
                    onValueChange = { firmante = it.take(80) },
                    label = { Text("Quién firma (cliente o alguien autorizado)") },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                )

                Spacer(Modifier.height(8.dp))
                Text(
                    "El cliente firma «devolví»:", color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 12.sp, fontWeight = FontWeight.Bold,
                )
                // Drawing here updates estado, which recomposes the dialog and re-evaluates
                // valido.
                FirmaPad(estado)

                // Shown below the pad until the next attempt resets it to null.
                error?.let {
                    Text(
                        it, color = ZionRed, fontSize = 12.sp,
                        fontWeight = FontWeight.Medium, modifier = Modifier.padding(top = 6.dp),
                    )
                }
                Spacer(Modifier.height(10.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top) {
                    // Disabled while saving, matching the dismissal guard, so a request in flight
                    // cannot be abandoned from the dialog.
                    TextButton(onClick = onCerrar, enabled = !guardando) { Text("Cancelar") }
                    Spacer(Modifier.width(6.dp))
                    // Enabled only when valido holds, so an incomplete form can never reach
                    // onRecibirClick.
                    Button(
                        onClick = onRecibirClick,
                        enabled = valido,
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = ZionViolet),
                    ) {
                        Text(
                            if (guardando) "Guardando…" else "Recibí",
                            fontWeight = FontWeight.ExtraBold,
                        )
                    }
                }
            }
        }
    }
}

/** Monto en la moneda local, con dos decimales. */
fun montoLocal(d: Devolucion): String {
    // A Spanish-locale formatter uses a dot for grouping and a comma for decimals, and always
    // shows exactly two decimals. For example, 12345.5 becomes "12.345,50", followed by a space
    // and moneda.
    val f = NumberFormat.getNumberInstance(Locale("es")).apply {
        minimumFractionDigits = 2; maximumFractionDigits = 2
    }
    return "${f.format(d.montoLocal)} ${d.moneda}"
}

/**
 * Parses an ISO instant with offset, converts it to the device's zone, and formats the hour,
 * minutes, AM/PM marker, "del", weekday name and day of the month in Spanish. A null or
 * offset-less value makes parse throw, and the catch returns the input or an empty string instead.
 */
fun horaLimite(iso: String?): String = try {
    OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("h:mm a 'del' EEEE d", Locale("es")))
} catch (e: Exception) { iso.orEmpty() }
