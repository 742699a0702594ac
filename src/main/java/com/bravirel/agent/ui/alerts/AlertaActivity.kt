/*
 * Shows an alert from intent extras as a full-screen Compose screen over the lock screen, with
 * screenshots blocked. The companion's intent() packs an AgentAlert under the same keys that
 * onCreate reads back. The lock state is Compose state. It is set in onCreate, refreshed in
 * onResume and cleared after a successful unlock request, so PantallaAlerta recomposes with it.
 */
package com.bravirel.agent.ui.alerts

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bravirel.agent.MainActivity
import com.bravirel.agent.data.AgentAlert
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.SessionManager
import com.bravirel.agent.ui.theme.ZionAgentTheme

/**
 * La notificación a pantalla completa que aparece sobre cualquier pantalla y
 * por encima del bloqueo.
 */
class AlertaActivity : ComponentActivity() {

    /**
     * Lazy, so the service is fetched only on first use, once the activity exists. When it is
     * null, both reads treat the device as unlocked.
     */
    private val teclado: KeyguardManager? by lazy { getSystemService(KeyguardManager::class.java) }
    /**
     * Compose state, so writes from onResume or the unlock callback redraw PantallaAlerta.
     */
    private var bloqueado by mutableStateOf(false)

    override fun onResume() {
        super.onResume()
        // Re-read on each resume, since the device may have been locked or unlocked while the
        // activity was hidden.
        bloqueado = teclado?.isKeyguardLocked == true
    }

    private fun pedirDesbloqueo() {
        // Only a successful dismissal clears the flag. On cancel or failure, bloqueado stays true.
        teclado?.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {
            override fun onDismissSucceeded() { bloqueado = false }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Impide capturas de pantalla de la alerta.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        // Se muestra encima del bloqueo, prendiendo la pantalla si está apagada.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // These calls are made only on API 27 and later; older devices skip them.
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        // Read before setContent, so the first composition already has the lock state.
        bloqueado = teclado?.isKeyguardLocked == true

        val cliente = intent.getStringExtra(EXTRA_CLIENTE)
        val detalle = intent.getStringExtra(EXTRA_DETALLE)
        val telefono = intent.getStringExtra(EXTRA_TELEFONO)
        val alterno = intent.getStringExtra(EXTRA_ALTERNO)
        val cobrador = intent.getStringExtra(EXTRA_COBRADOR)
        val clientId = intent.getStringExtra(EXTRA_CLIENT_ID)
        val abrirMapa = intent.getBooleanExtra(EXTRA_ABRIR_MAPA, false)
        // One ApiClient for the whole screen, built over a SessionManager on the application
        // context and passed on to PantallaAlerta.
        val client = ApiClient(SessionManager(applicationContext))
        setContent {
            // Dentro del tema de la app, claro u oscuro según lo eligió el asesor.
            ZionAgentTheme(client.sessionManager.isSolarMode()) {
            PantallaAlerta(
                cliente = cliente,
                detalle = detalle,
                telefono = telefono,
                telefonoAlterno = alterno,
                cobrador = cobrador,
                clientId = clientId,
                client = client,
                abrirMapa = abrirMapa,
                bloqueado = bloqueado,
                onDesbloquear = { pedirDesbloqueo() },
                onCall = { marcar(it) },
                onRevisarAlertas = {
                    startActivity(Intent(this@AlertaActivity, MainActivity::class.java).apply {
                        // CLEAR_TOP clears any activities above an existing MainActivity in the
                        // task. The alert is then closed with finish().
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                        putExtra("abrir_alertas", true)
                    })
                    finish()
                },
                onDone = { finish() },
            )
            }
        }
    }

    /** Abre el marcador con el número (no marca solo). Si falla, no revienta. */
    private fun marcar(tel: String) {
        try {
            // Keeps only digits and '+', so "+1 (555) 010-20" becomes "+155501020".
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel.filter { it.isDigit() || it == '+' })))
        } catch (_: Exception) { /* no hubo app de teléfono: la pantalla sigue abierta */ }
    }

    /**
     * intent() writes these keys and onCreate reads them, so both sides must use the same strings.
     */
    companion object {
        private const val EXTRA_CLIENTE = "cliente"
        private const val EXTRA_DETALLE = "detalle"
        private const val EXTRA_TELEFONO = "telefono"
        private const val EXTRA_ALTERNO = "alterno"
        private const val EXTRA_COBRADOR = "cobrador"
        private const val EXTRA_CLIENT_ID = "client_id"
        private const val EXTRA_ABRIR_MAPA = "abrir_mapa"

        /**
         * The detail joins title and message with ". ". Title "Pago" with a null message gives
         * "Pago". If both are null, the empty result is stored as null. abrirMapa defaults to
         * false.
         */
        fun intent(context: Context, a: AgentAlert, abrirMapa: Boolean = false) =
            Intent(context, AlertaActivity::class.java).apply {
                // NEW_TASK lets non-activity contexts start it. CLEAR_TOP removes activities above
                // an existing AlertaActivity in its task.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra(EXTRA_CLIENTE, a.cliente)
                // Detalle = título + mensaje.
                putExtra(EXTRA_DETALLE, listOfNotNull(a.title, a.message).joinToString(". ").ifBlank { null })
                putExtra(EXTRA_TELEFONO, a.telefono)
                putExtra(EXTRA_ALTERNO, a.telefonoAlterno)
                putExtra(EXTRA_COBRADOR, a.cobrador)
                putExtra(EXTRA_CLIENT_ID, a.clientId)
                putExtra(EXTRA_ABRIR_MAPA, abrirMapa)
            }
    }
}
