/*
 * WorkManager coroutine job that, when a non-blank access token exists, starts GuardiaAlertas and
 * then calls VigilanteAlertas.revisar unless ultimaRevisionAt is under five minutes old. A true
 * result ends the run with success; a false result or any thrown exception returns retry.
 */
package com.bravirel.agent.data

import android.content.Context
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

// Respaldo de la guardia de alertas: si la guardia consulto hace menos de
// 5 min, no repite la misma llamada.
class AlertasWorker(
    private val context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        return try {
            val sessionManager = SessionManager(context)
            // Without a token the job returns success, not retry, so WorkManager does not retry
            // the run.
            if (sessionManager.getAccessToken().isNullOrBlank()) {
                Log.i(TAG, "sin sesion: no hay cartera que vigilar")
                return Result.success()
            }
            GuardiaAlertas.iniciar(context)
            // Example: a check 120000 ms ago is below 300000, so this run skips the call.
            if (System.currentTimeMillis() - VigilanteAlertas.ultimaRevisionAt < 5 * 60_000L) {
                Log.i(TAG, "la guardia acaba de consultar: el respaldo no repite la llamada")
                return Result.success()
            }
            val revisado = VigilanteAlertas.revisar(
                context, sessionManager, ApiClient(sessionManager),
            )
            if (revisado) Result.success() else {
                Log.w(TAG, "no se pudo consultar")
                Result.retry()
            }
        } catch (e: Exception) {
            Log.w(TAG, "fallo, se reintenta: ${e.message}")
            Result.retry()
        }
    }

    private companion object {
        const val TAG = "ZION_VIGILANTE"
    }
}
