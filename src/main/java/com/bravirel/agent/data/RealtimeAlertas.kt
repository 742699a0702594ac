package com.bravirel.agent.data

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Canal en vivo sobre el protocolo WebSocket de Supabase Realtime
 * (phx_join + broadcast). Un solo socket para uno o varios temas, cada uno
 * con su canal topic "realtime:<tema>".
 */
class RealtimeAlertas(
    temas: List<String>,
    private val eventoAviso: String,
    private val eventoPrueba: String,
    private val alAvisar: () -> Unit,
    /** Se llama por canal unido — true = esta unión debe recuperar lo perdido. */
    private val alUnirse: (Boolean) -> Unit,
) {
    private companion object {
        const val TAG = "ZION_AVISO_ALERTAS"
        // Intervalo del latido al servidor.
        private const val LATIDO_MS = 30_000L
        // Sin respuesta del socket durante este tiempo, el canal no se da por sano.
        private const val SILENCIO_MS = 90_000L
    }

    /**
     * The read timeout is off so OkHttp never closes an idle socket; liveness is judged by
     * ultimaRespuestaAt and SILENCIO_MS instead.
     */
    private val client = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()
    private val handler = Handler(Looper.getMainLooper())
    @Volatile private var ws: WebSocket? = null
    @Volatile private var corriendo = false
    private var ref = 1
    private val topics = temas.map { "realtime:$it" }.toSet()
    /**
     * These are the topics whose join was answered ok. It is emptied on any drop, which makes
     * estaSano false until a new join and probe arrive.
     */
    @Volatile private var unidos: Set<String> = emptySet()
    // El canal cayó desde la última recuperación.
    @Volatile private var habiaCaido = false
    @Volatile private var ultimaRecuperacionAt = 0L
    // Pulso de respuesta: el último mensaje que vimos del socket (cualquier
    // frame cuenta, también las respuestas al latido).
    @Volatile private var ultimaRespuestaAt = 0L
    // El broadcast de prueba volvió por el canal.
    @Volatile private var verificado = false

    /**
     * ¿El canal está realmente escuchando? Unido, verificado por el broadcast
     * de prueba y con respuesta del socket hace menos de 90 s.
     */
    fun estaSano(): Boolean =
        unidos.isNotEmpty() && verificado &&
            System.currentTimeMillis() - ultimaRespuestaAt < SILENCIO_MS

    fun iniciar() {
        // A second call does nothing. With no topics there is nothing to join, so no socket opens.
        if (corriendo || topics.isEmpty()) return
        Log.i(TAG, "iniciando el aviso instantáneo")
        corriendo = true
        conectar()
        // The first beat goes out at once, then every 30 s. SILENCIO_MS at 90 s tolerates about
        // three unanswered beats.
        handler.post(latido)
    }

    fun detener() {
        // This is cleared before close, so onClosed does not schedule a reconnection, and a
        // reconnection already pending is removed from the handler.
        corriendo = false
        unidos = emptySet()
        verificado = false
        habiaCaido = true
        handler.removeCallbacksAndMessages(null)
        // 1000 = cierre normal
        ws?.close(1000, "fin")
    }

    private fun conectar() {
        if (!corriendo) return
        val base = Config.SUPABASE_URL.replaceFirst("https://", "wss://")
            .replaceFirst("http://", "ws://")
        val url = "$base/realtime/v1/websocket" +
            "?apikey=${Config.SUPABASE_ANON_KEY}&vsn=1.0.0"
        ws = client.newWebSocket(
            Request.Builder().url(url).build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    if (webSocket !== ws) return
                    Log.i(TAG, "conectado: uniéndose a ${topics.size} canal(es)")
                    unirse(webSocket)
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    if (webSocket !== ws) return
                    try {
                        // A frame that is not valid JSON fails here, before the pulse timestamp,
                        // so it does not count as alive.
                        val msg = JSONObject(text)
                        // CUALQUIER frame es pulso vivo — también las respuestas
                        // al latido, que llegan con su propio evento.
                        ultimaRespuestaAt = System.currentTimeMillis()
                        val topic = msg.optString("topic")
                        when (msg.optString("event")) {
                            "phx_reply" -> {
                                // Heartbeat replies arrive on topic "phoenix" and stop here, after
                                // already counting as pulse.
                                if (topic !in topics) return
                                val okReply = msg.optJSONObject("payload")
                                    ?.optString("status") == "ok"
                                Log.i(TAG, "respuesta al unirse: ok=$okReply")
                                unidos = if (okReply) unidos + topic else unidos - topic
                                if (okReply) {
                                    // Each new join must be confirmed again by the probe broadcast
                                    // before estaSano returns true.
                                    verificado = false // el probe de vuelta lo firma
                                    val ahora = System.currentTimeMillis()
                                    val reconexion = AvisoDeAlertas.debeRecuperar(
                                        habiaCaido, ahora, ultimaRecuperacionAt,
                                    )
                                    // Only a join that recovers clears habiaCaido and stamps the
                                    // time, so the next joins are judged against this recovery.
                                    if (reconexion) {
                                        ultimaRecuperacionAt = ahora
                                        habiaCaido = false
                                    }
                                    alUnirse(reconexion)
                                }
                            }
                            "phx_close", "phx_error" -> {
                                // Only this topic drops, and the socket stays open. There is no
                                // rejoin until the socket reconnects.
                                if (topic in topics) {
                                    unidos = unidos - topic
                                    verificado = false
                                    habiaCaido = true
                                }
                            }
                            "broadcast" -> {
                                if (topic !in topics) return
                                val evento = msg.optJSONObject("payload")
                                    ?.optString("event").orEmpty()
                                when (evento) {
                                    eventoPrueba -> {
                                        // El broadcast de prueba volvió por este canal.
                                        verificado = true
                                        Log.i(TAG, "probe recibido: el aviso funciona")
                                    }
                                    eventoAviso -> alAvisar()
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "mensaje ilegible: ${e.message}")
                    }
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    Log.w(TAG, "canal cerrado ($code)")
                    if (webSocket !== ws) return
                    // After an orderly close, the retry comes in 5 s; after a failure it comes in
                    // 10 s.
                    caer(5_000L)
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    Log.w(TAG, "canal falló: ${t.message} (HTTP ${response?.code})")
                    if (webSocket !== ws) return
                    caer(10_000L)
                }
            }
        )
    }

    /** Marca el canal como caído y, si sigue corriendo, agenda la reconexión. */
    private fun caer(reintentoMs: Long) {
        unidos = emptySet()
        verificado = false
        habiaCaido = true
        if (corriendo) {
            handler.postDelayed({ conectar() }, reintentoMs)
        }
    }

    private fun unirse(webSocket: WebSocket) {
        // Every topic gets its own join with a fresh ref, on the same socket.
        topics.forEach { topic ->
            val join = JSONObject()
                .put("topic", topic)
                .put("event", "phx_join")
                .put("payload", JSONObject().put("config", JSONObject()
                    .put("broadcast", JSONObject().put("self", false))
                    .put("presence", JSONObject().put("enabled", false))
                    .put("private", false)))
                .put("ref", (ref++).toString())
            webSocket.send(join.toString())
        }
    }

    private val latido = object : Runnable {
        override fun run() {
            enviarLatido()
            // It reschedules itself until detener removes it.
            handler.postDelayed(this, LATIDO_MS)
        }
    }

    private fun enviarLatido() {
        ws?.send(
            JSONObject()
                .put("topic", "phoenix")
                .put("event", "heartbeat")
                .put("payload", JSONObject())
                .put("ref", (ref++).toString())
                .toString()
        )
    }
}
