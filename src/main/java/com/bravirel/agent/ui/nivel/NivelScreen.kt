/*
 * Builds the "Mi nivel" screen from three server reads: the agent's level, the level ladder and
 * the agent's assigned equipment. A single LaunchedEffect keyed on a reload counter runs the three
 * requests one after another. Both the refresh icon and the retry button bump that counter to run
 * them again. Unconfirmed equipment is listed first, each item with a confirm button. Below it
 * comes an error card, a spinner or the level summary, followed by the ladder once it has loaded.
 * The private helpers Tarjeta, Titulo and Linea give every card and line the same border, padding
 * and text style.
 */
package com.bravirel.agent.ui.nivel

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravirel.agent.data.ActivoMio
import com.bravirel.agent.data.ActivosLogica
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.EscaleraNiveles
import com.bravirel.agent.data.MiNivel
import com.bravirel.agent.data.Montos
import com.bravirel.agent.data.PerfilLogica
import com.bravirel.agent.ui.theme.ZionAmber
import com.bravirel.agent.ui.theme.ZionCardBg
import com.bravirel.agent.ui.theme.ZionCardBorder
import com.bravirel.agent.ui.theme.ZionCyan
import com.bravirel.agent.ui.theme.ZionGreen
import com.bravirel.agent.ui.theme.ZionRed
import com.bravirel.agent.ui.theme.ZionTextPrimary
import com.bravirel.agent.ui.theme.ZionTextSecondary
import kotlinx.coroutines.launch

/**
 * Mi nivel: puntaje, de qué se compone, qué falta para el siguiente, qué da cada nivel y el puesto
 * entre los asesores; debajo la escalera de niveles con "Cómo se mide". Los equipos asignados que
 * faltan por confirmar se confirman aquí mismo. Todo lo calcula el servidor; esta pantalla solo
 * lo pide y lo pinta.
 */
@Composable
fun NivelScreen(apiClient: ApiClient) {
    // Scope for the confirm-button coroutines. rememberCoroutineScope cancels it when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    var nivel by remember { mutableStateOf<MiNivel?>(null) }
    var escalera by remember { mutableStateOf<EscaleraNiveles?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Only a trigger: its value never matters, only that it changes, because it is the
    // LaunchedEffect key.
    var recarga by remember { mutableIntStateOf(0) }
    // These two are kept as State objects rather than delegated vars because the holders
    // themselves are passed to confirmarActivo.
    val avisoActivo = remember { mutableStateOf<String?>(null) }
    val activos = remember { mutableStateOf<List<ActivoMio>>(emptyList()) }

    // A new recarga value cancels any run in progress and starts over. The ladder and equipment
    // requests wait for the level request to finish. Their failures are ignored, so the previous
    // values stay. nivel is not cleared, so an already loaded summary stays visible during a
    // reload.
    LaunchedEffect(recarga) {
        error = null
        apiClient.fetchMiNivel().fold(
            onSuccess = { nivel = it },
            onFailure = { error = it.message ?: "No se pudo cargar tu nivel" },
        )
        apiClient.fetchEscaleraNiveles().onSuccess { escalera = it }
        apiClient.fetchMisActivos().onSuccess { activos.value = it }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Mi nivel", color = ZionTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                Text("Tu puntaje, tu nivel y cómo subir.", color = ZionTextSecondary, fontSize = 13.sp)
            }
            IconButton(onClick = { recarga++ }, content = ComposableSingletonsNivelScreen.iconoActualizar)
        }

        // Equipos que te asignaron y aún no confirmas.
        avisoActivo.value?.let { Text(it, color = ZionCyan, fontSize = 13.sp) }
        // The list is refiltered on every recomposition. Only entries for which
        // ActivosLogica.falta returns true get a card.
        activos.value.filter { ActivosLogica.falta(it) }.forEach { a ->
            Tarjeta(ZionAmber) {
                Text(ActivosLogica.nombre(a), color = ZionTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                ActivosLogica.identificador(a).takeIf { it.isNotEmpty() }?.let { Linea(it) }
                Linea(ActivosLogica.lineaEntrega(a, true))
                Button(
                    onClick = { scope.launch { confirmarActivo(apiClient, a.assignmentId.orEmpty(), avisoActivo, activos) } },
                    colors = ButtonDefaults.buttonColors(containerColor = ZionCyan),
                    content = ComposableSingletonsNivelScreen.textoConfirmar,
                )
            }
        }

        // Local copy so the when branches can smart-cast it.
        val n = nivel
        // The branch order matters. The error card appears only while no level has ever loaded. If
        // a summary is already present, a later failed reload keeps showing that summary and no
        // error card.
        when {
            n == null && error != null -> Tarjeta(ZionRed) {
                Text(error.orEmpty(), color = ZionRed, fontSize = 14.sp)
                Button(
                    onClick = { recarga++ },
                    colors = ButtonDefaults.buttonColors(containerColor = ZionCyan),
                    content = ComposableSingletonsNivelScreen.textoReintentar,
                )
            }
            n == null -> CircularProgressIndicator(color = ZionCyan)
            else -> ResumenDelNivel(n)
        }

        // The ladder appears only after fetchEscaleraNiveles has succeeded at least once.
        escalera?.let { EscaleraDeNiveles(it) }
    }
}

/**
 * The main card is always drawn. The breakdown, next-level and benefits cards each appear only
 * when their data exists.
 */
