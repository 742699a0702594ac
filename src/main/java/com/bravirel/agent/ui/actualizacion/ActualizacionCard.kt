/*
 * Two composables for the in-app update flow. ActualizacionCard draws an update offer that
 * ActualizacionApp has already stored for the current user id, re-reading it from storage rather
 * than asking the backend. It downloads and verifies the file on the IO dispatcher, feeds progress
 * into local Compose state, and then hands the file to the system installer. VersionDeLaApp shows
 * the installed version name and runs ActualizacionApp.buscarAhora on IO, turning each of its four
 * results into one line of text. The two composables share no state in this file.
 */
package com.bravirel.agent.ui.actualizacion

import android.content.SharedPreferences

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.bravirel.agent.R
import com.bravirel.agent.data.ActualizacionApp
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.OfertaActualizacion
import com.bravirel.agent.data.SessionManager
import com.bravirel.agent.ui.theme.ZionPaleta
import com.bravirel.agent.ui.theme.zionCyan
import com.bravirel.agent.ui.theme.zionTextPrimary

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Aviso "hay una versión nueva" para las pantallas principales, con el botón de instalar.
 *
 * NO lanza comprobaciones al backend por su cuenta. Lo que pinta sale de la oferta guardada, que vuelve
 * a leer al reanudar la pantalla y cuando cambian las preferencias donde se guarda.
 *
 * Muestra dos clases de mensaje:
 *  - IMPORTANTE: tu versión ya no está al día. No se puede ocultar. Se puede seguir trabajando mientras
 *    se descarga.
 *  - NORMAL: una versión opcional. Puede cerrarse con "Ahora no"; vuelve a salir cuando salga otra.
 * Al tocar Instalar baja el archivo, lo comprueba y abre el instalador del sistema. Si Android no
 * deja instalar todavía por el permiso de “fuentes desconocidas”, lo explica.
 */
