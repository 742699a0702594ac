/*
 * Builds a Compose dialog that records a signed payment commitment: an amount, a due time chosen
 * from day, hour and half-hour pills, a signer name, an optional note and a touch signature. Every
 * input lives in remembered state. The due date, the parsed amount and the is-it-past check are
 * derived from that state and together decide whether the save button is enabled. Saving sets a
 * busy flag and launches a coroutine that reads the last known location, formats the due date and
 * calls apiClient.registrarCompromiso. Success hands the server message to onGuardado, and failure
 * shows the error and unlocks the form.
 */
package com.bravirel.agent.ui.agenda

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.LocationHelper
import com.bravirel.agent.data.MontoEscrito
import com.bravirel.agent.ui.comun.ZionDialogo
import com.bravirel.agent.ui.theme.ZionAmber
import com.bravirel.agent.ui.theme.ZionCyan
import com.bravirel.agent.ui.theme.ZionDarkBg
import com.bravirel.agent.ui.theme.ZionRed
import com.bravirel.agent.ui.theme.ZionTextSecondary
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * DIÁLOGO «COMPROMISO DE PAGO» — registro FIRMADO de un acuerdo para más tarde.
 *
 * Flujo en tres pasos:
 * 1) MONTO: pre-llena el saldo del cliente si se conoce.
 * 2) CUÁNDO (botones, sin calendario): hoy/mañana/pasado + hora en píldoras
 *    12h y minutos :00/:30, validado contra el reloj (no se acepta en el pasado).
 * 3) FIRMA: quien firma (por defecto el titular) + nota + firma táctil.
 *
 * Al firmar: toma la última ubicación conocida y registra el compromiso.
 */
