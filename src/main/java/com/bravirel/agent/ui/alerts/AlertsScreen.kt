/*
 * Shows the advisor's alerts, loaded through ApiClient each time the reload counter changes. A
 * successful load sounds the critical alarm for qualifying alerts, marks unread alerts as read,
 * tells the caller they were seen, and fetches reported payments only when payment notices appear
 * among the alerts. Compose state holds the loaded alerts, pending payments, error text, alarm
 * flag and resolved place texts, and the LazyColumn builds its rows from them. A lifecycle
 * observer bumps a revision counter on every resume, so the three permission checks run again
 * after the user comes back from system settings. PagosReportadosCard reports changes by bumping
 * the same reload counter.
 */
package com.bravirel.agent.ui.alerts

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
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
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.bravirel.agent.data.AgentAlert
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.Llamar
import com.bravirel.agent.data.LugarLegible
import com.bravirel.agent.data.MisAlertas
import com.bravirel.agent.data.NotificationSoundManager
import com.bravirel.agent.data.PagoReportado
import com.bravirel.agent.data.SessionManager
import com.bravirel.agent.data.SirenaAlertas
import com.bravirel.agent.data.VigilanteAlertas
import com.bravirel.agent.ui.theme.ZionAmber
import com.bravirel.agent.ui.theme.ZionCardBg
import com.bravirel.agent.ui.theme.ZionCardBorder
import com.bravirel.agent.ui.theme.ZionCyan
import com.bravirel.agent.ui.theme.ZionRed
import com.bravirel.agent.ui.theme.ZionTextMuted
import com.bravirel.agent.ui.theme.ZionTextPrimary
import com.bravirel.agent.ui.theme.ZionTextSecondary
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Pestaña «Alertas»: las alertas del asesor (al verlas quedan leídas), los
 * pagos que reportaron sus clientes, la sirena de las críticas nuevas y los
 * ajustes que necesitan las alertas con el teléfono bloqueado.
 */
