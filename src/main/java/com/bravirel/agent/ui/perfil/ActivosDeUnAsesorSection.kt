package com.bravirel.agent.ui.perfil

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.bravirel.agent.data.ApiClient

/**
 * Lo que un asesor tiene asignado, en solo lectura. La verdad sigue estando en la
 * Torre de Control; esto es nada más la foto del momento.
 */
@Composable
fun ActivosDeUnAsesorSection(
    apiClient: ApiClient,
    agentId: String,
    recarga: Int = 0
) {
    // Keyed on apiClient and agentId, so recompositions keep the same suspend lambda, and a new
    // one, fetching for the new agent, is built only when either changes.
    val listar = remember(apiClient, agentId) {
        suspend { apiClient.listarActivosDeAsesor(agentId) }
    }
    SeccionDeActivos(
        false,
        null,
        encabezado = "Equipos y motos a su cargo",
        textoVacio = "Este asesor no tiene teléfonos ni motos de la empresa a su cargo.",
        avisoEnPie = "Esto es lo que quedó registrado en la Torre de Control. Entregar " +
            "y recibir equipos se hace allá.",
        actualizar = listar,
        null,
        true,
        recargar = recarga
    )
}
