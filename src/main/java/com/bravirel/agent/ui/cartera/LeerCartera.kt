package com.bravirel.agent.ui.cartera

import com.bravirel.agent.data.CopiaGuardada
import com.bravirel.agent.data.CopiaSinConexion
import kotlinx.coroutines.CoroutineScope

/** Lee la cartera guardada en la copia sin conexión. */
private class LeerCartera(
    private val copia: CopiaSinConexion,
    private val miId: String,
) : suspend (CoroutineScope) -> CopiaGuardada? {
    /**
     * Reads the miId and "mi_cartera" pair that GuardarCartera writes; the coroutine scope is not
     * used.
     */
    override suspend fun invoke(scope: CoroutineScope): CopiaGuardada? =
        copia.leer(miId, "mi_cartera")
}
