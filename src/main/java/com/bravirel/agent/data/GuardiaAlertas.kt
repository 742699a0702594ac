package com.bravirel.agent.data

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.bravirel.agent.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * La guardia: un servicio en primer plano con un AVISO FIJO ("Zion vigila tu cartera") que por
 * debajo mantiene la caja de aviso de Zion en vivo. Cuando la caja avisa, RealtimeAlertas lo recibe
 * y esta guardia despierta al VigilanteAlertas, que revisa la cartera.
 *
 * La guardia se suscribe SOLO a los temas que devuelve el aviso instantáneo; si no hay ninguno,
 * cierra la caja y reconsulta más tarde. El ciclo de un vuelo lo lleva [AvisoDeAlertas.UnVuelo].
 */
class GuardiaAlertas : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** La caja de aviso de Zion. null mientras no hay temas que vigilar. */
    @Volatile
    private var realtime: RealtimeAlertas? = null

    /** El respaldo que anunció el servidor con los temas; se pasa a [AvisoDeAlertas.esperaMs]. */
    @Volatile
    private var respaldoSegundos: Int? = null

    /** El ciclo de [vigilar]; uno a la vez. */
    private var ciclo: Job? = null
    private val unVuelo = AvisoDeAlertas.UnVuelo()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        crearCanal(this)
        val abrirApp = Intent(this, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP,
        )
        // FLAG_IMMUTABLE is required for PendingIntents from API 31 on. FLAG_UPDATE_CURRENT reuses
        // request code 0 and replaces any existing intent.
        val pending = PendingIntent.getActivity(
            this, 0, abrirApp,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notif = NotificationCompat.Builder(this, CANAL_GUARDIA)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("Zion vigila tu cartera")
            .setContentText("Si un cliente manipula su teléfono, te avisa al momento.")
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(pending)
            .build()
        try {
            // The foreground type is SPECIAL_USE from API 34 on and 0 on earlier versions.
            ServiceCompat.startForeground(
                this,
                ID_FIJA,
                notif,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0,
            )
        } catch (e: Exception) {
            // Si Android no deja iniciar en primer plano, la guardia se retira sin tumbar la app.
            Log.w(TAG, "no se pudo iniciar en primer plano: ${e.message}")
            // START_NOT_STICKY keeps Android from reviving a service that could not enter the
            // foreground.
            stopSelf()
            return START_NOT_STICKY
        }
        // Un solo ciclo a la vez; START_STICKY pide que Android reviva el servicio si lo mata.
        if (ciclo?.isActive != true) {
            ciclo = scope.launch { vigilar() }
        }
        return START_STICKY
    }

    /**
     * El ciclo de vida de la guardia. Cada vuelta:
     *  1. Sin sesión, la guardia se retira. Con sesión, y si toca, pregunta MI aviso instantáneo.
     *  2. Abre la caja con esos temas (solo si cambiaron), o la cierra si no hay ninguno.
     *  3. Revisa la cartera (un vuelo).
     *  4. Espera lo que marque [AvisoDeAlertas.esperaMs], en tramos de 5 s como máximo.
     */
    private suspend fun vigilar() {
        val sesion = SessionManager(applicationContext)
        val api = ApiClient(sesion)
        var temasVigentes: List<String> = emptyList()
        var procesoEn = 0L

        /** Cierra la caja vigente y abre una con estos temas. */
        fun reconectar(temas: List<String>, aviso: AvisoTemas?) {
            // The old box is stopped before the new one starts, so only one box is live at a time.
            realtime?.detener()
            val nueva = RealtimeAlertas(
                temas,
                aviso?.evento ?: "poll",
                aviso?.eventoPrueba ?: "probe",
                { scope.launch { revisarUnVuelo(sesion, api) } },
                { reconecto -> scope.launch { alUnirseAlCanal(sesion, api, reconecto) } },
            )
            nueva.iniciar()
            realtime = nueva
        }

        while (scope.isActive) {
            // Checked on every pass, so the guard closes within one wait after the session ends.
            if (sesion.getAccessToken().isNullOrBlank()) {
                // Sin sesión la guardia no tiene cartera que vigilar: cierra sola.
                Log.i(TAG, "sin sesión: la guardia se retira")
                realtime?.detener()
                stopSelf()
                return
            }

            val ahora = System.currentTimeMillis()
            // procesoEn starts at 0, so the first pass always asks for the instant notice.
            if (ahora >= procesoEn) {
                val resultado = api.fetchMiAvisoAlertas()
                val r = resultado.getOrNull()
                val temas = AvisoDeAlertas.temasValidos(r)
                Log.i(TAG, "aviso instantáneo: temas=${temas.size} motivo=${r?.motivo} " +
                    "fallo=${resultado.exceptionOrNull()?.message}")
                if (temas.isEmpty()) {
                    realtime?.detener()
                    realtime = null
                    temasVigentes = emptyList()
                    // Sin temas reconsulta tarde: 1 h si hubo respuesta, 10 min si la llamada falló.
                    procesoEn = ahora + if (r == null) 600_000L else 3_600_000L
                } else {
                    respaldoSegundos = r?.respaldoSegundos
                    // The box is rebuilt only when the topics change, so a routine refresh does
                    // not drop a live connection. respaldoSegundos is still updated on every
                    // answer.
                    if (AvisoDeAlertas.cambiaron(temasVigentes, temas)) {
                        reconectar(temas, r)
                        temasVigentes = temas
                    }
                    procesoEn = ahora + AvisoDeAlertas.refrescarMs(r?.refrescarSegundos)
                }
            }

            revisarUnVuelo(sesion, api)

            // Espera medida desde aquí, en tramos de 5 s como máximo para notar si la caja cambia de salud.
            val iniciado = System.currentTimeMillis()
            while (scope.isActive) {
                val caja = realtime?.estaSano() == true
                // Recomputed on every step with the box's current health, so a change in health
                // changes the remaining wait. Example: if esperaMs gives 45 000 ms and 12 000 ms
                // have passed, faltante is 33 000 and this step waits 5 000.
                val faltante = AvisoDeAlertas.esperaMs(caja, respaldoSegundos) -
                    (System.currentTimeMillis() - iniciado)
                if (faltante <= 0) break
                delay(minOf(5_000L, faltante))
            }
        }
    }

    /** Revisa la cartera con VigilanteAlertas; [unVuelo] evita vueltas simultáneas y repite mientras
     *  [AvisoDeAlertas.UnVuelo.terminar] lo pida. */
    private suspend fun revisarUnVuelo(sesion: SessionManager, api: ApiClient) {
        // If a pass is already running, return at once. The loop repeats for as long as terminar()
        // returns true.
        if (!unVuelo.intentar()) return
        do {
            try {
                VigilanteAlertas.revisar(applicationContext, sesion, api)
            } catch (e: Exception) {
                // Una vuelta fallida no detiene la guardia.
                Log.w(TAG, "vuelta fallida (se sigue): ${e.message}")
            }
        } while (unVuelo.terminar())
    }

    /** La caja se unió al canal. Al recuperar la conexión revisa la cartera una vez; luego pide al
     *  servidor una prueba del aviso. */
    private suspend fun alUnirseAlCanal(sesion: SessionManager, api: ApiClient, reconecto: Boolean) {
        // The portfolio is checked again only on a reconnection. The first join relies on the
        // check that vigilar already runs.
        if (reconecto) revisarUnVuelo(sesion, api)
        try {
            // getOrNull turns a failed call into null, so the log shows null for both fields.
            val p = api.probarMiAvisoAlertas().getOrNull()
            Log.i(TAG, "prueba del aviso pedida: aceptada=${p?.ok} motivo=${p?.motivo}")
        } catch (e: Exception) {
            // Sin la prueba la guardia sigue.
            Log.w(TAG, "no se pudo pedir la prueba del aviso: ${e.message}")
        }
    }

    override fun onDestroy() {
        // The box is stopped before the scope is cancelled, so it stops sending callbacks into a
        // dead scope.
        realtime?.detener()
        scope.cancel() // corta el ciclo (y esperas en curso)
        super.onDestroy()
    }

    companion object {
        const val CANAL_GUARDIA = "zion_guardia"
        private const val TAG = "ZION_GUARDIA"
        private const val ID_FIJA = 4242

        const val INTERVALO_MS = 45_000L

        /** Despierta la guardia (si ya vive, la petición llega a su onStartCommand y no abre otro
         *  ciclo). */
        fun iniciar(context: Context) {
            try {
                ContextCompat.startForegroundService(
                    context, Intent(context, GuardiaAlertas::class.java)
                )
            } catch (e: Exception) {
                // Jamás cae la app por esto.
                Log.w(TAG, "no se pudo pedir la guardia: ${e.message}")
            }
        }

        fun detener(context: Context) {
            context.stopService(Intent(context, GuardiaAlertas::class.java))
        }

        /** Canal de importancia BAJA para el aviso fijo: no suena. */
        private fun crearCanal(context: Context) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Returns if the channel already exists, because onStartCommand calls this on every
            // start.
            if (nm.getNotificationChannel(CANAL_GUARDIA) != null) return
            nm.createNotificationChannel(
                NotificationChannel(
                    CANAL_GUARDIA,
                    "Guardia de la cartera",
                    NotificationManager.IMPORTANCE_LOW,
                ).apply { description = "El aviso fijo mientras Zion vigila a tus clientes. No suena." }
            )
        }
    }
}
