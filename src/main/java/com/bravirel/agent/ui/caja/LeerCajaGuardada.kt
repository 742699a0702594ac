package com.bravirel.agent.ui.caja

import com.bravirel.agent.data.CopiaSinConexion

/**
 * Lee datos de caja guardados localmente.
 */
suspend fun leerCajaGuardada(copia: CopiaSinConexion, miId: String) =
    copia.leer(miId, "caja")
