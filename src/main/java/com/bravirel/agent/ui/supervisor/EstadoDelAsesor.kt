package com.bravirel.agent.ui.supervisor

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.HistorialLogica
import com.bravirel.agent.data.ResultadoAnularRuta
import com.bravirel.agent.data.ResumenDineroAsesor
import com.bravirel.agent.data.RutaDeAsesor
import com.bravirel.agent.data.fetchRutaDe

/**
 * Estado del chip "Del asesor": el dinero (resumen) y la ruta de UN cobrador elegido.
 *
 * Las claves de carga evitan volver a pedirle al servidor lo que ya está cargado para el mismo
 * rango/fecha y la misma recarga.
 */
class EstadoDelAsesor(private val api: ApiClient, val agentId: String) {

    var dinero by mutableStateOf<ResumenDineroAsesor?>(null); private set
    var errorDinero by mutableStateOf<String?>(null); private set
    var cargandoDinero by mutableStateOf(false); private set
    var fecha by mutableStateOf<String?>(null) // null => hoy
    var ruta by mutableStateOf<RutaDeAsesor?>(null); private set
    var errorRuta by mutableStateOf<String?>(null); private set
    var cargandoRuta by mutableStateOf(false); private set
    var aviso by mutableStateOf<String?>(null)

    private var claveDinero: String? = null
    private var claveRuta: String? = null

    suspend fun cargarDinero(opcion: Int, recarga: Int) {
        val r = HistorialLogica.rango(opcion)
        // A new recarga value changes the key and forces a fresh request for the same range, e.g.
        // "a|b|1" then "a|b|2".
        val clave = "${r.first}|${r.second}|$recarga"
        if (clave == claveDinero) return // ya está cargado para este rango y esta recarga
        // The key is stored before the request, so a repeat call with the same range and reload
        // returns at once even while this one is in flight; a failure clears it so the next call
        // retries.
        claveDinero = clave
        cargandoDinero = true
        // On failure the previous dinero stays in place alongside the error.
        api.fetchResumenDinero(agentId, r.first, r.second)
            .onSuccess { dinero = it; errorDinero = null }
            .onFailure { errorDinero = it.message ?: "No se pudo cargar el dinero del asesor"; claveDinero = null }
        cargandoDinero = false
    }

    suspend fun cargarRuta(recarga: Int, forzar: Boolean = false) {
        // Sin forzar, no se vuelve a pedir la ruta si ya está cargada para esa misma fecha/recarga.
        // `forzar` lo usa anular() abajo: tras anular, la clave no cambia porque la fecha y la
        // recarga siguen siendo las mismas.
        val clave = "${fecha ?: "hoy"}|$recarga"
        if (!forzar && clave == claveRuta) return
        claveRuta = clave
        cargandoRuta = true
        // fecha goes to the server as is; "hoy" stands for null only inside the key.
        api.fetchRutaDe(agentId, false, fecha)
            .onSuccess { ruta = it; errorRuta = null }
            .onFailure { errorRuta = it.message ?: "No se pudo cargar la ruta del asesor"; claveRuta = null }
        cargandoRuta = false
    }

    /** Anula una ruta asignada y, si salió bien, vuelve a cargar la ruta de este asesor. */
    suspend fun anular(asignacionId: String, motivo: String, recarga: Int): Result<ResultadoAnularRuta> {
        // The result is returned unchanged; a failed cancellation leaves the loaded route and its
        // key untouched.
        return api.anularRutaAsignada(asignacionId, motivo).also { resultado ->
            if (resultado.isSuccess) {
                cargarRuta(recarga, forzar = true) // misma fecha => la clave no cambia por sí sola
            }
        }
    }

    internal val apiClient: ApiClient get() = api
}