@Composable
fun AlertsScreen(apiClient: ApiClient, sessionManager: SessionManager, onAlertasVistas: () -> Unit) {
    val ctx = LocalContext.current
    val alcance = rememberCoroutineScope()
    // Null until the first successful load; a failed reload leaves the previous alerts on screen.
    var mis by remember { mutableStateOf<MisAlertas?>(null) }
    // null = no se pidieron (no hay avisos de pago entre las alertas).
    var pendientes by remember { mutableStateOf<List<PagoReportado>?>(null) }
    // Cleared at the start of every load and set only by a failed fetch; while it is non-null the
    // spinner is hidden.
    var error by remember { mutableStateOf<String?>(null) }
    // Incremented by the refresh icon, the retry button and the payments card; each increment
    // restarts the load effect keyed on it.
    var recarga by remember { mutableIntStateOf(0) }
    // Drives both the «Silenciar» button and the auto-stop timer below; it turns true on an
    // automatic alarm and on a manual test.
    var sonando by remember { mutableStateOf(false) }
    // Text result of the last server test; it stays visible until another test replaces it.
    var prueba by remember { mutableStateOf<String?>(null) }
    // El lugar de cada alerta en palabras, ya con la dirección buscada.
    val lugares = remember { mutableStateMapOf<String, String>() }

    // Al salir de la pestaña se apaga la sirena.
    DisposableEffect(Unit) { AlarmStopDisposable() }

    // Los ajustes se vuelven a mirar cada vez que se vuelve a la app (p. ej. desde Ajustes).
    val duenio = LocalLifecycleOwner.current
    // Key for the three permission checks below, so they run again on each resume as well as on
    // first composition.
    var revision by remember { mutableIntStateOf(0) }
    DisposableEffect(duenio) {
        val observador = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_RESUME) revision++ }
        duenio.lifecycle.addObserver(observador)
        // The effect's cleanup receives both the owner and the observer that was just registered.
        PermisosObserverDisposable(duenio, observador)
    }
    // False below API 34, where the check does not exist; if the service is unavailable, null ==
    // false is false, so nothing is reported missing.
    val faltaPantallaCompleta = remember(revision) {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
            ctx.getSystemService(NotificationManager::class.java)?.canUseFullScreenIntent() == false
    }
    // The overlay permission is read directly from Settings, so there is no null case here.
    val faltaEncima = remember(revision) { !Settings.canDrawOverlays(ctx) }
    val faltaBateria = remember(revision) {
        // Same null rule as above: with no PowerManager the battery warning stays hidden.
        ctx.getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(ctx.packageName) == false
    }

    // Because the effect is keyed on recarga, a new increment cancels any load still running and
    // starts a fresh one.
    LaunchedEffect(recarga) {
        error = null
        apiClient.fetchMisAlertas().onSuccess { m ->
            mis = m
            // La sirena suena una sola vez por alerta crítica nueva.
            val ahora = Instant.now()
            // The check receives each alert, the current instant, the server's window in minutes
            // and whether this alert was already recorded as sounded.
            val nuevas = m.alertas.filter {
                SirenaAlertas.debeSonar(it, ahora, m.sirenaVentanaMin, sessionManager.yaSono(it.id))
            }
            // The alarm plays once per load, however many alerts qualify, and each of them is
            // recorded so later reloads skip it.
            if (nuevas.isNotEmpty()) {
                NotificationSoundManager.playCriticalAlarm(ctx)
                sonando = true
                nuevas.forEach { sessionManager.marcarComoSonada(it.id) }
            }
            // The mark-read call is made only when the unread count is above zero, and its result
            // is ignored. onAlertasVistas still runs on every successful load.
            if (m.sinLeer > 0) apiClient.marcarAlertasLeidas()
            onAlertasVistas()
            // The value stays null when there are no payment notices or when the fetch fails,
            // because getOrNull swallows the error. Null hides the payments card and is also what
            // the visibility filter receives.
            pendientes = if (AlertasVisibles.hayAvisosDePago(m.alertas)) {
                apiClient.fetchPagosReportadosPendientes().getOrNull()
            } else null
            // Los avisos de pagos que ya no están pendientes se retiran de la barra.
            pendientes?.let { VigilanteAlertas.retirarAvisosDePagos(ctx, it.map { p -> p.id }.toSet()) }
            // Place texts are resolved on the IO dispatcher and written into the state map one by
            // one, so each card updates as its entry arrives. Alerts without a message never get
            // an entry.
            withContext(Dispatchers.IO) {
                m.alertas.forEach { a -> a.message?.let { lugares[a.id] = humanizarLugar(ctx, it) } }
            }
        }.onFailure { error = it.message ?: "No se pudieron cargar tus alertas" }
    }
    // La sirena se corta sola al tope; entonces se quita «Silenciar».
    if (sonando) LaunchedEffect(Unit) {
        // The effect exists only while sonando is true, so «Silenciar» removes it and cancels the
        // wait. The next alarm starts a new timer. The constant is in seconds, and the
        // multiplication by 1000 turns it into milliseconds.
        delay(NotificationSoundManager.SEGUNDOS_MAXIMO * 1000L)
        sonando = false
    }

    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Alertas", fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, color = ZionTextPrimary,
                    modifier = Modifier.weight(1f))
                // Refreshing only bumps the counter; the load effect does the actual work.
                IconButton(onClick = { recarga++ }, content = ComposableSingletonsAlertsScreen.iconoActualizar)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Stopping here also sets sonando to false, which removes the auto-stop timer
                // effect.
                if (sonando) Button(
                    onClick = { NotificationSoundManager.stopAlarm(); sonando = false },
                    colors = ButtonDefaults.buttonColors(containerColor = ZionRed),
                    content = ComposableSingletonsAlertsScreen.iconoYTextoSilenciar,
                )
                // The local alarm starts at once, and the server test runs in the screen's scope.
                // On success the server's motivo is shown if present, otherwise a text chosen by
                // ok; on failure the exception message is shown, or a default.
                OutlinedButton(
                    onClick = {
                        NotificationSoundManager.playCriticalAlarm(ctx)
                        sonando = true
                        alcance.launch {
                            prueba = apiClient.probarMiAvisoAlertas().fold(
                                { it.motivo ?: if (it.ok) "Prueba enviada: el aviso de alertas llega a este teléfono." else "El aviso de alertas no respondió." },
                                { it.message ?: "No se pudo probar el aviso de alertas." },
                            )
                        }
                    },
                    border = BorderStroke(1.dp, ZionRed),
                    content = ComposableSingletonsAlertsScreen.iconoYTextoProbarLaSirena,
                )
            }
            prueba?.let { Text(it, fontSize = 12.sp, color = ZionTextSecondary) }
        }
        // The card appears when at least one of the three checks finds something missing. Inside
        // it, the auto-start button is always shown.
        if (faltaPantallaCompleta || faltaEncima || faltaBateria) item {
            Surface(shape = RoundedCornerShape(14.dp), color = ZionCardBg, border = BorderStroke(1.dp, ZionAmber),
                modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Para que las alertas te lleguen con el teléfono bloqueado, activa:",
                        fontSize = 13.sp, color = ZionAmber, fontWeight = FontWeight.Bold)
                    // The package URI points each settings screen at this app; the battery intent
                    // takes no data and opens the general list.
                    val paquete = Uri.parse("package:${ctx.packageName}")
                    if (faltaPantallaCompleta) OutlinedButton(
                        onClick = { abrirAjuste(ctx, Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, paquete)) },
                        content = ComposableSingletonsAlertsScreen.textoAlertasEnPantallaCompleta,
                    )
                    if (faltaEncima) OutlinedButton(
                        onClick = { abrirAjuste(ctx, Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, paquete)) },
                        content = ComposableSingletonsAlertsScreen.textoMostrarSobreOtrasApps,
                    )
                    // El inicio automático no se puede consultar: se ofrece en la ficha de la app.
                    OutlinedButton(
                        onClick = { abrirAjuste(ctx, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, paquete)) },
                        content = ComposableSingletonsAlertsScreen.textoActivarInicioAutomatico,
                    )
                    if (faltaBateria) OutlinedButton(
                        onClick = { abrirAjuste(ctx, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) },
                        content = ComposableSingletonsAlertsScreen.textoBateriaSinRestricciones,
                    )
                }
            }
        }
        // Retry bumps the same counter as the refresh icon.
        error?.let { e ->
            item {
                Text(e, color = ZionRed, fontSize = 13.sp)
                Button(
                    onClick = { recarga++ },
                    colors = ButtonDefaults.buttonColors(containerColor = ZionCyan),
                    content = ComposableSingletonsAlertsScreen.textoReintentar,
                )
            }
        }
        // A non-null list, even an empty one, adds the card's item; the card itself decides
        // whether it draws anything.
        pendientes?.let { item { PagosReportadosCard(apiClient, it) { recarga++ } } }
        val m = mis
        if (m == null) {
            // The spinner shows only while nothing has loaded and no error is set, so a failed
            // first load shows just the error and the retry button.
            if (error == null) item { CircularProgressIndicator(color = ZionCyan) }
        } else {
            // The filter also receives the pending payments, which may be null, so the visible set
            // can change when that fetch changes.
            val visibles = AlertasVisibles.filtrar(m.alertas, pendientes)
            if (visibles.isEmpty()) item { Text("No tienes alertas.", color = ZionTextSecondary, fontSize = 14.sp) }
            // Keying rows by alert id keeps each row's state tied to its alert across reloads;
            // LazyColumn requires these keys to be unique. Until a place text is resolved, the
            // card shows LugarLegible's quick version of the raw message.
            items(visibles, key = { it.id }) { a ->
                AlertaCard(a, lugares[a.id] ?: LugarLegible.humanizarRapido(a.message))
            }
        }
    }
}

