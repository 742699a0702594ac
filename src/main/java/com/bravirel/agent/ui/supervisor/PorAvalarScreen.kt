/*
 * Builds the supervisor's endorsement screen, where pending expenses and grace requests each get
 * an opinion, plus a summary card for the main supervisor screen. PorAvalarScreen holds all of the
 * screen's state: a reload counter that reruns the fetch, the loaded bundle, the active tab, the
 * pending action for the confirmation dialog and the grace whose supporting image is open. Item
 * cards receive click handlers built from motivoState and pendienteState. Whenever pendienteState
 * holds an action, ConfirmarAvalDialog shows it, validates the note and starts EjecutarAccionAval
 * with the shared states. SoporteDialog downloads and decodes one image per grace id, and
 * TarjetaPorAvalar fetches only a count and hides itself on a permission failure.
 */
package com.bravirel.agent.ui.supervisor

import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraFront
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.AvalesLogica
import com.bravirel.agent.data.GastoPorAvalar
import com.bravirel.agent.data.GraciaPorAvalar
import com.bravirel.agent.data.HistorialLogica
import com.bravirel.agent.data.LoQueFalta
import com.bravirel.agent.data.PendientesDeAval
import com.bravirel.agent.data.SolicitudGracia
import com.bravirel.agent.data.descargarSoporteGracia
import com.bravirel.agent.ui.caja.EncabezadoConAtras
import com.bravirel.agent.ui.caja.MensajeError
import com.bravirel.agent.ui.theme.ZionAmber
import com.bravirel.agent.ui.theme.ZionCardBg
import com.bravirel.agent.ui.theme.ZionCardBorder
import com.bravirel.agent.ui.theme.ZionCyan
import com.bravirel.agent.ui.theme.ZionDarkBg
import com.bravirel.agent.ui.theme.ZionGreen
import com.bravirel.agent.ui.theme.ZionRed
import com.bravirel.agent.ui.theme.ZionTextMuted
import com.bravirel.agent.ui.theme.ZionTextPrimary
import com.bravirel.agent.ui.theme.ZionTextSecondary
import com.bravirel.agent.ui.theme.ZionViolet
import com.bravirel.agent.ui.theme.zionAmber
import com.bravirel.agent.ui.theme.zionCardBg
import com.bravirel.agent.ui.theme.zionCardBorder
import com.bravirel.agent.ui.theme.zionCyan
import com.bravirel.agent.ui.theme.zionDarkBg
import com.bravirel.agent.ui.theme.zionGreen
import com.bravirel.agent.ui.theme.zionRed
import com.bravirel.agent.ui.theme.zionTextMuted
import com.bravirel.agent.ui.theme.zionTextPrimary
import com.bravirel.agent.ui.theme.zionTextSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal val porAvalarListSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(12.dp)) }

internal val verSoporteLabel: @Composable RowScope.() -> Unit = { Text("Ver soporte (récipe)", color = ZionCyan, fontWeight = FontWeight.Bold) }

internal val cancelarLabel: @Composable RowScope.() -> Unit = { Text("Cancelar", color = ZionTextSecondary) }

/**
 * Label for the close button of the support dialog, passed as the TextButton content.
 */
internal val cerrarLabel: @Composable RowScope.() -> Unit = { Text("Cerrar", color = ZionCyan, fontWeight = FontWeight.Bold) }

