/*
 * Shows the advisor's client portfolio as a read-only list, with a summary card, a search box,
 * filter chips and a detail view. Data comes first from the in-memory cache, then from the server
 * through apiClient, and after a network failure from the copy saved on the phone. Only cargar
 * writes the cartera, cargando, error and timestamp states. It runs on first composition, after
 * each reconnection, and from the refresh and retry buttons. The filtered list and the per-filter
 * counts are derived from those states and recomputed only when their inputs change.
 */
package com.bravirel.agent.ui.cartera

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.gson.Gson
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.CarteraAsesor
import com.bravirel.agent.data.CarteraCliente
import com.bravirel.agent.data.CarteraEnMemoria
import com.bravirel.agent.data.CarteraLogica
import com.bravirel.agent.data.CobrosLogica
import com.bravirel.agent.data.CopiaGuardada
import com.bravirel.agent.data.CopiaLogica
import com.bravirel.agent.data.CopiaSinConexion
import com.bravirel.agent.data.FiltroCartera
import com.bravirel.agent.data.SessionManager
import com.bravirel.agent.ui.caja.MensajeError
import com.bravirel.agent.ui.comun.AvisoDatosGuardados
import com.bravirel.agent.ui.comun.rememberHayInternet
import com.bravirel.agent.ui.comun.rememberReconexiones
import com.bravirel.agent.ui.theme.ZionAmber
import com.bravirel.agent.ui.theme.ZionCyan
import com.bravirel.agent.ui.theme.ZionTextSecondary

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers

/**
 * Cartera del asesor: sus clientes y lo que debe cada uno. Solo lectura.
 *
 * Arranca con lo que ya trae en memoria y pide lo nuevo al servidor. Sin
 * señal muestra la copia guardada en el teléfono y avisa de qué hora son
 * esos datos.
 */
