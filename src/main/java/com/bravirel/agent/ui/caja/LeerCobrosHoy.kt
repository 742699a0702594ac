package com.bravirel.agent.ui.caja

import com.bravirel.agent.data.CopiaGuardada
import com.bravirel.agent.data.CopiaSinConexion

/** Lee la copia sin conexión guardada bajo "cobros_hoy". */
suspend fun leerCobrosHoy(copia: CopiaSinConexion, miId: String): CopiaGuardada? =
    copia.leer(miId, "cobros_hoy")