/**
 * Tab ids for the two lists. The screen compares parte against them, and VacioPorAvalar relies on
 * PARTE_GASTOS being 0.
 */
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
    // System back calls onBack instead of the default back handling.
    BackHandler { onBack() }

    // datos keeps the last successful bundle. A failed reload sets error but leaves datos as it
    // was, so the previous lists stay on screen under the error message.
    var datos by remember { mutableStateOf<PendientesDeAval?>(null) }
    var cargando by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Cada carga decide la parte activa (la que tiene pendientes primero) hasta
    // que el usuario elige una a mano.
    var parteElegida by remember { mutableStateOf(false) }
    // The active tab starts on expenses. Until parteElegida is set, every successful load can
    // switch it.
    var parte by remember { mutableIntStateOf(PARTE_GASTOS) }
    // Al cambiar, vuelve a cargar los datos.
    val recargaState = remember { mutableIntStateOf(0) }
    // A delegate over the same state: recarga++ works here, while recargaState itself is handed to
    // the action runner.
    var recarga by recargaState

    // The sending flag, notice, pending action, objection message and open grace are each kept as
    // a MutableState plus a delegate. This lets the state objects themselves be passed to the
    // click handlers, the action runner and the support opener.
    val firmandoState = remember { mutableStateOf(false) }
    var firmando by firmandoState
    val avisoState = remember { mutableStateOf<String?>(null) }
    val aviso by avisoState

    val pendienteState = remember { mutableStateOf<AccionPendiente?>(null) }
    var pendienteAval by pendienteState
    val motivoState = remember { mutableStateOf<String?>(null) }
    val motivoObjecion by motivoState

    // Gracia cuyo soporte se muestra en el diálogo.
    val avalarState = remember { mutableStateOf<GraciaPorAvalar?>(null) }
    var avalar by avalarState

    val scope = rememberCoroutineScope()

    // Runs on first composition and again whenever recarga changes; a new value cancels a fetch
    // that is still running. cargando is set before the call and cleared after either outcome.
    LaunchedEffect(recarga) {
        cargando = true
        apiClient.fetchPorAvalar()
            .onSuccess {
                datos = it
                error = null
                if (!parteElegida) {
                    // The automatic tab choice asks AvalesLogica.gastosPrimero about the fresh
                    // bundle: true opens expenses, false opens grace requests.
                    parte = if (AvalesLogica.gastosPrimero(it)) PARTE_GASTOS else PARTE_GRACIAS
                }
            }
            .onFailure {
                // A failure without a message falls back to a generic retry text.
                error = it.message ?: "No se pudo completar. Inténtalo de nuevo en un momento."
            }
        cargando = false
    }

    val bundle = datos
    /** Listas ordenadas una vez por carga, no en cada dibujado. La hora del
     * cálculo también se fija con cada carga. */
    val gastos = remember(bundle) { AvalesLogica.ordenarGastos(bundle?.gastos.orEmpty()) }
    val gracias = remember(bundle) { AvalesLogica.ordenarGracias(bundle?.gracias.orEmpty()) }
    // Because this is keyed on bundle, the elapsed-time texts on the cards do not advance while
    // the screen stays open; they move forward only after a reload.
    val ahora = remember(bundle) { System.currentTimeMillis() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        // The header subtitle is the summary of porAvalar once a bundle exists, and null before
        // the first successful load. Its trailing lambda increments recarga, which reruns the
        // fetch effect.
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
        // The error's retry action increments recarga, like the header does.
        error?.let { MensajeError(it, { recarga++ }) }

        // Everything below needs a bundle. Before the first successful load, only the spinner
        // (while loading) or the error above is shown.
        if (bundle != null) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A manual tap sets parteElegida, so later reloads keep this tab instead of
                // choosing one automatically.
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

            // On a reload with data already present, a thin bar appears above the lists instead of
            // replacing them.
            if (cargando) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(), color = zionCyan
                )
                Spacer(Modifier.height(6.dp))
            }

            // truncado means the bundle holds only part of the queue, and the hint asks the user
            // to refresh after handling these.
            if (bundle.truncado) {
                Text(
                    "Hay más de las que se muestran. Atiende estas y actualiza para ver las demás.",
                    color = zionAmber, fontSize = 12.sp, modifier = Modifier.padding(bottom = 8.dp)
                )
            }

            // The list stays while loading even when it is empty, so the empty-state text does not
            // flash during a reload.
            val hayAlgo = if (parte == PARTE_GASTOS) gastos.isNotEmpty() else gracias.isNotEmpty()
            if (hayAlgo || cargando) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    if (parte == PARTE_GASTOS) {
                        // Items are keyed by id, so list positions and the remembered handlers
                        // follow each item when the order changes between loads.
                        items(gastos, key = { it.id }) { avalado ->
                            // Keyed on the expense, so handlers are rebuilt only when the item
                            // changes, not on every recomposition.
                            TarjetaGasto(
                                gasto = avalado, ahora = ahora,
                                alAvalar = remember(avalado) { AvalarGastoClic(avalado, motivoState, pendienteState) },
                                alRechazar = remember(avalado) { RechazarGastoClic(avalado, motivoState, pendienteState) }
                            )
                        }
                    } else {
                        // Grace cards get three handlers, each remembered per item: endorse, do
                        // not endorse, and open the support image through avalarState.
                        items(gracias, key = { it.id }) { g ->
                            TarjetaGracia(
                                g, ahora,
                                remember(g) { AvalarGraciaClic(g, motivoState, pendienteState) },
                                remember(g) { NoAvalarGraciaClic(g, motivoState, pendienteState) },
                                remember(g) { AbrirSoporteGracia(g, avalarState) }
                            )
                        }
                    }
                }
            } else {
                // Shown only when the active list is empty and no load is running.
                VacioPorAvalar(parte)
            }
        } else if (cargando) {
            // On the first load there is no bundle yet, so a centred spinner fills the screen.
            Box(Modifier.fillMaxSize(), Alignment.Center) {
                CircularProgressIndicator(color = zionCyan)
            }
        }
    }

    // The confirmation dialog shows whenever pendienteState holds an action, whichever handler set
    // it. Dismissing clears both the pending action and the sending flag.
    pendienteAval?.let { pend ->
        ConfirmarAvalDialog(
            pendiente = pend,
            notaMinima = bundle?.notaMinima,
            inProgress = firmando,
            error = motivoObjecion,
            onDismiss = { firmando = false; pendienteAval = null },
            onConfirm = { motivo ->
                firmando = true; motivoState.value = null
                scope.launch {
                    // Before each attempt motivoState is cleared, so an earlier objection message
                    // does not linger. The runner starts in the screen's coroutine scope, so
                    // leaving the screen cancels it, and it receives the sending, notice, pending,
                    // reload and message states directly.
                    EjecutarAccionAval(
                        pend, apiClient, motivo, firmandoState, avisoState, pendienteState, recargaState, motivoState
                    ).ejecutar()
                }
            }
        )
    }

    // The support dialog stays open while avalarState holds a grace; closing it sets the state
    // back to null.
    avalar?.let {
        SoporteDialog(apiClient, it) { avalar = null }
    }
}