/**
 * A card is treated as critical only when severity is exactly "critical", which gives it a red
 * border and title. Read alerts use a bold title and unread ones an extra-bold title; a blank
 * place line is skipped, and each call button appears only when its number is not blank.
 */
@Composable
private fun AlertaCard(a: AgentAlert, lugar: String) {
    val ctx = LocalContext.current
    val critica = a.severity == "critical"
    Surface(shape = RoundedCornerShape(14.dp), color = ZionCardBg,
        border = BorderStroke(1.dp, if (critica) ZionRed else ZionCardBorder), modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(a.title ?: "Alerta", fontSize = 15.sp, color = if (critica) ZionRed else ZionTextPrimary,
                fontWeight = if (a.leida) FontWeight.Bold else FontWeight.ExtraBold)
            a.cliente?.let { Text(it, fontSize = 13.sp, color = ZionCyan, fontWeight = FontWeight.Bold) }
            if (lugar.isNotBlank()) Text(lugar, fontSize = 13.sp, color = ZionTextSecondary)
            a.cobrador?.let { Text("Asesor: $it", fontSize = 12.sp, color = ZionTextSecondary) }
            LugarLegible.hace(a.createdAt)?.let { Text(it, fontSize = 11.sp, color = ZionTextMuted) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (!a.telefono.isNullOrBlank()) Button(
                    onClick = { Llamar.marcar(ctx, a.telefono) },
                    colors = ButtonDefaults.buttonColors(containerColor = ZionCyan),
                    content = ComposableSingletonsAlertsScreen.iconoYTextoLlamar,
                )
                if (!a.telefonoAlterno.isNullOrBlank()) OutlinedButton(
                    onClick = { Llamar.marcar(ctx, a.telefonoAlterno) },
                    content = ComposableSingletonsAlertsScreen.iconoYTextoLlamarAlAlterno,
                )
            }
        }
    }
}

/** Abre una pantalla de Ajustes; si el teléfono no la tiene, no pasa nada. */
private fun abrirAjuste(ctx: Context, intent: Intent) {
    // Any exception from startActivity is caught, not only a missing settings screen, and the user
    // sees no message.
    runCatching { ctx.startActivity(intent) }
}