@Composable
private fun ResumenDelNivel(n: MiNivel) {
    Tarjeta(ZionCyan) {
        // Falls back to "Todavía sin nivel" when PerfilLogica.nivel yields null for the level key.
        Text(
            PerfilLogica.nivel(null, n.nivel) ?: "Todavía sin nivel",
            color = ZionCyan, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold,
        )
        Text(
            "Puntaje ${Montos.num(n.puntaje, 1)} (últimos ${n.ventanaDias} días)",
            color = ZionTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold,
        )
        n.puntajeAlCierre?.let { Linea("Al último cierre: ${Montos.num(it, 1)}") }
        // Both conditions must hold: the flag is true and the calculated level resolves to a name.
        // Otherwise no line is shown.
        if (n.subeEnProximoCierre) {
            PerfilLogica.nivel(null, n.nivelCalculado)?.let { Linea("En el próximo cierre subes a $it", ZionGreen) }
        }
        // A ranking whose total is 0 is treated as absent, so "Puesto 0 de 0" is never shown.
        n.ranking?.takeIf { it.total > 0 }?.let { Linea("Puesto ${it.posicion} de ${it.total}") }
    }
    if (n.componentes.isNotEmpty()) {
        Tarjeta {
            Titulo("De qué se compone")
            // Each component's label falls back from nombre to clave to empty. peso is multiplied
            // by 100 before formatting, so a weight of 0.25 is shown from the value 25.
            n.componentes.forEach { c ->
                Text(
                    "${c.nombre ?: c.clave.orEmpty()}: ${Montos.num(c.valor, 1)} (pesa ${Montos.num(c.peso * 100, 0)} %)",
                    color = ZionTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                )
                c.texto?.let { Linea(it) }
            }
        }
    }
    n.siguiente?.let { s ->
        Tarjeta {
            Titulo(PerfilLogica.nivel(null, s.nivel)?.let { "Para llegar a $it" } ?: "Siguiente nivel")
            s.puntosFaltantes?.let { Linea("Te faltan ${Montos.num(it, 1)} puntos") }
            // The extra-days line appears only when the requirement exceeds the current seniority.
            // For example, 180 required and 150 held gives a difference of 30. At 180 or more
            // held, nothing is shown.
            if (s.antiguedadRequeridaDias > n.antiguedadDias) {
                Linea("Y ${s.antiguedadRequeridaDias - n.antiguedadDias} días más de antigüedad")
            }
            // This advice sits inside the next-level card, so it is never shown when siguiente is
            // null.
            n.consejo?.let { Linea(it, ZionCyan) }
        }
    }
    // The whole card depends on limitesActivos. Each "siguiente" suffix is added only when that
    // next amount is present.
    n.beneficios?.takeIf { it.limitesActivos }?.let { b ->
        Tarjeta {
            Titulo("Lo que te da tu nivel")
            Linea("Caja: ${Montos.usd(b.cajaActualUsd)}" + (b.cajaSiguienteUsd?.let { " (siguiente: ${Montos.usd(it)})" } ?: ""))
            Linea("Desembolso: ${Montos.usd(b.desembolsoActualUsd)}" +
                (b.desembolsoSiguienteUsd?.let { " (siguiente: ${Montos.usd(it)})" } ?: ""))
        }
    }
}

@Composable
private fun EscaleraDeNiveles(e: EscaleraNiveles) {
    Titulo("La escalera de niveles")
    // A null list draws no steps. Steps are drawn in ascending orden, whatever order the server
    // sends.
    e.niveles.orEmpty().sortedBy { it.orden }.forEach { escalon ->
        val actual = escalon.clave != null && escalon.clave == e.nivelActual
        // A step counts as current only when its clave is non-null and equals nivelActual. The
        // null check stops a null clave from matching a null nivelActual.
        Tarjeta(if (actual) ZionCyan else ZionCardBorder) {
            Text(
                (escalon.nombre ?: escalon.clave.orEmpty()) + if (actual) " · tu nivel" else "",
                color = if (actual) ZionCyan else ZionTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold,
            )
            // Each requirement is marked with a check in green when met, and with a dot in
            // secondary color otherwise.
            escalon.requisitos.orEmpty().forEach { r ->
                Linea((if (r.cumple) "✓ " else "· ") + r.texto.orEmpty(), if (r.cumple) ZionGreen else ZionTextSecondary)
            }
            // The caps line is shown only when topesActivos is true.
            escalon.desbloquea?.takeIf { it.topesActivos }?.let { d ->
                Linea("Caja hasta ${Montos.usd(d.topeCajaUsd)} · desembolso hasta ${Montos.usd(d.topeDesembolsoUsd)}")
            }
        }
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = ZionCardBg),
    ) {
        // Invokes the ColumnScope lambda with the card's own ColumnScope as receiver. The Column
        // that follows has no top padding, so its lines continue directly under that heading and
        // text.
        ComposableSingletonsNivelScreen.textoComoSeMide(this)
        Column(Modifier.padding(start = 14.dp, end = 14.dp, bottom = 14.dp)) {
            e.comoSeMide.orEmpty().forEach { Linea("${it.nombre.orEmpty()}: ${it.texto.orEmpty()}") }
            e.reglas.orEmpty().forEach { Linea("· $it") }
        }
    }
}

/**
 * The border defaults to the neutral card border. Callers pass a color to highlight a card, such
 * as amber for pending equipment or red for errors.
 */
@Composable
private fun Tarjeta(borde: Color = ZionCardBorder, contenido: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = ZionCardBg,
        border = BorderStroke(1.dp, borde),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp), content = contenido)
    }
}

@Composable
private fun Titulo(texto: String) =
    Text(texto, color = ZionTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)

/**
 * Secondary text color by default. Callers override it for highlights such as green or cyan.
 */
@Composable
private fun Linea(texto: String, color: Color = ZionTextSecondary) =
    Text(texto, color = color, fontSize = 13.sp, lineHeight = 18.sp)