/**
 * Empty-state text for the active tab: a value of 0 selects the expense wording, and any other
 * value selects the grace wording.
 */
@Composable
private fun VacioPorAvalar(pendientes: Int) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("No tienes nada por avalar", color = ZionGreen, fontSize = 16.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(6.dp))
        Text(
            if (pendientes == 0) "Cuando alguien de tu equipo cargue un gasto, aparecerá aquí para que lo avales o lo rechaces."
            else "Cuando se registre una solicitud de gracia de un cliente, aparecerá aquí para que des tu opinión.",
            color = ZionTextSecondary, fontSize = 13.sp, textAlign = TextAlign.Center, lineHeight = 18.sp
        )
    }
}

// Categoría si no está en blanco; si no, la descripción
internal fun nombreGasto(g: GastoPorAvalar): String =
    g.categoria?.takeIf { it.isNotBlank() } ?: g.descripcion ?: "gasto"

/**
 * A tinted banner: the text in the given colour over the same colour at 12% alpha.
 */
@Composable private fun Aviso(texto: String, color: Color) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), color = color.copy(alpha = 0.12f)) {
        Text(texto, color = color, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, lineHeight = 18.sp,
            modifier = Modifier.padding(12.dp))
    }
}

/**
 * A tab button at least 48 dp tall. The active one is filled cyan with dark text; the inactive one
 * uses the card background and a neutral border.
 */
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

