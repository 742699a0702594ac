package com.bravirel.agent.ui.agenda

import com.bravirel.agent.data.CopiaGuardada
import com.bravirel.agent.data.CopiaSinConexion

/** Lee la copia local guardada de la agenda del día. */
suspend fun leerAgenda(copia: CopiaSinConexion, miId: String, dia: String): CopiaGuardada? =
    copia.leer(miId, "agenda", dia)
