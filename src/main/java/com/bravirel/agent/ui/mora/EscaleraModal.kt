/*
 * Shows a dialog with one client's arrears ladder and lets the user take the step the server says
 * comes next. On entry it fetches the ladder through ApiClient. It keeps the ladder, loading,
 * error, success message and sending flags in Compose state, and draws three Escalon rows whose
 * colours follow the current escalon string. The confirm button either registers a notice, sending
 * the typed note and the last known coordinates, or requests a lock. After either action the
 * ladder is fetched again, so the view shows the server's new step. While a request is in flight
 * the dialog cannot be dismissed and its buttons are disabled.
 */
package com.bravirel.agent.ui.mora

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.EscaleraCliente
import com.bravirel.agent.data.LocationHelper
import com.bravirel.agent.data.Montos
import com.bravirel.agent.ui.theme.zionAmber
import com.bravirel.agent.ui.theme.zionCardBg
import com.bravirel.agent.ui.theme.zionCardBorder
import com.bravirel.agent.ui.theme.zionCyan
import com.bravirel.agent.ui.theme.zionDarkBg
import com.bravirel.agent.ui.theme.zionGreen
import com.bravirel.agent.ui.theme.zionRed
import com.bravirel.agent.ui.theme.zionTextPrimary
import com.bravirel.agent.ui.theme.zionTextSecondary
import kotlinx.coroutines.launch

/**
 * La escalera de mora de un cliente + las acciones posibles según dónde está.
 */