/** Card for an expense awaiting endorsement: the standard bordered surface around its content. */
@Composable
private fun TarjetaGasto(
    gasto: GastoPorAvalar,
    ahora: Long,
    alAvalar: () -> Unit,
    alRechazar: () -> Unit
) {
    // The elapsed time is computed here from the screen's fixed ahora and passed down as detalle.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = zionCardBg,
        border = BorderStroke(1.dp, zionCardBorder)
    ) {
        TarjetaGastoContent(gasto, LoQueFalta.textoHace(gasto.desde, ahora), alAvalar, alRechazar)
    }
}

// Content of the card for an expense awaiting endorsement.
@Composable
private fun TarjetaGastoContent(
    avalar: GastoPorAvalar,
    detalle: String,
    onAvalar: () -> Unit,
    onRechazar: () -> Unit
) {
    Column(modifier = Modifier.padding(14.dp)) {
        // The category and the amount each get weight 1f and split the width evenly, so a long
        // category wraps instead of pushing the amount off the card.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                avalar.categoria ?: "Gasto",
                color = zionTextPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.weight(1f).padding(end = 8.dp)
            )
            Text(
                AvalesLogica.montoGasto(avalar),
                color = zionCyan,
                fontSize = 14.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.End,
                modifier = Modifier.weight(1f)
            )
        }
        // The uploader line, followed by a middle dot and the elapsed time only when that text is
        // not empty.
        Text(
            AvalesLogica.quienCargo(avalar) + if (detalle.isNotEmpty()) " · $detalle" else "",
            color = zionTextSecondary,
            fontSize = 12.sp,
            lineHeight = 17.sp
        )
        if (!avalar.descripcion.isNullOrBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(
                avalar.descripcion,
                color = zionTextPrimary,
                fontSize = 14.sp,
                lineHeight = 19.sp
            )
        }
        if (!avalar.comentarios.isNullOrBlank()) {
            Text(
                "«" + avalar.comentarios + "»",
                color = zionTextSecondary,
                fontSize = 12.sp,
                lineHeight = 17.sp,
                modifier = Modifier.padding(top = 4.dp)
            )
        }
        // The rule warning appears only when avisoDeRegla returns text, and it is shown inside an
        // amber banner.
        AvalesLogica.avisoDeRegla(avalar)?.let {
            Spacer(Modifier.height(8.dp))
            Aviso("Fuera de la regla: $it", zionAmber)
        }
        Spacer(Modifier.height(8.dp))
        Text(
            AvalesLogica.textoFoto(avalar),
            color = zionTextMuted,
            fontSize = 12.sp
        )
        Spacer(Modifier.height(12.dp))
        // For expenses, Avalar is filled cyan and Rechazar is outlined in red.
        BotonesDeDecision("Avalar", "Rechazar", zionRed, onAvalar, onRechazar)
    }
}

@Composable
private fun TarjetaGracia(
    avalar: GraciaPorAvalar,
    ahora: Long,
    onAvalar: () -> Unit,
    onRechazar: () -> Unit,
    onExtra: () -> Unit
) {
    val hace = LoQueFalta.textoHace(avalar.desde, ahora)
    // The raw solicitud is parsed into a SolicitudGracia each time this card composes, then passed
    // with the elapsed text to the content.
    val solicitud = AvalesLogica.parsearSolicitud(avalar.solicitud)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = zionCardBg,
        border = BorderStroke(1.dp, zionCardBorder)
    ) {
        TarjetaGraciaContent(solicitud, avalar, onAvalar, onRechazar, onExtra, hace)
    }
}

