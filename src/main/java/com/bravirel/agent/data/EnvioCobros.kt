package com.bravirel.agent.data

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * Puente entre Android y el [EnviadorCobros]: la cola persistente de
 * cobros, los RPCs y la programación del envío en segundo plano.
 *
 * Dos trabajos únicos con red: uno de un intento (REPLACE) y un respaldo
 * periódico cada 15 min (KEEP).
 */
object EnvioCobros {
    private const val TRABAJO = "envio_cobros"
    private const val TRABAJO_RESPALDO = "envio_cobros_respaldo"
    private const val TAG = "ZION_COBROS"
    /**
     * One lock shared by every EnviadorCobros built here, so the worker and foreground calls all
     * use the same Mutex instance.
     */
    private val candado = Mutex()

    fun enviadorPara(cola: ColaCobros, api: ApiClient): EnviadorCobros =
        EnviadorCobros(cola, ServidorCobrosHttp(api), RelojSistema, candado)

    /** Encola el envío: un trabajo de un intento (reemplaza al anterior) y
     *  un respaldo periódico cada 15 min (se conserva si ya existe), ambos
     *  solo con red y con reintento lineal. */
    fun programar(context: Context) {
        try {
            val red = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            // Using the application context keeps a caller's Activity from being held by
            // WorkManager.
            val wm = WorkManager.getInstance(context.applicationContext)
            // REPLACE drops any pending one-time send and queues this one. If it fails, it retries
            // linearly starting one minute later.
            wm.enqueueUniqueWork(
                TRABAJO, ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequestBuilder<EnvioCobrosWorker>()
                    .setConstraints(red)
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.MINUTES)
                    .build(),
            )
            // KEEP leaves an existing periodic job as it is, so calling this on every cobro does
            // not restart the 15-minute cycle. Fifteen minutes is WorkManager's minimum period.
            wm.enqueueUniquePeriodicWork(
                TRABAJO_RESPALDO, ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<EnvioCobrosWorker>(15, TimeUnit.MINUTES)
                    .setConstraints(red)
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 5, TimeUnit.MINUTES)
                    .build(),
            )
        } catch (e: Exception) {
            // A scheduling failure is only logged and never thrown, so cobrar still returns its
            // result to the caller.
            Log.w(TAG, "no se pudo programar el envío: ${e.message}")
        }
    }

    /** Cancela el respaldo periódico. */
    fun cancelarRespaldo(context: Context) {
        try {
            WorkManager.getInstance(context.applicationContext)
                .cancelUniqueWork(TRABAJO_RESPALDO)
        } catch (_: Exception) {}
    }

    /** Programa el envío solo si quedan cobros sin enviar del usuario. */
    fun programarSiHay(context: Context, userId: String?) {
        if (ColaCobros.de(context).sinEnviarDe(userId).isNotEmpty()) {
            programar(context)
        }
    }

    /** Envía la cola del usuario en el hilo de IO y registra el resumen.
     *  Sin usuario no envía nada y devuelve un resumen vacío. */
    suspend fun enviarAhora(
        context: Context,
        api: ApiClient,
        userId: String?,
        forzar: Boolean,
    ): ResumenEnvio = withContext(Dispatchers.IO) {
        // A blank id is treated the same as a null one.
        if (userId.isNullOrBlank()) return@withContext ResumenEnvio()
        val cola = ColaCobros.de(context)
        val enviador = enviadorPara(cola, api)
        val r = enviador.enviar(userId, forzar)
        Log.i(TAG, "envío: enviados=${r.enviados} rechazados=${r.rechazados} " +
            "sinRed=${r.sinRed} sesión=${r.sesionVencida} ocupado=${r.ocupado}")
        r
    }

    /** Envía los cobros pendientes de otra cuenta. Sin usuario no envía
     *  nada y devuelve un resumen vacío. */
    suspend fun enviarDeOtraCuentaAhora(
        context: Context,
        api: ApiClient,
        miId: String?,
    ): ResumenEnvioSupervisor = withContext(Dispatchers.IO) {
        if (miId.isNullOrBlank()) return@withContext ResumenEnvioSupervisor()
        val cola = ColaCobros.de(context)
        val enviador = enviadorPara(cola, api)
        val r = enviador.enviarDeOtraCuenta(miId)
        // El servidor no tiene la función: se deja constancia en la cola.
        if (r.funcionAusente) cola.marcarEnvioSupervisorAusente()
        r
    }

    /** Cobra y, si el cobro quedó guardado para enviarse después, programa
     *  el envío. */
    suspend fun cobrar(
        context: Context,
        api: ApiClient,
        datos: DatosCobro,
        hayInternet: Boolean,
    ): ResultadoCobro = withContext(Dispatchers.IO) {
        val cola = ColaCobros.de(context)
        val r = enviadorPara(cola, api).cobrar(datos, hayInternet)
        // Only Guardado schedules a send; every other result is returned as is.
        if (r is ResultadoCobro.Guardado) {
            programar(context)
        }
        r
    }

    /** Pide al servidor los límites de cobro sin conexión, salvo que ya se
     *  hayan pedido en las últimas 6 h. */
    suspend fun refrescarLimites(context: Context, api: ApiClient) {
        val cola = ColaCobros.de(context)
        val pedidosHace = cola.limitesPedidosHaceMs()
        // 21_600_000 ms is 6 h (6 × 3600 × 1000). A negative age, as after the clock moving back,
        // falls outside the range, so the limits are requested again.
        if (pedidosHace != null && pedidosHace in 0L..21_600_000L) return
        val veredicto = CobrosLogica.clasificar(
            api.rpcCrudo("rpc_cobro_sin_conexion_limites", emptyMap<String, Any>()))
        when (veredicto) {
            is Veredicto.Ok -> {
                // Si el cuerpo no se pudo guardar, se marca como pedido igual
                // para no repetir la consulta de inmediato.
                if (!cola.guardarLimitesCrudos(veredicto.cuerpo)) {
                    cola.marcarLimitesPedidos()
                }
            }
            // Sin red no se marca como pedido: se vuelve a intentar la
            // próxima vez.
            is Veredicto.SinRed -> {}
            else -> cola.marcarLimitesPedidos()
        }
    }

    /**
     * El recibo que devolvió el servidor o, si falta o no se puede leer,
     * uno mínimo armado con los datos del cobro.
     */
    fun reciboDe(r: ResultadoCobro.Asentado, datos: DatosCobro): ReciboPagoResult {
        val vivo = r.reciboJson?.let {
            try {
                Gson().fromJson(it, ReciboPagoResult::class.java)
            } catch (_: Exception) {
                // Unparseable JSON is not an error here; it just leads to the fallback receipt.
                null
            }
        }
        // The fallback receipt is always flagged reciboNoDisponible, because nothing from the
        // server could be read.
        return vivo ?: ReciboPagoResult(
            paymentId = r.paymentId,
            moneda = datos.moneda,
            montoLocal = datos.monto,
            metodo = datos.forma,
            referencia = datos.referencia,
            reciboNoDisponible = true,
            numero = null, fecha = null, acreditadoUsd = null, firma = null,
        )
    }
}