@Composable
fun ActualizacionCard(sessionManager: SessionManager) {
    val context = LocalContext.current
    val appName = stringResource(R.string.app_name)
    val owner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()

    // A null offer means the card draws nothing, because the early return further down exits
    // before any layout.
    val oferta = remember { mutableStateOf<OfertaActualizacion?>(null) }
    val obligatoria = remember { mutableStateOf(false) }
    // This is held only with remember, so "Ahora no" lasts while the composable stays in
    // composition. Leaving the screen and coming back shows the card again.
    val omitida = remember { mutableIntStateOf(0) }           // versión "ahora no" (NORMAL)
    // Besides driving the progress bar, this value enables the install button and hides "Ahora no"
    // whenever it is 0 or more.
    val progreso = remember { mutableIntStateOf(-1) }          // -1 reposo, 0..100 descarga
    val mensaje = remember { mutableStateOf<String?>(null) }

    // The user id is read again on every call, so a reload after a change of user gets that user's
    // offer and mandatory flag.
    fun recargar() {
        val uid = sessionManager.getUserId()
        oferta.value = ActualizacionApp.ofertaGuardada(context, uid)
        obligatoria.value = ActualizacionApp.esObligatoria(context, uid)
    }

    // Carga lo que ya hubiera al entrar y vuelve a leer al reanudar o cuando cambian las preferencias.
    LaunchedEffect(Unit) { recargar() }
    // Keyed on owner, so a new lifecycle owner removes the old observer and listener before
    // registering fresh ones.
    DisposableEffect(owner) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) recargar()
        }
        owner.lifecycle.addObserver(obs)
        val prefs = ActualizacionApp.prefs(context)
        // Any key change in these preferences triggers a full reload, not only changes to update
        // keys. Because onDispose refers to the listener, it stays strongly reachable for as long
        // as it is registered.
        val cambio = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> recargar() }
        prefs.registerOnSharedPreferenceChangeListener(cambio)
        onDispose {
            owner.lifecycle.removeObserver(obs)
            prefs.unregisterOnSharedPreferenceChangeListener(cambio)
        }
    }

    // Nothing is composed when no offer is stored.
    val of = oferta.value ?: return
    // Example: omitida is 0 and the user taps "Ahora no" on versionCode 42, so omitida becomes 42
    // and the card hides. If the stored offer later becomes 43, the card shows again. A mandatory
    // offer ignores omitida.
    if (!obligatoria.value && omitida.intValue == of.versionCode) return  // "Ahora no" de una normal

    // The container uses one of three fixed colours: two for a mandatory offer, chosen by
    // ZionPaleta.solar, and one for an optional offer.
    val contenedor = if (obligatoria.value)
        (if (ZionPaleta.solar) Color(0xFFFBEFD9) else Color(0xFF3A2A06))
    else Color(0xFF0F2A44)
    val acento = if (obligatoria.value) Color(0xFFF59E0B) else zionCyan

    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = contenedor),
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.SystemUpdate, contentDescription = null,
                    modifier = Modifier.size(20.dp), tint = acento)
                Spacer(Modifier.width(8.dp))
                // The title uses zionTextPrimary only for a mandatory offer in the solar palette,
                // and white in every other case.
                Text(
                    text = (if (obligatoria.value) "Actualiza " else "Hay una versión nueva de ") + appName,
                    color = if (obligatoria.value && ZionPaleta.solar) zionTextPrimary else Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.height(4.dp))
            // When the offer has no notes, a generic text is shown, and the version name is always
            // appended.
            Text(
                text = (of.notas ?: "Mejoras y correcciones.") + "  (Versión ${of.versionName})",
                color = zionTextPrimary, fontSize = 12.sp, lineHeight = 16.sp,
            )
            if (obligatoria.value) {
                Spacer(Modifier.height(4.dp))
                Text(
                    "Tu versión ya no está al día. Actualiza cuando puedas: puedes seguir trabajando mientras tanto.",
                    color = zionTextPrimary, fontSize = 12.sp, lineHeight = 16.sp,
                )
            }

            // Progreso de descarga (incluye el instante en que ya descargó y está verificando el archivo).
            if (progreso.intValue >= 0) {
                Spacer(Modifier.height(8.dp))
                // The indicator takes a fraction, so a progreso of 37 gives 0.37.
                LinearProgressIndicator(
                    progress = { progreso.intValue / 100f },
                    modifier = Modifier.fillMaxWidth(),
                    color = acento,
                )
                Spacer(Modifier.height(4.dp))
                // A value of 100 means the bytes have arrived but descargarYVerificar has not
                // returned yet, so "checking" is shown instead of a percentage.
                Text(
                    if (progreso.intValue < 100) "Descargando… ${progreso.intValue} %" else "Comprobando el archivo…",
                    color = zionTextPrimary, fontSize = 12.sp,
                )
            }

            mensaje.value?.let {
                Spacer(Modifier.height(6.dp))
                Text(it, color = Color(0xFFFCA5A5), fontSize = 12.sp, lineHeight = 16.sp)
            }

            Spacer(Modifier.height(8.dp))
            Row(modifier = Modifier, horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // Setting progreso to 0 before launching disables this button on the same
                // recomposition, so a second tap cannot start a parallel download.
                Button(
                    onClick = {
                        mensaje.value = null
                        progreso.intValue = 0
                        scope.launch {
                            // The download runs off the main thread, and the coroutine resumes on
                            // the scope's dispatcher to handle the result.
                            val res = withContext(Dispatchers.IO) {
                                // runCatching turns any exception from the download or check into
                                // a failure result, so the coroutine keeps going and reaches the
                                // progress reset.
                                runCatching {
                                    // The callback runs inside the IO context, so each p is
                                    // written to Compose state from there and picked up on the
                                    // next recomposition.
                                    ActualizacionApp.descargarYVerificar(context, of) { p ->
                                        progreso.intValue = p
                                    }
                                }
                            }
                            // The reset happens before the result is looked at. On success and on
                            // failure alike, the button is enabled again and "Ahora no" can
                            // return.
                            progreso.intValue = -1
                            res.onSuccess { apk ->
                                when (ActualizacionApp.abrirInstalador(context, apk)) {
                                    // Only FALTA_PERMISO produces a message here; every other
                                    // installer result leaves mensaje cleared.
                                    ActualizacionApp.ResultadoInstalar.FALTA_PERMISO ->
                                        mensaje.value =
                                            "Android necesita tu permiso para instalar: activa «Confiar en esta fuente» " +
                                            "(en otros teléfonos dice «Instalar apps desconocidas») para $appName " +
                                            "y vuelve a tocar «Actualizar ahora»."
                                    else -> Unit
                                }
                            }
                            // The text for a failed download or check comes from
                            // ActualizacionApp.mensajeDeError.
                            res.onFailure { mensaje.value = ActualizacionApp.mensajeDeError(it) }
                        }
                    },
                    enabled = progreso.intValue < 0,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = acento, contentColor = Color(0xFF0B1220)),
                    modifier = Modifier.weight(1f),
                ) {
                    Text("Actualizar ahora", fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold)
                }
                // The dismiss option is offered only for an optional offer and only while no
                // download is running.
                if (!obligatoria.value && progreso.intValue < 0) {
                    // Storing the versionCode makes the next recomposition take the early return
                    // for this offer.
                    TextButton(onClick = { omitida.intValue = of.versionCode }) {
                        Text("Ahora no", color = zionCyan, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}

/**
 * Pie con la versión instalada y un botón para buscar actualización ahora. Muestra en una línea el
 * resultado de la búsqueda.
 */
@Composable
fun VersionDeLaApp(
    apiClient: ApiClient,
    sessionManager: SessionManager,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The installed version name is the second element of the returned pair. It is read once while
    // this composable stays in composition, and any exception leaves it as an empty string.
    val versionInstalada = remember { runCatching { ActualizacionApp.versionInstalada(context).second }.getOrDefault("") }
    val buscando = remember { mutableStateOf(false) }
    val resultado = remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 16.dp)) {
        Text(
            "Versión de ${stringResource(R.string.app_name)}: $versionInstalada",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
        // buscando disables the button while a search runs and switches its label. It is cleared
        // only after buscarAhora returns.
        TextButton(
            onClick = {
                buscando.value = true
                resultado.value = null
                scope.launch {
                    // Unlike the download, this call is not wrapped in runCatching, so an
                    // exception thrown here is not turned into one of the four results.
                    val r = withContext(Dispatchers.IO) {
                        ActualizacionApp.buscarAhora(context, sessionManager, apiClient)
                    }
                    buscando.value = false
                    // The when covers all four ResultadoBusqueda values and maps each one to a
                    // fixed user-facing sentence.
                    resultado.value = when (r) {
                        ActualizacionApp.ResultadoBusqueda.HAY_NUEVA -> "Hay una versión nueva: aparece en el aviso de arriba."
                        ActualizacionApp.ResultadoBusqueda.AL_DIA -> "Ya tienes la última versión."
                        ActualizacionApp.ResultadoBusqueda.ESPERA -> "Espera un par de minutos antes de volver a buscar."
                        ActualizacionApp.ResultadoBusqueda.SIN_RESPUESTA -> "No se pudo consultar ahora. Revisa tu conexión e inténtalo de nuevo."
                    }
                }
            },
            enabled = !buscando.value,
        ) {
            Text(
                if (buscando.value) "Buscando…" else "Buscar actualización",
                color = zionCyan, fontSize = 12.sp,
            )
        }
        // The result line stays until the next tap, which clears it before the new search starts.
        resultado.value?.let {
            Text(it, color = MaterialTheme.colorScheme.onBackground, fontSize = 12.sp)
        }
    }
}