// Tarjeta de una gracia pendiente de aval: datos de la solicitud, mora, soporte,
// opinión actual y botones de decisión.
@Composable
private fun TarjetaGraciaContent(
    gracia: SolicitudGracia,
    item: GraciaPorAvalar,
    onAvalar: () -> Unit,
    onNoAvalar: () -> Unit,
    onVerSoporte: () -> Unit,
    hace: String,
) {
    Column(Modifier.padding(14.dp)) {
        // Cliente + desde cuándo espera.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                item.cliente ?: "Cliente",
                color = ZionTextPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.weight(1f).padding(end = 8.dp),
            )
            if (hace.isNotEmpty()) {
                Text(
                    hace, color = ZionTextSecondary,
                    fontSize = 12.sp, textAlign = TextAlign.End,
                )
            }
        }

        // Categoría + días.
        val headline = listOfNotNull(
            gracia.categoria,
            gracia.diasReposo?.let {
                HistorialLogica.plural(it, "día de reposo", "días de reposo")
            },
        ).joinToString(" · ")
        // Category and rest days are joined with a middle dot. When both are null the list is
        // empty, the string is empty and the line is skipped. Example: a category with 3 days
        // gives the category, a dot and the plural text for 3.
        if (!headline.isNullOrEmpty()) {
            Text(
                headline, color = ZionViolet, fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 2.dp),
            )
        }

        // Texto del socio.
        if (gracia.texto.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Text(
                gracia.texto, color = ZionTextPrimary, fontSize = 14.sp, lineHeight = 19.sp,
            )
        }

        Spacer(Modifier.height(8.dp))
        // The arrears line is amber when there is at least one overdue instalment, and green
        // otherwise.
        Text(
            AvalesLogica.textoMora(item),
            color = if (item.cuotasVencidas > 0) ZionAmber else ZionGreen,
            fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
        )

        Spacer(Modifier.height(8.dp))
        // The support button calls onVerSoporte. Without tieneSoporte, only a muted note is shown.
        if (item.tieneSoporte) {
            OutlinedButton(
                onClick = onVerSoporte,
                modifier = Modifier.heightIn(min = 48.dp),
                border = BorderStroke(1.dp, ZionCyan.copy(alpha = 0.6f)),
            ) {
                Icon(Icons.Outlined.AttachFile, null)
                Spacer(Modifier.width(6.dp))
                Text("Ver soporte")
            }
        } else {
            Text(
                "No trae soporte (récipe)",
                color = ZionTextMuted, fontSize = 12.sp,
            )
        }

        // Avisos.
        val opinion = AvalesLogica.textoOpinion(item)
        // The current-opinion banner appears only when textoOpinion returns text. It is green
        // exactly when avalEstado is the string avalada, and amber for any other state.
        if (opinion != null) {
            Spacer(Modifier.height(8.dp))
            Aviso(
                opinion + ". Puedes cambiarla mientras el socio no decida.",
                if (item.avalEstado == "avalada") ZionGreen else ZionAmber,
            )
        }

        Spacer(Modifier.height(12.dp))
        // For grace requests the outlined No avalar button is amber, while the expense reject
        // button is red.
        BotonesDeDecision(
            "Avalar", "No avalar",
            ZionAmber,
            onAvalar, onNoAvalar,
        )
    }
}

/**
 * A shared pair of equal-width decision buttons, each at least 48 dp tall: a filled cyan primary,
 * and an outlined secondary whose border and text take colorBorde.
 */