@Composable
fun CompromisoDialog(
    clientId: String,
    nombreCliente: String,
    /** Saldo sugerido como monto (0 = no conocido). */
    montoInicial: Double,
    /** id de pago que respalda el compromiso (opcional). */
    paymentId: String?,
    apiClient: ApiClient,
    onCerrar: () -> Unit,
    onGuardado: (mensaje: String) -> Unit
) {
    val contexto = LocalContext.current
    val alcance = rememberCoroutineScope()
    val firma = remember { FirmaEstado() }

    var montoTxt by remember {
        // Locale.US makes the prefilled text use a dot as decimal separator, e.g. 1250.5 becomes
        // "1250.50". A montoInicial of 0 or below leaves the field empty, so the user must type an
        // amount.
        mutableStateOf(if (montoInicial > 0) String.format(Locale.US, "%.2f", montoInicial) else "")
    }
    var dia by remember { mutableIntStateOf(0) }                 // 0=hoy, 1=mañana, 2=pasado
    // The default is three hours from now, clamped to the 8..19 range of the hour grid. At 10:xx
    // it starts on 13. At 17:xx the value 20 clamps to 19. At 19:30 it also lands on 19, which is
    // already past for "Hoy", so saving stays blocked until another day is picked.
    var hora by remember { mutableIntStateOf(((LocalTime.now().hour) + 3).coerceIn(8, 19)) }
    var media by remember { mutableStateOf(false) }              // :00 / :30
    var firmante by remember { mutableStateOf(nombreCliente) }
    var nota by remember { mutableStateOf("") }
    var guardando by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on the three selections, so the date is rebuilt only when a pill changes.
    // LocalDate.now() is read at that moment, so "Hoy" means the day of the last selection change.
    val fechaPago = remember(dia, hora, media) {
        val base = LocalDate.now().plusDays(dia.toLong())
        ZonedDateTime.of(base, LocalTime.of(hora, if (media) 30 else 0), ZoneId.systemDefault())
    }
    // El chequeo temporal usa el reloj LOCAL.
    val esPasado = fechaPago.isBefore(ZonedDateTime.now())
    // An unreadable amount falls back to 0.0, which keeps puedeFirmar false rather than failing.
    val montoParseado = MontoEscrito.leer(montoTxt) ?: 0.0
    // The button is enabled only with a positive amount, a non-blank signer, a valid signature, a
    // future due time and no save in flight.
    val puedeFirmar = montoParseado > 0 && firmante.isNotBlank() && firma.valida && !esPasado && !guardando

    // Back and outside taps are ignored while a save is running, so the dialog stays open until
    // the request answers. usePlatformDefaultWidth = false lets the Surface take 95% of the screen
    // width.
    ZionDialogo(
        onDismissRequest = { if (!guardando) onCerrar() },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
    Surface(
            modifier = Modifier.fillMaxWidth(0.95f),
            shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.surface
        ) {
            // Scrolls because the three steps plus the signature pad can be taller than small
            // screens.
            Column(modifier = Modifier.padding(18.dp).verticalScroll(rememberScrollState())) {

                Text("Compromiso de pago", fontSize = 18.sp, color = MaterialTheme.colorScheme.onBackground,
                    fontWeight = FontWeight.ExtraBold)
                Text(nombreCliente, fontSize = 13.sp, color = ZionCyan, fontWeight = FontWeight.Bold)
                Text(
                    "Lo que acuerdan queda firmado por el cliente, en tu agenda y en su app. " +
                        "Se marca cumplido solo cuando entre el pago.",
                    fontSize = 12.sp, color = ZionTextSecondary, lineHeight = 15.sp
                )

                // The amount field below keeps only digits, dots and commas, capped at 9
                // characters. For example, typing "L 1,500.00" leaves "1,500.00", and
                // MontoEscrito.leer is left to interpret it.
                Spacer(Modifier.height(12.dp))

                // ── PASO 1: MONTO ─────────────────────────────────────────
                OutlinedTextField(
                    value = montoTxt,
                    onValueChange = { montoTxt = it.filter { c -> c.isDigit() || c == '.' || c == ',' }.take(9) },
                    label = { Text("Va a pagar (L.)") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    shape = RoundedCornerShape(10.dp),
                    modifier = Modifier.fillMaxWidth()
                )

                Spacer(Modifier.height(10.dp))

                // ── PASO 2: CUÁNDO ────────────────────────────────────────
                Text("¿Cuándo?", fontSize = 12.sp, color = ZionAmber, fontWeight = FontWeight.ExtraBold, letterSpacing = 0.6.sp)

                // Día: píldoras rápidas.
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // The index is stored directly as dia and added as days to today, so "Pasado"
                    // is today plus two.
                    listOf("Hoy", "Mañana", "Pasado").forEachIndexed { i, lbl ->
                        Chip(lbl, seleccionado = dia == i) { dia = i }
                    }
                }

                // The hours below come from 8..19, which is twelve values chunked into two rows of
                // six: 8am to 1pm and 2pm to 7pm. Modifier.weight(1f) gives each pill in a row
                // equal width.
                Spacer(Modifier.height(6.dp))

                // Hora: rejilla de píldoras 12h (8am–7pm).
                (8..19).chunked(6).forEach { fila ->
                    Row(
                        modifier = Modifier.padding(vertical = 3.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // A tap stores the 24-hour value, and only the label goes through hora12.
                        fila.forEach { h ->
                            Chip(hora12(h), seleccionado = hora == h, modifier = Modifier.weight(1f)) { hora = h }
                        }
                    }
                }
                // Minutes are a single boolean, so exactly one of :00 or :30 is ever selected.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Chip(":00", seleccionado = !media) { media = false }
                    Chip(":30", seleccionado = media) { media = true }
                }

                Spacer(Modifier.height(4.dp))
                // The summary shows either a red warning or the Spanish long date. For example,
                // Saturday the 14th at 15:30 renders as "Paga el sábado 14 a las 3:30" plus the
                // locale's am/pm marker.
                Text(
                    if (esPasado) "Esa hora ya pasó: elige una más tarde"
                    else "Paga el ${fechaPago.format(DateTimeFormatter.ofPattern("EEEE d 'a las' h:mm a", Locale("es")))}",
                    fontSize = 13.sp,
                    color = if (esPasado) ZionRed else ZionAmber,
                    fontWeight = FontWeight.Bold
                )

                // The signer field below starts as the client's name and is capped at 80
                // characters. It is trimmed when sent, and leaving it blank blocks saving.
                Spacer(Modifier.height(10.dp))

                // ── PASO 3: FIRMA ─────────────────────────────────────────
                OutlinedTextField(
                    value = firmante,
                    onValueChange = { firmante = it.take(80) },
                    label = { Text("Firma quien se compromete") },
                    singleLine = true,
                    shape = RoundedCornerShape(10.dp),
                    modifier = Modifier.fillMaxWidth()
                )

                // The note is capped at 300 characters. A blank note is sent as null rather than
                // an empty string.
                Spacer(Modifier.height(8.dp))

                OutlinedTextField(
                    value = nota,
                    onValueChange = { nota = it.take(300) },
                    label = { Text("Nota (opcional) — ej. \"cobra el sábado\"") },
                    shape = RoundedCornerShape(10.dp),
                    modifier = Modifier.fillMaxWidth()
                )

                Spacer(Modifier.height(10.dp))

                // The pad draws into firma. Its valida flag gates the button, and comoMapa() is
                // what gets sent.
                FirmaPad(firma)

                // Set only by a failed save and cleared at the start of each new attempt.
                error?.let {
                    Text(it, color = ZionRed, fontSize = 12.sp, fontWeight = FontWeight.Medium,
                        modifier = Modifier.padding(top = 6.dp))
                }

                Spacer(Modifier.height(10.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top) {
                    // Disabled during a save so the user cannot close the dialog under a running
                    // request.
                    TextButton(onClick = onCerrar, enabled = !guardando) { Text("Cancelar") }
                    Spacer(Modifier.width(6.dp))
                    // guardando is set before launch, which turns puedeFirmar false on the next
                    // recomposition and prevents a second tap from sending a duplicate. The lambda
                    // sends the values captured from the composition where the button was tapped.
                    Button(
                        onClick = {
                            guardando = true
                            error = null
                            alcance.launch {
                                // May be null, for example with no fix or no permission. lat and
                                // lng are then sent as null and the save still proceeds.
                                val loc = LocationHelper.getLastKnownLocation(contexto)
                                // Fecha ISO con offset numérico.
                                val fechaIso = fechaPago.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
                                // Amount, due date, trimmed signer, signature map, optional
                                // coordinates, note and paymentId all go to the server in one
                                // call. The due date is sent with its numeric offset, e.g.
                                // 2024-03-14T15:30:00-06:00 for a device at UTC-6.
                                val res = apiClient.registrarCompromiso(
                                    clientId = clientId,
                                    montoUsd = montoParseado,
                                    venceAtIso = fechaIso,
                                    firmante = firmante.trim(),
                                    firma = firma.comoMapa(),
                                    lat = loc?.latitude,
                                    lng = loc?.longitude,
                                    nota = nota.trim().ifBlank { null },
                                    paymentId = paymentId
                                )
                                // On success guardando is left true, so the form stays locked
                                // while onGuardado takes over. On failure the exception message,
                                // or a fixed fallback, is shown and the form is unlocked for a
                                // retry.
                                res.fold(
                                    onSuccess = { ok ->
                                        onGuardado(ok.mensaje ?: "Compromiso firmado")
                                    },
                                    onFailure = { e ->
                                        error = e.message ?: "No se pudo guardar"
                                        guardando = false
                                    }
                                )
                            }
                        },
                        enabled = puedeFirmar,
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = ZionCyan)
                    ) {
                        // Switches the label while a request is running, since the disabled button
                        // alone gives no progress hint.
                        Text(if (guardando) "Guardando…" else "Firmar y guardar",
                            color = ZionDarkBg, fontWeight = FontWeight.ExtraBold)
                    }
                }
            }
        }
    }
}

