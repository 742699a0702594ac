package com.bravirel.agent.ui.ruta

import com.google.gson.Gson
import com.bravirel.agent.data.CopiaSinConexion
import com.bravirel.agent.data.RutaDelDia

// =============================================================================
// RUTA PERSISTIBLE — guarda la ruta para uso sin conexión (offline).
// =============================================================================

/** Persiste la ruta cargada en la copia local, como JSON bajo la clave "ruta". */
suspend fun guardarRuta(copia: CopiaSinConexion, miId: String, dia: RutaDelDia) =
    copia.guardar(miId, "ruta", Gson().toJson(dia))
