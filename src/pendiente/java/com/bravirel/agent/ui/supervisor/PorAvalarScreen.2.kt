package com.bravirel.agent.ui.supervisor

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.AvalesLogica
import com.bravirel.agent.data.GraciaPorAvalar
import com.bravirel.agent.data.PendientesDeAval
import com.bravirel.agent.ui.caja.EncabezadoConAtras
import com.bravirel.agent.ui.caja.MensajeError
import com.bravirel.agent.ui.theme.zionAmber
import com.bravirel.agent.ui.theme.zionCyan
import com.bravirel.agent.ui.theme.zionGreen
import com.bravirel.agent.ui.theme.zionTextMuted
import com.bravirel.agent.ui.theme.zionTextPrimary
import com.bravirel.agent.ui.theme.zionTextSecondary
import kotlinx.coroutines.launch

private const val PARTE_GASTOS = 0
private const val PARTE_GRACIAS = 1

/**
 * "Por avalar" del supervisor: aquí da su OPINIÓN (aval u objeción) sobre gastos
 * y solicitudes de gracia. NO aprueba nada: el socio decide al final.
 *
 * La parte en la que tiene pendiente abre primero.
 */
@Composable
fun PorAvalarScreen(apiClient: ApiClient, onBack: () -> Unit) {
    // Back goes through onBack, the same path as the header's back arrow.
    BackHandler { onBack() }

    var datos by remember { mutableStateOf<PendientesDeAval?>(null) }
    var cargando by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Cada carga decide la parte activa (la que tiene pendientes primero) hasta
    // que el usuario elige una a mano.
    var parteElegida by remember { mutableStateOf(false) }
    var parte by remember { mutableIntStateOf(PARTE_GASTOS) }
    // Al cambiar, vuelve a cargar los datos.
    var recarga by remember { mutableIntStateOf(0) }

    var firmando by remember { mutableStateOf(false) }
    var aviso by remember { mutableStateOf<String?>(null) }

    var pendienteAval by remember { mutableStateOf<AccionPendiente?>(null) }
    var motivoObjecion by remember { mutableStateOf<String?>(null) }

    // Gracia cuyo soporte se muestra en el diálogo.
    var avalar by remember { mutableStateOf<GraciaPorAvalar?>(null) }

    val scope = rememberCoroutineScope()

    // Keyed on recarga, so each increment cancels any running fetch and starts a new one. On
    // failure, the previous datos stay on screen under the error.
    LaunchedEffect(recarga) {
        cargando = true
        apiClient.fetchPorAvalar()
            .onSuccess {
                datos = it
                error = null
                // After the user taps a tab, reloads stop moving them to whichever part has items
                // first.
                if (!parteElegida) {
                    parte = if (AvalesLogica.gastosPrimero(it)) PARTE_GASTOS else PARTE_GRACIAS
                }
            }
            .onFailure {
                // If the exception has no message, this generic text is shown.
                error = it.message ?: "No se pudo completar. Inténtalo de nuevo en un momento."
            }
        cargando = false
    }

    // A local copy lets the null check below smart-cast.
    val bundle = datos
    /** Listas ordenadas una vez por carga, no en cada dibujado. La hora del
     * cálculo también se fija con cada carga. */
    val gastos = remember(bundle) { AvalesLogica.ordenarGastos(bundle?.gastos.orEmpty()) }
    val gracias = remember(bundle) { AvalesLogica.ordenarGracias(bundle?.gracias.orEmpty()) }
    // Fixed per load so every row measures against the same instant and times don't shift on
    // recomposition.
    val ahora = remember(bundle) { System.currentTimeMillis() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        // The header's refresh action bumps recarga, which reruns the LaunchedEffect above.
        EncabezadoConAtras("Por avalar", onBack, bundle?.let { AvalesLogica.resumen(it.porAvalar) }) {
            recarga++
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "Tú das tu opinión; el socio decide al final. Aquí no se aprueba nada.",
            color = zionTextSecondary, fontSize = 12.sp, lineHeight = 17.sp
        )
        Spacer(Modifier.height(10.dp))

        aviso?.let {
            Aviso(it, zionGreen)
            Spacer(Modifier.height(10.dp))
        }
        // Retry bumps the same counter as the header refresh.
        error?.let { MensajeError(it, { recarga++ }) }

        // The full-screen spinner shows only before the first successful load. Later reloads keep
        // the old data and show the linear bar instead.
        if (bundle != null) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                SelectorParte(
                    "Gastos (${bundle.totalGastos})", parte == PARTE_GASTOS,
                    Modifier.weight(1f)
                ) { parte = PARTE_GASTOS; parteElegida = true }
                SelectorParte(
                    "Solicitudes de gracia (${bundle.totalGracias})", parte == PARTE_GRACIAS,
                    Modifier.weight(1f)
                ) { parte = PARTE_GRACIAS; parteElegida = true }
            }
            Spacer(Modifier.height(10.dp))

            if (cargando) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(), color = zionCyan
                )
                Spacer(Modifier.height(6.dp))
            }

            if (bundle.truncado) {
                Text(
                    "Hay más de las que se muestran. Atiende estas y actualiza para ver las demás.",
                    color = zionAmber, fontSize = 12.sp, modifier = Modifier.padding(bottom = 8.dp)
                )
            }

            val hayAlgo = if (parte == PARTE_GASTOS) gastos.isNotEmpty() else gracias.isNotEmpty()
            // While loading, the list stays up even if it is empty, so the empty message doesn't
            // flash before the data arrives.
            if (hayAlgo || cargando) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    if (parte == PARTE_GASTOS) {
                        items(gastos, key = { it.id }) { avalado ->
                            AvalarGastoItem(
                                g = avalado,
                                ahora = ahora,
                                onAvalar = { motivoObjecion = null; pendienteAval = it }
                            )
                        }
                    } else {
                        items(gracias, key = { it.id }) { g ->
                            AvalarGraciaItem(
                                g = g,
                                onAvalar = { motivoObjecion = null; pendienteAval = it },
                                onVerSoporte = { avalar = g }
                            )
                        }
                    }
                }
            } else {
                VacioPorAvalar(parte)
            }
        } else if (cargando) {
            Box(Modifier.fillMaxSize(), Alignment.Center) {
                CircularProgressIndicator(color = zionCyan)
            }
        }
    }

    pendienteAval?.let { pend ->
        ConfirmarAvalDialog(
            pendiente = pend,
            notaMinima = bundle?.notaMinima,
            inProgress = firmando,
            error = motivoObjecion,
            onDismiss = { firmando = false; pendienteAval = null },
            onConfirm = { motivo ->
                scope.launch {
                    // Any error from a previous attempt is cleared before the new attempt is sent.
                    firmando = true; motivoObjecion = null
                    try {
                        // Avalar bajo soporte va en dos pasos: desvincular al
                        // trabajador y luego el aval.
                        val avoid = pend.idempotencyKey
                        // The suspended-expense path makes two calls. A retry of the same item
                        // resends the same keys, so the server can recognise the unlink step if it
                        // already went through. The fallback error text relies on that.
                        if (pend.accion == "gasto_suspendido") {
                            apiClient.desvinculaTrabajador(pend.id, motivo, avoid)
                            apiClient.decideGastoAval(
                                pend.id, pend.aval ?: "aval", motivo, "nota",
                                idempotencyKey = "$avoid-av"
                            )
                            aviso = "Avalado bajo soporte: supervisores, quita al trabajador de sus tareas."
                        } else if (pend.accion == "gracia_soporte") {
                            apiClient.avalaGraciaSoporte(pend.id, motivo, avoid)
                            aviso = "Soporte avalado: el comité ya lo ve."
                        } else {
                            // A plain aval sends the item's version and no idempotency key, unlike
                            // the two paths above.
                            apiClient.decideGastoAval(
                                pend.id, pend.aval ?: "aval", motivo, "nota", pend.version
                            )
                            aviso = "Aval firmado."
                        }
                        // The reload runs only when every call above succeeded.
                        recarga++
                    } catch (e: Throwable) {
                        // The server's message wins. The per-action text is used only when the
                        // exception has none.
                        motivoObjecion = e.message
                            ?: when {
                                pend.accion == "gasto_suspendido" ->
                                    "No se pudo completar. Revisa que el motivo sea válido e inténtalo de nuevo; si el trabajador ya quedó desvinculado, ese paso ya está hecho."
                                pend.accion == "gracia_soporte" ->
                                    "No se pudo avalar. Revisa que tu nota cumpla el mínimo y tu PIN, e inténtalo de nuevo."
                                else ->
                                    "No se pudo firmar. Revisa que tu pregunta tenga motivo y tu PIN, e inténtalo de nuevo."
                            }
                    }
                    firmando = false; pendienteAval = null
                }
            }
        )
    }

    avalar?.let {
        SoporteDialog(apiClient = apiClient, avalar = it, onClose = { avalar = null })
    }
}