@Composable
private fun BotonesDeDecision(
    textoPrimario: String,
    textoSecundario: String,
    colorBorde: Color,
    onPrimario: () -> Unit,
    onSecundario: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Button(
            onClick = onPrimario,
            modifier = Modifier.weight(1f).heightIn(min = 48.dp),
            colors = ButtonDefaults.buttonColors(containerColor = ZionCyan),
        ) {
            Text(
                text = textoPrimario,
                fontWeight = FontWeight.Bold,
                color = ZionDarkBg,
                textAlign = TextAlign.Center,
            )
        }
        OutlinedButton(
            onClick = onSecundario,
            modifier = Modifier.weight(1f).heightIn(min = 48.dp),
            border = BorderStroke(1.dp, colorBorde),
        ) {
            Text(
                text = textoSecundario,
                fontWeight = FontWeight.Bold,
                color = colorBorde,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Confirmation for one pending action: the action title and subject at the top, a scrollable body
 * with the note field, and confirm and cancel buttons that are disabled while inProgress.
 */
@Composable
private fun ConfirmarAvalDialog(
    pendiente: AccionPendiente,
    notaMinima: Int?,
    inProgress: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onConfirm: (String?) -> Unit,
) {
    // Both states reset whenever a different pending action is shown.
    val nota = remember(pendiente.id, pendiente.accion) { mutableStateOf("") }
    val notaError = remember(pendiente.id, pendiente.accion) { mutableStateOf<String?>(null) }

    // onDismissRequest fires on back press or a tap outside, so those close the dialog through the
    // same onDismiss as the dismiss button, and like it are ignored while sending.
    AlertDialog(
        onDismissRequest = { if (!inProgress) onDismiss() },
        containerColor = ZionCardBg,
        title = {
            Column {
                Text(
                    text = pendiente.accion.titulo,
                    color = ZionTextPrimary,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = pendiente.sujeto,
                    color = ZionCyan,
                    fontSize = 13.sp,
                )
            }
        },
        text = {
            AvalDialogBody(pendiente, inProgress, nota, notaError, error)
        },
        confirmButton = {
            AvalConfirmButton(inProgress, pendiente, nota, notaMinima, notaError, onConfirm)
        },
        dismissButton = {
            AvalCancelButton(onDismiss, inProgress)
        },
    )
}

@Composable
private fun AvalDialogBody(
    pendiente: AccionPendiente,
    sending: Boolean,
    note: MutableState<String>,
    noteError: MutableState<String?>,
    error: String?,
) {
    // The body scrolls, so the detail, the explanation, the note field and the messages stay
    // reachable when the dialog is short on space.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // detalle concreto, solo si no está en blanco
        pendiente.detalle?.takeIf { it.isNotBlank() }?.let {
            Text(text = it, color = ZionTextPrimary, fontSize = 13.sp, lineHeight = 18.sp)
            Spacer(Modifier.height(8.dp))
        }

        // explicación del efecto de ESTA acción
        Text(
            text = pendiente.accion.explicacion,
            color = ZionTextSecondary,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
        Spacer(Modifier.height(12.dp))
        // nota editable; la etiqueta del campo depende de la acción y
        // editarla limpia el error de validación.
        OutlinedTextField(
            value = noteText(note),
            onValueChange = {
                setNoteText(note, it)
                setNoteError(noteError, null)
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !sending,
            label = { Text(pendiente.accion.etiquetaNota) },
            singleLine = false,
            isError = false,
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            minLines = 2,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = ZionTextPrimary,
                unfocusedTextColor = ZionTextPrimary,
                focusedBorderColor = ZionCyan,
                unfocusedBorderColor = ZionCardBorder,
            ),
        )
        // The validation message set by the confirm button appears in amber under the field. The
        // field keeps isError false, so this text is the only error cue.
        noteError(noteError)?.let {
            Text(
                text = it,
                color = ZionAmber,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
        }

        // error is the message passed in from motivoState and is shown in red; it is separate from
        // the note validation message above.
        if (error != null) {
            Text(
                text = error,
                color = ZionRed,
                fontSize = 13.sp,
                lineHeight = 18.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
        // While sending, the note field is disabled and this progress text appears.
        if (sending) {
            Text(
                text = "Enviando…",
                color = ZionTextSecondary,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
    }
}
/** Botón de confirmar: valida la nota antes de confirmar; una nota vacía
 *  se confirma como null. */
@Composable
private fun AvalConfirmButton(
    sending: Boolean,
    pendiente: AccionPendiente,
    note: MutableState<String>,
    maxCaracteres: Int?,
    noteError: MutableState<String?>,
    onConfirmar: (String?) -> Unit,
) {
    // validarNota receives the action, the untrimmed note and the bundle's notaMinima, and any
    // non-null result blocks confirming and is shown under the field. On success the note is
    // trimmed first, so a note of only spaces is sent as null.
    TextButton(
        onClick = {
            val err = AvalesLogica.validarNota(pendiente.accion, noteText(note), maxCaracteres)
            if (err != null) {
                setNoteError(noteError, err)
            } else {
            val v = noteText(note).trim()
                onConfirmar(v.ifEmpty { null })
            }
        },
        enabled = !sending,
    ) {
        Text(
            text = pendiente.accion.boton,
            color = ZionCyan,
            fontWeight = FontWeight.Bold,
        )
    }
}
@Composable
private fun AvalCancelButton(onCancelar: () -> Unit, sending: Boolean) {
    // Disabled while sending, matching the guard on the dialog's own dismiss request.
    TextButton(onClick = onCancelar, enabled = !sending) {
        Text("Cancelar", color = ZionTextSecondary)
    }
}

/**
 * Small accessors for the note and note-error states that the dialog body and the confirm button
 * share.
 */
private fun noteText(state: MutableState<String>): String = state.value

private fun setNoteText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun noteError(state: MutableState<String?>): String? = state.value

private fun setNoteError(state: MutableState<String?>, s: String?) {
    state.value = s
}

// Support dialog of the supervisor screen: it loads the support image for a guarantee and
// shows the image, an error text or a progress row, with the dialog's title and buttons.

@Composable
private fun SoporteDialog(
    client: ApiClient,
    avalar: GraciaPorAvalar,
    function: () -> Unit,
) {
    // The image and failure states are keyed on the grace id, so opening another grace starts
    // empty and shows the progress row.
    val imagen = remember(avalar.id) { mutableStateOf<ImageBitmap?>(null) }
    val fallo = remember(avalar.id) { mutableStateOf<String?>(null) }
    val loader = remember(client, avalar, imagen, fallo) {
        val block: suspend CoroutineScope.() -> Unit = {
            val s = "No se pudo abrir el soporte desde la app. Ábrelo en la Torre."
            val result = client.descargarSoporteGracia(avalar.soporte.orEmpty())
            val error = result.exceptionOrNull()
            if (error != null) {
                // A failed download shows the exception's message, or the generic text when the
                // exception has none.
                setSoporteFallo(fallo, error.message ?: s)
            } else {
                val bs = result.getOrThrow()
                // Decoding runs off the main thread
                val bitmap = withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(bs, 0, bs.size) }
                // decodeByteArray returns null for bytes it cannot decode, and that case is
                // reported with the same generic text.
                if (bitmap != null) {
                    setSoporteImagen(imagen, bitmap.asImageBitmap())
                } else {
                    setSoporteFallo(fallo, "No se pudo abrir el soporte desde la app. Ábrelo en la Torre.")
                }
            }
        }
        block
    }
    // The loader is passed as the effect's block. It reruns only when the guarantee id changes,
    // which cancels any download still running for the previous one.
    LaunchedEffect(avalar.id, block = loader)
    // Back, a tap outside and the close button all call the same closing callback; the dialog has
    // no separate dismiss button.
    AlertDialog(
        onDismissRequest = function,
        confirmButton = { soporteConfirmButton(function) },
        title = { soporteTitle(avalar) },
        text = { soporteBody(imagen, fallo) },
        containerColor = ZionCardBg,
    )
}

private fun setSoporteImagen(state: MutableState<ImageBitmap?>, imagen: ImageBitmap) {
    state.value = imagen
}

private fun setSoporteFallo(state: MutableState<String?>, s: String) {
    state.value = s
}

@Composable
private fun soporteConfirmButton(onClose: () -> Unit) {
    TextButton(onClick = onClose, content = cerrarLabel)
}

private fun soporteImagenValue(state: MutableState<ImageBitmap?>): ImageBitmap? = state.value

private fun soporteFalloValue(state: MutableState<String?>): String? {
    return state.value
}

@Composable
private fun soporteTitle(avalar: GraciaPorAvalar) {
    val cliente = avalar.cliente
    // The title names the client, or falls back to la solicitud when the grace has no client.
    Text(text = "Soporte de " + (cliente ?: "la solicitud"), color = ZionTextPrimary, fontWeight = FontWeight.Bold)
}

@Composable
private fun soporteBody(imagen: MutableState<ImageBitmap?>, fallo: MutableState<String?>) {
    Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        val bitmap = soporteImagenValue(imagen)
        val mensaje = soporteFalloValue(fallo)
        // Only one state shows at a time: the image once decoded, otherwise the failure text,
        // otherwise the progress row while the download is running.
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = "Soporte de la solicitud",
                modifier = Modifier.fillMaxWidth(),
                contentScale = ContentScale.Fit,
            )
        } else if (mensaje != null) {
            Text(text = mensaje, color = ZionAmber, fontSize = 13.sp, lineHeight = 18.sp)
        } else {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp), color = ZionCyan, strokeWidth = 2.dp)
                Spacer(modifier = Modifier.width(10.dp))
                Text(text = "Abriendo el soporte…", color = ZionTextSecondary, fontSize = 13.sp)
            }
        }
    }
}

/**
 * Tarjeta de la pantalla de supervisor con el conteo de cuentas que esperan aval.
 * Si la cuenta no tiene permiso para consultar la cola, la tarjeta no se muestra.
 *
 * `refreshKey` re-ejecuta la carga cuando el padre lo incrementa.
 */
@Composable
fun TarjetaPorAvalar(
    apiClient: ApiClient,
    onAbrir: () -> Unit,
    refreshKey: Int = 0,
) {
    var cuenta by remember { mutableStateOf<Int?>(null) }
    var noSePudo by remember { mutableStateOf<String?>(null) }
    var sinPermiso by remember { mutableStateOf(false) }

    // Refetches whenever refreshKey changes. fetchPorAvalar is called with 1 and true, and only
    // porAvalar from the result is used.
    LaunchedEffect(refreshKey) {
        apiClient.fetchPorAvalar(1, true)
            .onSuccess { lista ->
                cuenta = lista.porAvalar
                noSePudo = null
                sinPermiso = false
            }
            .onFailure {
                noSePudo = it.message
                // Permission is detected by matching the failure message against one exact string.
                // Any other failure is shown as text instead of hiding the card.
                sinPermiso = it.message == "Tu cuenta no tiene permiso para esto."
            }
    }

    // Sin permiso: la tarjeta no se muestra.
    if (sinPermiso) return

    // cuenta is not cleared on failure, so after one good load a later failure keeps the old count
    // and its colour.
    val enAtencion = cuenta
    // Amber si hay al menos un pendiente, o si no se pudo cargar y no hay cifra que
    // mostrar; verde en cualquier otro caso.
    val hayEvidencia = enAtencion != null && enAtencion > 0
    val hayErrorSinCifra = noSePudo != null && enAtencion == null
    // Examples: while still loading (no count, no error) the card is green, and a count of 0 is
    // green. A count of 3, or a failure before any count arrives, is amber.
    val color = when {
        hayErrorSinCifra -> ZionAmber
        hayEvidencia -> ZionAmber
        else -> ZionGreen
    }
    val forma = RoundedCornerShape(14.dp)
    val borde = BorderStroke(1.dp, color.copy(alpha = 0.6f))

    // The whole card opens the screen through onAbrir, with a minimum height of 56 dp.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable(onClick = onAbrir),
        shape = forma,
        color = ZionCardBg,
        border = borde,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Filled.CameraFront,
                contentDescription = null,
                tint = color,
                modifier = Modifier.size(22.dp),
            )
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Cuentas por avalar",
                    color = Color.White,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = when {
                        // The text is chosen in order: failure without a count, then still
                        // loading, then zero, exactly one, and finally the plural. Example: a
                        // count of 4 gives "4 cuentas esperan tu aval."
                        noSePudo != null && enAtencion == null -> noSePudo ?: "No se pudo consultar."
                        enAtencion == null -> "Consultando…"
                        enAtencion == 0 -> "Nada que avalar en la cola."
                        enAtencion == 1 -> "1 cuenta espera tu aval."
                        else -> "$enAtencion cuentas esperan tu aval."
                    },
                    color = ZionTextSecondary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