@Composable
fun EscaleraModal(
    clientId: String,
    nombreCliente: String,
    apiClient: ApiClient,
    onCerrar: () -> Unit
) {
    // The context is used only to read the last known location.
    val context = LocalContext.current
    // Coroutines launched from the button clicks belong to this composition and are cancelled when
    // the dialog leaves it.
    val scope = rememberCoroutineScope()
    // La ubicación que se envía con el aviso sale de la última ubicación
    // conocida de la app (puede faltar).
    val location = remember { LocationHelper.getLastKnownLocation(context) }
    // Because of remember, the location is read once per dialog. Latitude and longitude stay null
    // when no location is known, and they are passed to registrarAvisoMora as null.
    val latitud = location?.latitude
    val longitud = location?.longitude

    // escalera is written only by cargar.
    var escalera by remember { mutableStateOf<EscaleraCliente?>(null) }
    // cargando starts true, so the first frame shows the spinner rather than an empty body before
    // LaunchedEffect has run.
    var cargando by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // mensajeExito is assigned only in the success branches below and is never reset in this
    // function, so once set it stays visible while the ladder is shown.
    var mensajeExito by remember { mutableStateOf<String?>(null) }
    // enviando blocks dismissal, the Cancel button and both action buttons while a request runs.
    var enviando by remember { mutableStateOf(false) }

    // Motivo / lo que te dijo, al pedir candado o registrar el aviso previo.
    var motivo by remember { mutableStateOf("") }

    // cargar wraps the fetch in the cargando flag. On success it stores the ladder and clears
    // error. On failure it keeps whatever ladder was already loaded and stores the message, with a
    // fallback when the exception has none. It runs at start and again after each action.
    suspend fun cargar() {
        cargando = true
        apiClient.fetchEscalera(clientId).fold(
            onSuccess = { escalera = it; error = null },
            onFailure = { error = it.message ?: "No se pudo cargar la gestión" }
        )
        cargando = false
    }

    // Keyed on clientId, so the load runs once per client. If clientId changes, the running load
    // is cancelled and started again.
    LaunchedEffect(clientId) { cargar() }

    // The delegated state is copied into a plain val so the compiler can smart-cast e to non-null
    // inside the branches and lambdas below.
    val e = escalera

    // A dismiss request does nothing while enviando is true, so a request cannot be orphaned by
    // tapping outside.
    AlertDialog(
        onDismissRequest = { if (!enviando) onCerrar() },
        title = {
            Column {
                Text("Gestión de mora", fontWeight = FontWeight.Bold, color = zionTextPrimary)
                // The title prefers the name returned by the server and falls back to the caller's
                // nombreCliente until loading succeeds.
                Text(e?.cliente ?: nombreCliente, fontSize = 13.sp, color = zionCyan)
            }
        },
        text = {
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Branch order decides what shows. The spinner wins over an error, and an error
                // wins over the ladder. So during the reload after an action the whole body
                // becomes the spinner, and any error hides the ladder and the success message.
                when {
                    cargando -> Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = zionCyan,
                            strokeWidth = 2.dp
                        )
                        Spacer(Modifier.width(10.dp))
                        Text("Consultando…", color = zionTextSecondary, fontSize = 13.sp)
                    }
                    // The ?: "" is needed because error is a delegated var and cannot be
                    // smart-cast, even inside this branch.
                    error != null -> Text(
                        text = error ?: "",
                        lineHeight = 18.sp,
                        fontSize = 13.sp,
                        color = zionRed
                    )
                    e != null -> {
                        // Cuánto debe hoy y cuánto tiempo lleva sin pagar.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Text(
                                "${e.diasMora} día(s) de mora",
                                color = zionAmber,
                                fontWeight = FontWeight.SemiBold,
                                fontSize = 13.sp
                            )
                            Text(
                                "${Montos.usd(e.vencidoUsd)} por pagar hasta hoy",
                                color = zionAmber,
                                fontWeight = FontWeight.Bold,
                                fontSize = 13.sp
                            )
                        }
                        Spacer(Modifier.height(14.dp))

                        // ── La escalera dibujada ───────────────────────
                        Escalon(1, "Aviso al cliente", dado = e.primerAviso != null, siguiente = e.escalon == "sin_aviso")
                        // Step 2 counts as done in candado_solicitado or candado_activo, and as
                        // next in puede_pedir or esperando_las_horas. For example, with escalon
                        // "puede_pedir" and primerAviso set, step 1 shows a green check, step 2 is
                        // amber and extra bold, and step 3 stays grey.
                        Escalon(
                            2, "Candado solicitado",
                            dado = e.escalon == "candado_solicitado" || e.escalon == "candado_activo",
                            siguiente = e.escalon == "puede_pedir" || e.escalon == "esperando_las_horas"
                        )
                        // Step 3 is done only in candado_activo and next in candado_solicitado.
                        // ultimo drops the connector line under its circle.
                        Escalon(
                            3, "Aprobado por el supervisor",
                            dado = e.escalon == "candado_activo",
                            siguiente = e.escalon == "candado_solicitado",
                            ultimo = true
                        )

                        Spacer(Modifier.height(12.dp))
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(10.dp),
                            color = zionDarkBg
                        ) {
                            // The guidance text comes from the server, and an empty string is
                            // shown when it is null.
                            Text(
                                text = e.queHacer ?: "",
                                modifier = Modifier.padding(12.dp),
                                fontSize = 13.sp,
                                lineHeight = 18.sp,
                                color = zionTextPrimary
                            )
                        }

                        // ── Acciones según dónde se está ───────────────
                        if (e.escalon == "sin_aviso" || e.escalon == "esperando_las_horas" || e.escalon == "puede_pedir") {
                            // The field appears only in the three steps that have an action. Its
                            // label follows puedePedirCandado, not escalon. The same motivo text
                            // is sent as nota when registering a notice and as motivo when
                            // requesting a lock.
                            Spacer(Modifier.height(10.dp))
                            OutlinedTextField(
                                value = motivo,
                                onValueChange = { motivo = it },
                                label = {
                                    Text(
                                        if (e.puedePedirCandado) "Por qué pides el candado"
                                        else "Qué te dijo (opcional)"
                                    )
                                },
                                modifier = Modifier.fillMaxWidth(),
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedTextColor = zionTextPrimary,
                                    unfocusedTextColor = zionTextPrimary,
                                    focusedBorderColor = zionCyan,
                                    unfocusedBorderColor = zionCardBorder
                                )
                            )
                        }

                        // This sits inside the ladder branch, so the success message is seen only
                        // when loading has finished and error is null.
                        mensajeExito?.let {
                            Spacer(Modifier.height(10.dp))
                            Surface(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(10.dp),
                                color = zionGreen.copy(alpha = 0.12f)
                            ) {
                                Text(
                                    it,
                                    modifier = Modifier.padding(10.dp),
                                    fontSize = 12.sp,
                                    lineHeight = 17.sp,
                                    color = zionGreen
                                )
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            if (e != null && !cargando) {
                // The first matching branch wins. In esperando_las_horas the button registers a
                // notice even if puedePedirCandado is true. Steps matched by neither branch, such
                // as candado_activo, show no confirm button.
                when {
                    // ── sin aviso: registrar el aviso ──────────────────
                    e.escalon == "sin_aviso" || e.escalon == "esperando_las_horas" -> {
                        TextButton(
                            onClick = {
                                enviando = true
                                scope.launch {
                                    // The failure message is held in fallo rather than written to
                                    // error straight away, because cargar below would reset error
                                    // to null when the reload succeeds.
                                    var fallo: String? = null
                                    // nota may be an empty string, since the field is labelled
                                    // optional in this step.
                                    apiClient.registrarAvisoMora(
                                        clientId = clientId,
                                        nota = motivo,
                                        lat = latitud,
                                        lng = longitud
                                    ).fold(
                                        onSuccess = { mensajeExito = it.mensaje ?: "Aviso registrado" },
                                        onFailure = { fallo = it.message ?: "No se pudo registrar" }
                                    )
                                    // Order matters here. First enviando is cleared, then the
                                    // ladder is reloaded even after a failure, and only then is
                                    // the failure message applied. This way the message survives a
                                    // successful reload and replaces the ladder in the body.
                                    enviando = false
                                    cargar()
                                    fallo?.let { error = it }
                                }
                            },
                            enabled = !enviando
                        ) {
                            Text(
                                if (enviando) "Enviando…" else "Registrar aviso",
                                color = zionAmber,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                    // ── ya con aviso a las horas: pedir candado ────────
                    e.puedePedirCandado -> {
                        // A lock request needs a reason. The button stays disabled until motivo
                        // has a non-blank character, as well as while sending.
                        TextButton(
                            onClick = {
                                enviando = true
                                scope.launch {
                                    var fallo: String? = null
                                    // Unlike the notice, the lock request sends no coordinates.
                                    apiClient.solicitarCandado(
                                        clientId = clientId,
                                        motivo = motivo
                                    ).fold(
                                        onSuccess = { mensajeExito = it.mensaje ?: "Solicitud registrada" },
                                        onFailure = { fallo = it.message ?: "No se pudo solicitar" }
                                    )
                                    // This follows the same sequence as the notice action: clear
                                    // enviando, reload, then apply any failure so the reload
                                    // cannot wipe it.
                                    enviando = false
                                    cargar()
                                    fallo?.let { error = it }
                                }
                            },
                            enabled = !enviando && motivo.isNotBlank()
                        ) {
                            Text(
                                if (enviando) "Enviando…" else "Pedir candado",
                                color = zionRed,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onCerrar, enabled = !enviando, content = ComposableSingletonsEscaleraModal.lambda)
        },
        containerColor = zionCardBg
    )
}

/** Un escalón de la escalera, dibujado. */
@Composable
private fun Escalon(
    numero: Int,
    titulo: String,
    dado: Boolean,
    siguiente: Boolean,
    ultimo: Boolean = false
) {
    // done takes priority over next. For example, a row with dado and siguiente both true is
    // green, not amber. Rows that are neither are grey.
    val color = when {
        dado -> zionGreen
        siguiente -> zionAmber
        else -> zionTextSecondary
    }
    Row(verticalAlignment = Alignment.Top) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // A done step is a filled circle with a dark check mark. A pending step is a dark
            // circle with a coloured ring and its number.
            Surface(
                modifier = Modifier.size(26.dp),
                shape = CircleShape,
                color = if (dado) color else zionDarkBg,
                border = BorderStroke(1.dp, color)
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Text(
                        text = if (dado) "✓" else "$numero",
                        color = if (dado) zionDarkBg else color,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            // The connector joins this circle to the next row. It is green once the step is done
            // and border-coloured otherwise, and it is left out for the last step.
            if (!ultimo) {
                Box(
                    modifier = Modifier
                        .width(2.dp)
                        .height(18.dp)
                        .background(if (dado) color else zionCardBorder)
                )
            }
        }
        Spacer(Modifier.width(10.dp))
        // The top padding lines the title up with the circle. The step marked as next gets
        // extra-bold text so it stands out from the others.
        Text(
            titulo,
            color = color,
            fontSize = 12.sp,
            fontWeight = if (siguiente) FontWeight.ExtraBold else FontWeight.Medium,
            modifier = Modifier.padding(top = 5.dp)
        )
    }
}