/** Mensaje cuando la parte elegida no tiene nada esperando tu opinión. */
@Composable
private fun VacioPorAvalar(parte: Int) {
    Box(Modifier.fillMaxWidth().padding(top = 24.dp), Alignment.Center) {
        Text(
            if (parte == PARTE_GASTOS) "No tienes gastos de tus avalistas esperando tu opinión"
            else "No tienes solicitudes de gracia esperando tu opinión",
            color = zionTextMuted, fontSize = 13.sp
        )
    }
}

/**
 * Soporte firmado de una solicitud de gracia. Se muestra aquí y no se guarda,
 * comparte ni imprime.
 */
@Composable
private fun SoporteDialog(
    apiClient: ApiClient,
    avalar: GraciaPorAvalar,
    onClose: () -> Unit
) {
    val scope = rememberCoroutineScope()
    var cargando by remember { mutableStateOf(true) }
    var doc by remember { mutableStateOf<SoporteManual?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    suspend fun verSoporte(idioma: String, mostrar: (DocumentoSoporte) -> Unit) {
        // Clears the old error so a retry doesn't show a stale message while it loads.
        cargando = true; error = null
        try {
            mostrar(apiClient.docGracia(avalar.id, idioma))
        } catch (e: Throwable) {
            error = "No se pudo abrir el soporte. Vuelve a intentarlo."
        }
        // Reached after success or failure, so the spinner never sticks.
        cargando = false
    }

    LaunchedEffect(avalar.id) {
        // Runs once per gracia id. Unlike a language change, this first load passes an error
        // callback that does nothing.
        verSoporte("") { s -> doc = soporteAVisor(s, { doc = it }) {} }
    }
    // Screen capture is blocked for as long as the dialog is in composition.
    ScreenCaptureProtection()
    // Se libera el visor al cerrar el diálogo.
    DisposableEffect(Unit) {
        // Reads doc at disposal time, so the viewer that gets closed is the last one shown. Only
        // the Listo state holds a viewer.
        onDispose {
            val d = doc
            if (d is SoporteManual.Listo) d.visor.cerrar()
        }
    }

    AlertDialog(
        onDismissRequest = { if (!cargando) onClose() },
        confirmButton = { TextButton(onClick = onClose) { Text("Cerrar") } },
        title = {
            Text("Soporte firmado", color = zionTextPrimary, fontWeight = FontWeight.Bold)
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    avalar.trabajadorNombre,
                    color = zionCyan, fontWeight = FontWeight.SemiBold, fontSize = 13.sp
                )
                when (val d = doc) {
                    // When there is no document, no load running and no error, nothing is drawn
                    // here.
                    null -> when {
                        cargando -> Box(
                            Modifier.fillMaxWidth().height(140.dp),
                            contentAlignment = Alignment.Center
                        ) { CircularProgressIndicator(color = zionCyan) }
                        error != null -> Aviso(error!!, danger)
                    }
                    else -> SoporteVisor(
                        doc = d,
                        cargando = cargando,
                        error = error,
                        onIdioma = { idioma ->
                            scope.launch {
                                // A language change reports viewer errors into error, which
                                // SoporteVisor shows alongside the current document.
                                verSoporte(idioma) { s ->
                                    doc = soporteAVisor(s, { doc = it }) { error = it }
                                }
                            }
                        }
                    )
                }
                Text(
                    "El soporte no se guarda, no se comparte ni se imprime: se muestra aquí y desaparece al cerrar.",
                    color = zionTextMuted, fontSize = 10.sp
                )
            }
        }
    )
}
