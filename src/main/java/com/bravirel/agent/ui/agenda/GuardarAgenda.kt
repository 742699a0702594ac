package com.bravirel.agent.ui.agenda

import com.google.gson.Gson
import com.bravirel.agent.data.AgendaDia
import com.bravirel.agent.data.CopiaSinConexion

/** Guarda la agenda cargada en la copia local de su día. */
suspend fun guardarAgenda(copia: CopiaSinConexion, miId: String, gson: Gson, agenda: AgendaDia, dia: String): Boolean =
    copia.guardar(miId, "agenda", gson.toJson(agenda), dia)
