package com.bravirel.agent

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.bravirel.agent.data.CodigosGuardados
import com.bravirel.agent.data.EstadoCorte
import com.bravirel.agent.data.FichaDelPais
import com.bravirel.agent.data.MiEstadoAgente
import com.bravirel.agent.data.MisCodigos
import com.bravirel.agent.data.ParametrosDelAsesor
import com.bravirel.agent.ui.comun.esRolDeSupervision

/** Carga del estado del agente autenticado: alertas sin leer, franquicia propia,
 *  rol, ficha del país, códigos, parámetros y estado de corte. */
internal class CargaEstadoAgente(
    private val activity: MainActivity,
    private val isLoggedIn: MutableState<Boolean>, private val alertasSinLeer: MutableIntState, private val franquicia: MutableState<String?>,
    private val franquiciaCiudad: MutableState<String?>, private val esSupervisor: MutableState<Boolean>,
    private val rol: MutableState<String?>, private val miEstado: MutableState<MiEstadoAgente?>,
    private val miCodigos: MutableState<MisCodigos?>, private val estadoCorte: MutableState<EstadoCorte?>
) {
    suspend operator fun invoke() {
        // When logged out, nothing is fetched and every state keeps its last value, including
        // estadoCorte.
        if (!isLoggedIn.value) return
        val estadoResult = activity.apiClient.fetchMiEstado()
        // If the fetch fails, all fields keep their old values, and the corte check below still
        // uses the previous rol.
        if (estadoResult.isSuccess) {
            val ag = estadoResult.getOrThrow()
            alertasSinLeer.intValue = ag.alertasSinLeer
            // A null franquicia clears both the name and the city.
            franquicia.value = ag.franquicia?.nombre
            franquiciaCiudad.value = ag.franquicia?.ciudad
            esSupervisor.value = esRolDeSupervision(ag.rol)
            rol.value = ag.rol
            miEstado.value = ag
            // Ficha del país de la franquicia del agente.
            FichaDelPais.asegurar(activity, activity.apiClient, activity.sessionManager.userId, ag.franquicia?.pais)
            // Only the codes result goes into state; the ficha and parametros results are not kept
            // here.
            miCodigos.value = CodigosGuardados.asegurar(activity, activity.apiClient, activity.sessionManager.userId)
            ParametrosDelAsesor.asegurar(activity, activity.apiClient, activity.sessionManager.userId)
        }
        // Solo el rol "agent" consulta el estado de corte; si falla, se deja el anterior.
        if (rol.value == "agent") activity.apiClient.fetchPuedeTrabajar().onSuccess { estadoCorte.value = it }
        else estadoCorte.value = null
    }
}
