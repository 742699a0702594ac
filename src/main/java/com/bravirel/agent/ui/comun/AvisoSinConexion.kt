package com.bravirel.agent.ui.comun

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.CobrosLogica
import com.bravirel.agent.data.ColaCobros
import com.bravirel.agent.data.ConexionLogica
import com.bravirel.agent.data.EnvioCobros
import com.bravirel.agent.data.SessionManager
import com.bravirel.agent.ui.theme.zionAmber
import com.bravirel.agent.ui.theme.zionDarkBg
import com.bravirel.agent.ui.theme.zionGreen
import kotlinx.coroutines.delay

/**
 * Estado de la conexión a internet, REACTIVO: usa callbacks del sistema
 * (ConnectivityManager.NetworkCallback) en vez de consultar periódicamente.
 * onCapabilitiesChanged vuelve a evaluar la red activa y onLost marca que
 * no hay internet.
 *
 * Se desregistra el callback al salir de la pantalla (onDispose).
 */
@Composable
fun rememberHayInternet(): State<Boolean> {
    val context = LocalContext.current
    // Starts true so nothing is flagged as offline before the first reading; it stays true if
    // there is no ConnectivityManager.
    val hayInternet = remember { mutableStateOf(true) }
    DisposableEffect(context) {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        fun evaluar(capabilities: NetworkCapabilities?): Boolean =
            ConexionLogica.hayInternet(
                capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true,
                capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true,
            )
        if (cm == null) {
            // Nothing was registered, so there is nothing to release on dispose.
            return@DisposableEffect onDispose {}
        }
        // Si no se puede leer la red activa, se supone que hay internet
        hayInternet.value = try {
            evaluar(cm.getNetworkCapabilities(cm.activeNetwork))
        } catch (e: Exception) {
            true
        }
        val llamada = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                hayInternet.value = evaluar(caps)
            }
            // Only the default network is tracked, so losing it means offline until a new default
            // reports its capabilities.
            override fun onLost(network: Network) {
                hayInternet.value = false
            }
        }
        try {
            // If registration fails, the state keeps the initial reading and never updates.
            cm.registerDefaultNetworkCallback(llamada)
        } catch (e: Exception) {
        }
        onDispose {
            try {
                cm.unregisterNetworkCallback(llamada)
            } catch (e: Exception) {
            }
        }
    }
    return hayInternet
}

/**
 * Aviso visible en el tope de las pantallas principales mientras no hay
 * internet, con los cobros en cola y los rebotados. Cuando vuelve la
 * conexión se marca como recuperada durante 5 s. Mientras haya internet y
 * cobros propios sin enviar, se reintenta el envío cada 60 s.
 */
@Composable
fun AvisoSinConexion(
    apiClient: ApiClient,
    sessionManager: SessionManager,
    /** Se pasa tal cual a ConexionLogica.aviso */
    servidorAlcanzable: Boolean = true,
) {
    val appContext = LocalContext.current
    val hayInternet = rememberHayInternet()
    val recuperada = remember { mutableStateOf(false) }
    // Starts true so opening the screen already online never shows the recovered notice; only an
    // offline-to-online change does.
    val antes = remember { mutableStateOf(true) }
    val cola = remember { ColaCobros.de(appContext) }
    val pendientes by cola.items.collectAsState()
    val enviando by cola.enviando.collectAsState()
    val recien by cola.recienEnviados.collectAsState()
    val miId = sessionManager.userId
    // Only the current user's items count; other owners' queued items are ignored.
    val miosPendientes = pendientes.count { it.dueno == miId && CobrosLogica.estaSinEnviar(it) }
    val rebotados = pendientes.count { it.dueno == miId && it.estado == "rechazado" && !it.visto }

    // Detecta la vuelta de la conexión; el aviso se queda solo unos segundos
    LaunchedEffect(hayInternet.value) {
        // A key change cancels the running effect, including a pending 5 s delay, so the flag must
        // be cleared here when going offline.
        if (!hayInternet.value) recuperada.value = false
        val volvio = hayInternet.value && !antes.value
        antes.value = hayInternet.value
        if (volvio) {
            recuperada.value = true
            delay(5_000)
            recuperada.value = false
        }
    }

    // El aviso de cobros recién enviados se borra a los 6 s
    LaunchedEffect(recien) {
        // Null means nothing to clear; a new value restarts the effect and the 6 s count.
        recien ?: return@LaunchedEffect
        delay(6_000)
        cola.recienEnviados.value = null
    }

    // Reintento periódico por si no llegó ninguna conexión avisada
    LaunchedEffect(hayInternet.value, miosPendientes > 0) {
        if (!hayInternet.value || miosPendientes <= 0) return@LaunchedEffect
        while (true) {
            // The first attempt runs at once, then one every 60 s.
            EnvioCobros.enviarAhora(appContext, apiClient, miId, false)
            delay(60_000)
        }
    }

    // A null message means no banner is drawn at all.
    val texto = ConexionLogica.aviso(
        hayInternet.value,
        recuperada.value,
        miosPendientes,
        enviando,
        recien?.cantidad ?: 0,
        rebotados,
        servidorAlcanzable,
    ) ?: return
    val esAmbar = ConexionLogica.avisoEnAmbar(
        hayInternet.value,
        miosPendientes,
        enviando,
        recien?.cantidad ?: 0,
        rebotados,
    )
    val color = if (esAmbar) zionAmber else zionGreen
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(color)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = texto,
            modifier = Modifier.fillMaxWidth(),
            color = zionDarkBg,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Cuenta cada VEZ que vuelve la conexión mientras esta pantalla sigue
 * abierta. El estado inicial al abrir la pantalla no cuenta: el contador
 * arranca en 0 y solo sube al pasar de sin conexión a con conexión.
 */
@Composable
fun rememberReconexiones(): Int {
    val hayInternet = rememberHayInternet()
    val cantidad = remember { mutableIntStateOf(0) }
    // Seeded with the current value so the opening state is not counted as a reconnection.
    val antes = remember { mutableStateOf(hayInternet.value) }
    LaunchedEffect(hayInternet.value) {
        if (hayInternet.value && !antes.value) cantidad.intValue += 1
        antes.value = hayInternet.value
    }
    return cantidad.intValue
}
