/*
 * Exercises the alert watchers under Robolectric; before each test preparar resets
 * ServidorDePrueba, the notification permission is granted and the agent account signs in. One
 * test runs AlertasWorker once and checks that it posts a full-screen notification on the sabotage
 * channel and starts GuardiaAlertas. Another starts the guard service and waits until an alert
 * created on the server is notified. The last opens AlertaActivity and follows its button to
 * MainActivity.
 */
package com.bravirel.agent.data

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.bravirel.agent.MainActivity
import com.bravirel.agent.ServidorDePrueba
import com.bravirel.agent.ui.alerts.AlertaActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The background watchers: the periodic worker, the guard service and the alarm screen. */
@RunWith(RobolectricTestRunner::class)
class VigilantesTest {
    /**
     * This rule launches no activity; the alarm test starts AlertaActivity itself through
     * ActivityScenario and queries it through this rule.
     */
    @get:Rule val regla = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before fun antes() {
        ServidorDePrueba.preparar()
        // Granting POST_NOTIFICATIONS lets the notifications be posted, and the worker and guard
        // tests read them back from the shadow NotificationManager.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Signing in before each test stores the session through SessionManager(app), so it exists
        // when the worker, service and activity run.
        runBlocking { ApiClient(SessionManager(app)).login("asesor@zion.test", "Asesor123!").getOrThrow() }
    }

    @Test
    fun elTrabajoPeriodicoAvisaDeUnaAlertaCriticaYLevantaLaGuardia() {
        ServidorDePrueba.crearAlerta("asesor@zion.test", "Equipo apagado", "critical")
        // doWork is called directly on a worker built by TestListenableWorkerBuilder, with no
        // WorkManager scheduling involved.
        val resultado = runBlocking { TestListenableWorkerBuilder<AlertasWorker>(app).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), resultado)
        val avisos = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // The critical alert must produce a notification on CANAL_SABOTAJE that carries a
        // full-screen intent.
        assertTrue(avisos.any { it.channelId == VigilanteAlertas.CANAL_SABOTAJE && it.fullScreenIntent != null })
        // The worker must also have started the guard service; nextStartedService takes the
        // recorded start.
        assertEquals(GuardiaAlertas::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // The guard goes to the foreground with its own notice.
        val guardia = Robolectric.buildService(GuardiaAlertas::class.java).create().startCommand(0, 1).get()
        // startCommand runs onStartCommand, after which the service must be in the foreground with
        // notification id 4242.
        assertEquals(4242, shadowOf(guardia).lastForegroundNotificationId)
        guardia.onDestroy()
    }

    @Test
    fun conLaGuardiaEnMarchaUnaAlertaEmpujadaPorElServidorAvisaAlInstante() {
        val guardia = Robolectric.buildService(GuardiaAlertas::class.java).create().startCommand(0, 1).get()
        val avisos = shadowOf(app.getSystemService(NotificationManager::class.java))
        try {
            // The guard listens on its live channel; what it found on its first look is already shown.
            esperar { ServidorDePrueba.oyentes("asesor@zion.test") == 1 }
            Thread.sleep(500)
            val id = ServidorDePrueba.crearAlerta("asesor@zion.test", "Candado retirado", "critical")
            // The guard must post the new alert under the id's hashCode, which is how the
            // notification is looked up here.
            esperar { avisos.getNotification(id.hashCode()) != null }
        } finally {
            guardia.onDestroy()
        }
    }

    /**
     * Polls every 100 ms with real sleeps and fails with "no llegó a tiempo" after 10 seconds.
     */
    private fun esperar(condicion: () -> Boolean) {
        val hasta = System.currentTimeMillis() + 10_000
        while (!condicion()) {
            assertTrue("no llegó a tiempo", System.currentTimeMillis() < hasta)
            Thread.sleep(100)
        }
    }

    @Test
    fun laAlarmaAPantallaCompletaLlevaALasAlertasDeLaApp() {
        val alerta = AgentAlert(id = "al-x", title = "Equipo apagado", message = null, severity = "critical",
            createdAt = null, cliente = "Pedro Pérez", telefono = "+584140000001")
        // AlertaActivity.intent carries the alert, and the screen must show the client's name
        // somewhere in its text.
        ActivityScenario.launch<AlertaActivity>(AlertaActivity.intent(app, alerta)).use {
            regla.onNodeWithText("Pedro Pérez", substring = true).assertExists()
            regla.onNodeWithText("Ver alertas").performClick()
            val siguiente: Intent = shadowOf(app).nextStartedActivity
            assertEquals(MainActivity::class.java.name, siguiente.component!!.className)
            // The button must open MainActivity with the abrir_alertas extra set to true.
            assertTrue(siguiente.getBooleanExtra("abrir_alertas", false))
        }
    }
}