@Composable
fun MiCarteraScreen(apiClient: ApiClient, sessionManager: SessionManager) {
    // Coroutines launched here are tied to this composition, so a load still running is cancelled
    // when the screen leaves.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val copia = remember { CopiaSinConexion.de(context) }
    // Read once per composition; every cache lookup and every phone-copy read or write is keyed by
    // this id.
    val miId = remember { sessionManager.getUserId() }
    val gson = remember { Gson() }

    // Starts with the in-memory portfolio when vigente returns one, so the list can show before
    // any network call; otherwise it is null.
    var cartera by remember { mutableStateOf(CarteraEnMemoria.global.vigente(miId)) }
    // The spinner state starts true only when nothing was found in memory.
    var cargando by remember { mutableStateOf(cartera == null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Non-null only while the phone copy is on screen; it is set in the network-failure branch and
    // cleared on a successful load.
    var guardadaMs by remember { mutableStateOf<Long?>(null) } // hora de la información guardada
    // Takes the second element of the pair from ultima, and only when memory supplied the
    // portfolio.
    var cargadaMs by remember { mutableStateOf(if (cartera != null) CarteraEnMemoria.global.ultima(miId)?.second else null) }
    val hayInternet by rememberHayInternet()
    var filtro by remember { mutableStateOf(FiltroCartera.TODOS) }
    var busqueda by remember { mutableStateOf("") }
    var cliente by remember { mutableStateOf<CarteraCliente?>(null) }

    // With force false, a current in-memory portfolio is reused and no request is made; with force
    // true, the server is always asked.
    fun cargar(force: Boolean) {
        scope.launch {
            if (!force) {
                CarteraEnMemoria.global.vigente(miId)?.let {
                    // Returns from the coroutine early, so the cache hit also clears loading and
                    // error without touching the network.
                    cartera = it; cargadaMs = CarteraEnMemoria.global.ultima(miId)?.second; cargando = false; error = null; return@launch
                }
            }
            // The previous portfolio stays in cartera while the request runs, so the list remains
            // visible during a refresh.
            cargando = true
            apiClient.fetchMiCartera().fold(
                onSuccess = { c ->
                    cartera = c; error = null; guardadaMs = null; cargadaMs = System.currentTimeMillis()
                    CarteraEnMemoria.global.poner(miId, c)
                    // Copia en el teléfono para cuando no haya señal.
                    withContext(Dispatchers.IO) { copia.guardar(miId, CopiaSinConexion.MI_CARTERA, gson.toJson(c)) }
                    cargando = false
                },
                onFailure = { e ->
                    if (CobrosLogica.esFalloDeRed(e)) {
                        // The disk read runs on the IO dispatcher to keep it off the main thread.
                        val guardada: CopiaGuardada? = withContext(Dispatchers.IO) { copia.leer(miId, CopiaSinConexion.MI_CARTERA) }
                        // A copy that fails to parse becomes null, so a damaged copy is handled
                        // the same as having no copy.
                        val carteraGuardada = guardada?.let {
                            try {
                                gson.fromJson(it.json, CarteraAsesor::class.java)
                            } catch (ex: Exception) {
                                null
                            }
                        }
                        // Both the stored record and its parsed portfolio must exist before the
                        // copy replaces what is shown.
                        if (guardada != null && carteraGuardada != null) {
                            // Error stays null here, so the screen shows the saved-data notice
                            // with its hour instead of an error message.
                            cartera = carteraGuardada; guardadaMs = guardada.guardadaMs; error = null
                        } else {
                            // With no usable copy, any portfolio already on screen is dropped
                            // along with the timestamp.
                            cartera = null; guardadaMs = null
                            error = "Todavía no hay datos guardados en este teléfono. Se cargan solos cuando vuelva la señal."
                        }
                    } else {
                        // Non-network failures leave cartera as it was; for example, a server
                        // error during a refresh keeps the old list and shows the message above
                        // it.
                        error = e.message ?: "No se pudo cargar tu cartera"
                    }
                    cargando = false
                },
            )
        }
    }

    // The Unit key makes this run once when the screen enters composition, and it goes through the
    // cache first.
    LaunchedEffect(Unit) { cargar(force = false) }
    // Auto-refresh al volver online.
    val reconexiones = rememberReconexiones()
    // Zero is skipped so the first composition does not repeat the initial load; each later change
    // in the count forces a server request.
    LaunchedEffect(reconexiones) { if (reconexiones > 0) cargar(force = true) }

    // Copied into a val so the checks below can smart-cast it; cartera is a delegated var.
    val cAsesor = cartera
    // Recomputed only when the portfolio, the chosen filter or the search text changes.
    val listaFiltrada = remember(cAsesor, filtro, busqueda) {
        cAsesor?.let { CarteraLogica.filtrar(it.clientes, filtro, busqueda) } ?: emptyList()
    }
    // Keyed only by the portfolio, so the chip counts cover all clients regardless of the search
    // or the chosen filter.
    val conteo = remember(cAsesor) { cAsesor?.let { CarteraLogica.conteos(it.clientes) } ?: emptyMap() }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 14.dp, top = 8.dp, end = 14.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Mi cartera", fontWeight = FontWeight.ExtraBold, fontSize = 20.sp, color = MaterialTheme.colorScheme.onBackground)
                    Text("Tus clientes y lo que debe cada uno.", fontSize = 13.sp, color = ZionTextSecondary)
                }
                // Refresh always bypasses the memory cache.
                IconButton(onClick = { cargar(force = true) }) { Icon(Icons.Default.Refresh, contentDescription = "Actualizar") }
            }
        }

        // Aviso con la hora de los datos que se están viendo.
        val avisoSinConexion = CopiaLogica.horaDeLoQueSeVe(guardadaMs, cargadaMs, hayInternet)
        // A null result from horaDeLoQueSeVe hides the notice.
        if (avisoSinConexion != null) {
            // The current time is passed along with the hour of the data being shown.
            item { AvisoDatosGuardados(CopiaLogica.aviso("Cartera", avisoSinConexion, System.currentTimeMillis())) }
        }

        // Retry also forces a server request.
        error?.let { item { MensajeError(it, onReintentar = { cargar(force = true) }) } }

        // The spinner appears only when there is nothing to show and no error; a refresh over
        // existing data shows no spinner.
        if (cAsesor == null && cargando && error == null) {
            item { Box(modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() } }
        }

        if (cAsesor != null) {
            item { TarjetaResumenCartera(cAsesor.resumen) }

            // An empty client list gets its own message, and the search box and filters are not
            // shown.
            if (cAsesor.clientes.isEmpty()) {
                item {
                    Surface(color = MaterialTheme.colorScheme.surface, shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth()) {
                        Text(
                            "Aún no tienes clientes en tu cartera.", textAlign = TextAlign.Center, fontSize = 13.sp,
                            color = ZionTextSecondary, modifier = Modifier.padding(28.dp),
                        )
                    }
                }
            } else {
                item {
                    OutlinedTextField(
                        value = busqueda, onValueChange = { busqueda = it },
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        placeholder = { Text("Buscar un cliente", fontSize = 13.sp) },
                        leadingIcon = { Icon(Icons.Default.Search, null, tint = ZionCyan) },
                        singleLine = true, shape = RoundedCornerShape(10.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = MaterialTheme.colorScheme.onBackground,
                            unfocusedTextColor = MaterialTheme.colorScheme.onBackground,
                            focusedBorderColor = ZionCyan,
                            unfocusedBorderColor = MaterialTheme.colorScheme.surfaceVariant,
                        ),
                    )
                }
                // Choosing a chip only updates filtro, which recomputes listaFiltrada.
                item { FiltrosDeCartera(conteo, filtro, onElegir = { filtro = it }) }

                // When nothing matches, this message is shown and the items call below emits no
                // rows.
                if (listaFiltrada.isEmpty()) {
                    item { Text("Ningún cliente con ese criterio.", fontSize = 13.sp, color = ZionTextSecondary, modifier = Modifier.padding(vertical = 22.dp)) }
                }
                // Keys must be unique within the list, since LazyColumn rejects duplicate keys.
                items(listaFiltrada, key = { it.clientId }) { c ->
                    FilaDeCartera(c, onClick = { cliente = c })
                }

                // The text gives the number of clients actually received, and the summary and
                // counts are said to include all clients.
                if (cAsesor.truncado) {
                    item {
                        Text(
                            "Tienes más clientes de los que caben en esta lista (se muestran los ${cAsesor.clientes.size} más urgentes). " +
                                "Los números de arriba cuentan todos.",
                            fontSize = 12.sp, color = ZionAmber, modifier = Modifier.padding(vertical = 8.dp),
                        )
                    }
                }
            }
        }
    }

    // The detail view is drawn after the list while a client is selected; closing it clears the
    // selection.
    cliente?.let { seleccionado -> DetalleDeCartera(seleccionado, onCerrar = { cliente = null }) }
}
