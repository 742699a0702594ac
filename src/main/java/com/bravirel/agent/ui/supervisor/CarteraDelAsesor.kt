/*
 * Shows a supervisor a collapsible card with one adviser's portfolio for today, fetched through
 * ApiClient only while the card is open. The state is held in remembered variables, and all but
 * the selected client are keyed on agentId, so switching adviser collapses the card and drops the
 * cached data. A LaunchedEffect refetches whenever the card opens or either reload counter
 * changes. The body reuses the portfolio composables for the summary, filter chips, rows and
 * detail sheet. Rows are capped at twenty until the user asks for more.
 */
package com.bravirel.agent.ui.supervisor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.CarteraAsesor
import com.bravirel.agent.data.CarteraCliente
import com.bravirel.agent.data.CarteraLogica
import com.bravirel.agent.data.FiltroCartera
import com.bravirel.agent.data.HistorialLogica
import com.bravirel.agent.ui.caja.MensajeError
import com.bravirel.agent.ui.cartera.DetalleDeCartera
import com.bravirel.agent.ui.cartera.FilaDeCartera
import com.bravirel.agent.ui.cartera.FiltrosDeCartera
import com.bravirel.agent.ui.cartera.TarjetaResumenCartera
import com.bravirel.agent.ui.theme.ZionCardBg
import com.bravirel.agent.ui.theme.ZionCardBorder
import com.bravirel.agent.ui.theme.ZionCyan
import com.bravirel.agent.ui.theme.ZionTextPrimary
import com.bravirel.agent.ui.theme.ZionTextSecondary

/**
 * La cartera que un asesor trabaja hoy, vista por el supervisor.
 *
 * Al pulsarla se despliega con el resumen, los filtros, las filas y la hoja de
 * detalle de la cartera, en solo lectura. No hay búsqueda por texto: la lista
 * muestra las primeras filas, con "ver más".
 */
private const val FILAS_DE_ENTRADA = 20

/**
 * Read-only section for one adviser. clientesIniciales feeds the header count only until a
 * portfolio has loaded. Any change to recarga while the card is open triggers a new fetch, so the
 * caller can force a refresh from outside.
 */
