package com.bravirel.agent

import androidx.compose.runtime.MutableState
import com.bravirel.agent.data.CopiaSinConexion
import com.bravirel.agent.data.EnvioCobros
import com.bravirel.agent.data.GuardiaAlertas
import com.bravirel.agent.data.VigilanteAlertas
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Programa el envío de cobros y los vigilantes de alertas según la sesión,
 *  incluida la limpieza de la copia sin conexión. */
internal class ProgramacionAlertas(
    private val activity: MainActivity,
    private val isLoggedIn: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        // The branch uses isLoggedIn at call time, so a later login or logout takes effect only on
        // the next call.
        if (isLoggedIn.value) {
            // Si quedaron cobros pendientes de subir, se programa su envío.
            EnvioCobros.programarSiHay(activity, activity.sessionManager.userId)
            // Si quedó una copia local de otro usuario, se borra (en IO).
            withContext(Dispatchers.IO) {
                CopiaSinConexion.de(activity).borrarSiEsDeOtro(activity.sessionManager.userId)
            }
            // withContext waits for the deletion to finish, so the watcher and guard start only
            // after the other user's copy is handled.
            VigilanteAlertas.programar(activity)
            GuardiaAlertas.iniciar(activity)
        } else {
            VigilanteAlertas.detener(activity)
            // Sin sesión, la guardia deja de correr hasta el próximo ingreso.
            GuardiaAlertas.detener(activity)
        }
    }
}