/**
 * Draws a rounded pill that turns cyan, with dark extra-bold text, when selected. The caller's
 * modifier comes first, so a weight from the row applies to the whole pill. clickable sits before
 * the inner padding, so the padded area is tappable too.
 */
@Composable
fun Chip(texto: String, seleccionado: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier = modifier
            .background(
                if (seleccionado) ZionCyan else MaterialTheme.colorScheme.surfaceVariant,
                RoundedCornerShape(8.dp)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 7.dp),
        contentAlignment = Alignment.Center
    ) {
        // maxLines = 1 keeps narrow weighted pills from wrapping labels such as "Mañana" or
        // "12pm".
        Text(
            texto,
            color = if (seleccionado) ZionDarkBg else MaterialTheme.colorScheme.onBackground,
            fontSize = 12.sp,
            fontWeight = if (seleccionado) FontWeight.ExtraBold else FontWeight.Medium,
            maxLines = 1
        )
    }
}

/**
 * Formats a 24-hour value as a short 12-hour label. For example, 8 gives "8am", 12 gives "12m" and
 * 19 gives "7pm". Only the 8..19 grid values reach it here.
 */
fun hora12(h: Int): String =
    when { h == 12 -> "12m"; h > 12 -> "${h - 12}pm"; else -> "${h}am" }
