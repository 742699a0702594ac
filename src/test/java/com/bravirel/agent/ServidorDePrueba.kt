package com.bravirel.agent

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.bravirel.agent.data.ColaCobros
import com.bravirel.agent.data.SesionVencida
import kotlinx.coroutines.flow.MutableStateFlow
import com.bravirel.agent.data.CopiaSinConexion
import androidx.test.ext.junit.rules.ActivityScenarioRule
import kotlinx.coroutines.Dispatchers
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.keystore.LlaveroEnMemoria

/**
 * The Compose rule of the screen tests. Effects run on the main thread, as on a phone: with the
 * rule's default (unconfined) dispatcher a coroutine resumes on the IO thread after a network call
 * and touches the views from there.
 */
@OptIn(ExperimentalTestApi::class)
fun reglaDePantalla(): AndroidComposeTestRule<ActivityScenarioRule<ComponentActivity>, ComponentActivity> =
    createAndroidComposeRule(ComponentActivity::class.java, Dispatchers.Main.immediate)

/** waitUntil that first runs what the main looper has pending: the screens' effects resume there. */
fun ComposeTestRule.esperarQue(segundos: Long = 10, condicion: () -> Boolean) =
    waitUntil(segundos * 1000) { shadowOf(Looper.getMainLooper()).idle(); condicion() }

/** Waits until some node shows [texto]. */
fun ComposeTestRule.esperarTexto(texto: String, segundos: Long = 10) =
    esperarQue(segundos) { onAllNodes(hasText(texto, substring = true)).fetchSemanticsNodes().isNotEmpty() }

/**
 * The stand-in server of stubs/supabase, started once per JVM through the system class loader
 * (outside Robolectric's sandbox), with the app's Config pointed at it.
 */
object ServidorDePrueba {
    private val clase by lazy { ClassLoader.getSystemClassLoader().loadClass("stubs.supabase.ServidorSupabase") }

    private fun llamar(metodo: String, vararg args: Any): Any? =
        clase.methods.first { it.name == metodo && it.parameterCount == args.size }.invoke(null, *args)

    val url: String by lazy { llamar("iniciar", 0) as String }

    /** Seed data back to its start, Config pointed at the server, and the phone online. */
    fun preparar() {
        System.setProperty("zion.supabase.url", url)
        System.setProperty("zion.supabase.anon_key", llamar("anonKey") as String)
        System.setProperty("zion.reset_password_url", "$url/restablecer")
        System.setProperty("zion.verify_url", url)
        // The update download is https only: the JVM trusts the server's own TLS key.
        System.setProperty("javax.net.ssl.trustStore", llamar("almacenTls") as String)
        System.setProperty("javax.net.ssl.trustStorePassword", llamar("claveTls") as String)
        llamar("reiniciar")
        conInternet(true)
        // A new process: no session has expired yet.
        (SesionVencida::class.java.getDeclaredField("_eventos").apply { isAccessible = true }
            .get(SesionVencida) as MutableStateFlow<Long>).value = 0L
        // WorkManager as its test helper runs it (work runs when the test says).
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
        // The phone's keystore, which Robolectric lacks (stubs/android-keystore), so that the app's
        // encrypted stores open. The payment queue and the offline copy are app-wide singletons:
        // forgotten, the app makes them again on this test's own (empty) files.
        LlaveroEnMemoria.instalar()
        for (singleton in listOf(ColaCobros::class.java, CopiaSinConexion::class.java))
            singleton.getDeclaredField("instancia").apply { isAccessible = true }.set(null, null)
        // FileProvider keeps the folders of the first test's data dir for the whole JVM; each test has its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    fun vencerSesiones() {
        llamar("vencerSesiones")
    }

    /** Expires the access tokens only: the app's refresh must carry on. */
    fun vencerAccesos() {
        llamar("vencerAccesos")
    }

    /** Inserts an alert for that user on the server, which pushes it on the realtime socket. */
    fun crearAlerta(email: String, titulo: String, severidad: String): String =
        llamar("crearAlerta", email, titulo, severidad) as String

    /** The server down, or back up on its same port: the app's requests fail as without signal. */
    fun caido(si: Boolean) {
        if (si) llamar("detener") else llamar("iniciar", url.substringAfterLast(':').toInt())
    }

    /** How many live channels listen to that user's alerts. */
    fun oyentes(email: String): Int = llamar("oyentes", email) as Int

    /** Rows of a table of the server, as JSON. */
    fun filas(tabla: String): String = llamar("filas", tabla) as String

    /** A client reports a cash payment (what the clients' app does); returns the report id. */
    fun reportarPago(clientId: String, monto: Double): String = llamar("reportarPago", clientId, monto) as String

    /** What ConnectivityManager reports to rememberHayInternet. */
    fun conInternet(si: Boolean) {
        val cm = ApplicationProvider.getApplicationContext<Context>()
            .getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (si) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }
}