@Composable
fun CarteraDelAsesorSeccion(
    apiClient: ApiClient,
    agentId: String,
    agentName: String?,
    clientesIniciales: Int,
    recarga: Int,
) {
    // Se reinicia al cambiar de asesor: colapsada y con caché vacía.
    var abierta by remember(agentId) { mutableStateOf(false) }
    // Cached result, null until the first successful fetch. Collapsing the card does not clear it,
    // so reopening shows the old data while the new fetch runs.
    var cartera by remember(agentId) { mutableStateOf<CarteraAsesor?>(null) }
    var cargando by remember(agentId) { mutableStateOf(false) }
    var error by remember(agentId) { mutableStateOf<String?>(null) }
    // Local reload trigger: its value is never read, and only the change matters. The retry action
    // and the refresh button increment it to restart the effect.
    var recargar by remember(agentId) { mutableIntStateOf(0) }
    var filtro by remember(agentId) { mutableStateOf(FiltroCartera.TODOS) }
    var verTodas by remember(agentId) { mutableStateOf(false) }
    // Not keyed on agentId, so a change of adviser does not reset it. Closing the detail sheet is
    // the only thing that sets it back to null.
    var seleccionado by remember { mutableStateOf<CarteraCliente?>(null) }

    // The effect restarts when any of its three keys changes. Returning early while collapsed
    // means a closed card never issues a request, and the first opening triggers the first load.
    LaunchedEffect(abierta, recargar, recarga) {
        if (!abierta) return@LaunchedEffect
        cargando = true
        // Success replaces the cache and clears the error. Failure leaves the previous cartera in
        // place, so stale rows stay visible under the error message.
        apiClient.fetchCarteraDeAsesor(agentId)
            .onSuccess { cartera = it; error = null }
            .onFailure { error = it.message ?: "No se pudo cargar la cartera del asesor" }
        // Cleared after either outcome, so the spinner condition below depends only on whether
        // data and an error are present.
        cargando = false
    }

    val dato = cartera
    // Conteo del resumen si ya se cargó; si no, el recibido como parámetro.
    val clientes = dato?.resumen?.clientes ?: clientesIniciales
    // The header count takes the singular or plural label, for example one assigned client versus
    // twelve.
    val titulo = HistorialLogica.plural(clientes, "cliente asignado", "clientes asignados")

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = ZionCardBg,
        border = BorderStroke(1.dp, ZionCardBorder),
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            // Cabecera: conteo de hoy + botón que pliega/despliega.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "CARTERA",
                        color = ZionCyan,
                        fontWeight = FontWeight.ExtraBold,
                        fontSize = 12.sp,
                        letterSpacing = 0.6.sp,
                    )
                    Text(
                        text = titulo,
                        color = ZionTextPrimary,
                        fontWeight = FontWeight.ExtraBold,
                        fontSize = 16.sp,
                    )
                    // substringAfter returns the text after the first " · " and falls back to an
                    // empty string when there is no separator. For example, "a · b · c" becomes "b
                    // · c".
                    if (dato != null) {
                        // Línea del resumen sin su primer tramo.
                        Text(
                            text = CarteraLogica.linea(dato.resumen).substringAfter(" · ", ""),
                            color = ZionTextSecondary,
                            fontSize = 12.sp,
                        )
                    }
                }
                OutlinedButton(
                    onClick = { abierta = !abierta; verTodas = false },
                    shape = RoundedCornerShape(10.dp),
                    contentPadding = PaddingValues(horizontal = 14.dp),
                ) {
                    Text(
                        text = if (abierta) "Ocultar" else "Ver su cartera",
                        color = ZionCyan,
                        fontWeight = FontWeight.Bold,
                        fontSize = 13.sp,
                    )
                }
            }
            if (abierta) {
                Spacer(modifier = Modifier.height(10.dp))
                if (error != null) {
                    // The retry action bumps recargar, which reruns the fetch for the same
                    // adviser.
                    MensajeError(error!!) { recargar++ }
                }
                // The spinner appears only on a first load with no error. A refresh with data
                // already cached keeps the old content on screen instead.
                if (dato == null && cargando && error == null) {
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        contentAlignment = Alignment.Center,
                    ) { CircularProgressIndicator(color = ZionCyan) }
                }
                if (dato != null) {
                    // mostrarLinea is false because the header already shows the summary line just
                    // above.
                    TarjetaResumenCartera(dato.resumen, mostrarLinea = false)
                    if (dato.clientes.isEmpty()) {
                        Text(
                            text = "${agentName ?: "El asesor"} no tiene clientes asignados hoy.",
                            color = ZionTextSecondary,
                            fontSize = 13.sp,
                            modifier = Modifier.padding(top = 10.dp),
                        )
                    } else {
                        Spacer(modifier = Modifier.height(10.dp))
                        // The chip counts come from the full client list, not the filtered one.
                        // Picking a filter also collapses the list back to twenty rows.
                        FiltrosDeCartera(CarteraLogica.conteos(dato.clientes), filtro) {
                            filtro = it; verTodas = false
                        }
                        val lista = CarteraLogica.filtrar(dato.clientes, filtro, busqueda = "")
                        // With 35 matching clients, 20 rows are shown and the button reads "Ver 15
                        // más". Pressing it shows all 35 and switches the label to "Ver menos".
                        val visibles = if (verTodas) lista else lista.take(FILAS_DE_ENTRADA)
                        Spacer(modifier = Modifier.height(8.dp))
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            visibles.forEach { cliente ->
                                FilaDeCartera(cliente, onClick = { seleccionado = cliente })
                            }
                        }
                        // The toggle appears only when the filtered list is longer than twenty. At
                        // exactly twenty rows there is nothing hidden and no button.
                        if (lista.size > FILAS_DE_ENTRADA) {
                            TextButton(
                                onClick = { verTodas = !verTodas },
                                contentPadding = PaddingValues(0.dp),
                            ) {
                                Text(
                                    text = if (verTodas) "Ver menos"
                                           else "Ver ${lista.size - FILAS_DE_ENTRADA} más",
                                    color = ZionCyan,
                                    fontWeight = FontWeight.Bold,
                                    fontSize = 13.sp,
                                )
                            }
                        }
                        // The refresh button exists only in the non-empty branch. When the adviser
                        // has no clients, the user can refresh only by collapsing and reopening
                        // the card or through the external recarga.
                        TextButton(
                            onClick = { recargar++ },
                            contentPadding = PaddingValues(0.dp),
                        ) { Text("\u21BB  Actualizar cartera", color = ZionCyan, fontSize = 13.sp) }
                    }
                }
            }
        }
    }
    // Hoja con el detalle del cliente elegido.
    seleccionado?.let { c ->
        DetalleDeCartera(
            c = c,
            onCerrar = { seleccionado = null },
        )
    }

}
