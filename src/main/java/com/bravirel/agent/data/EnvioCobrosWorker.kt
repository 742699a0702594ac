package com.bravirel.agent.data

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.bravirel.agent.ZionAgentApp

/**
 * Respaldo del envío de cobros.
 *
 * Revisa la cola de cobros guardados en el teléfono y manda lo pendiente.
 * Si ya no hay nada que mandar, CIERRA su propio respaldo
 * (EnvioCobros.cancelarRespaldo).
 */
class EnvioCobrosWorker(
    private val contexto: Context,
    parametros: WorkerParameters
) : CoroutineWorker(contexto, parametros) {

    override suspend fun doWork(): Result {
        return try {
            val app = contexto.applicationContext as? ZionAgentApp
            val sesion = app?.sessionManager ?: SessionManager(contexto)
            val cola = ColaCobros.de(contexto)
            val userId = sesion.getUserId()

            // 1) Parar la cuerda si ya no hay nada pendiente.
            // Cuenta todo lo que sigue sin enviar. Los diferidos SOLO cuentan si
            // les falta el aviso: el de "quedó asentado" o el de "lo rechazaron".
            val hayPendientes = cola.items.value.any {
                // && binds tighter than ||, so the diferido and estado check only adds to
                // estaSinEnviar and never filters it out.
                CobrosLogica.estaSinEnviar(it) || it.diferido && when (it.estado) {
                    "enviado" -> !it.asentadoAvisado
                    "rechazado" -> !it.rechazoAvisado
                    else -> false
                }
            }
            if (!hayPendientes) {
                EnvioCobros.cancelarRespaldo(contexto)
                return Result.success()
            }

            // 2) Hay pendientes pero no hay sesión (sin token o sin usuario).
            // No se manda nada; se deja todo en el teléfono hasta que el asesor entre.
            val token = sesion.getAccessToken()
            if (token.isNullOrBlank() || userId.isNullOrBlank()) {
                Log.i(TAG, "hay cobros guardados pero no hay sesi\u00f3n: esperan a que el asesor entre")
                // Success without cancelarRespaldo: unlike step 1, the backup stays in place, so
                // the items are kept for a later run.
                return Result.success()
            }

            // 3) Hay sesión y hay cobros: se mandan.
            val api = ApiClient(sesion)
            val resultado = EnvioCobros.enviarAhora(contexto, api, userId, false)

            // Read again after sending and only for this userId. Deferred items still waiting for
            // a notice are not counted here, so they never cause a retry.
            val quedo = cola.sinEnviarDe(userId).isNotEmpty()
            // ocupado and sesionVencida are checked before quedo, so leftover items do not trigger
            // a retry while another send runs or the session is expired.
            when {
                // Otro envío está en curso: no se toca.
                resultado.ocupado -> Result.success()
                // Sesión vencida: no insistir.
                resultado.sesionVencida -> Result.success()
                // Quedó algo sin confirmar: se reintenta.
                quedo -> Result.retry()
                // Nada pendiente.
                else -> Result.success()
            }
        } catch (e: Exception) {
            Log.w(TAG, "fallo, se reintenta: " + e.message)
            Result.retry()
        }
    }

    private companion object {
        const val TAG = "ZION_COBROS"
    }
}
