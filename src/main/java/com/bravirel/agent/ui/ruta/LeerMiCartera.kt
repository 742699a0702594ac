/*
 * Reads what copia holds for the user id under the key mi_cartera, returning the nullable
 * CopiaGuardada that copia.leer gives.
 */
package com.bravirel.agent.ui.ruta

import com.bravirel.agent.data.CopiaGuardada
import com.bravirel.agent.data.CopiaSinConexion

internal suspend fun leerMiCartera(copia: CopiaSinConexion, idUsuario: String): CopiaGuardada? =
    copia.leer(idUsuario, "mi_cartera")
