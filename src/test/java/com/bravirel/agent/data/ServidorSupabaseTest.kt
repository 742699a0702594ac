/*
 * Runs ApiClient and SessionManager against ServidorDePrueba, which preparar resets before each
 * test. The tests cover sign-in with a password and with a refresh token, the recovery request,
 * the queries made at session start, token renewal, session expiry, and a RealtimeAlertas channel
 * waking when an alert arrives. Session state is read back from the same SessionManager the
 * ApiClient writes into, so assertions on sesion show what each call stored.
 */
package com.bravirel.agent.data

import androidx.test.core.app.ApplicationProvider
import com.bravirel.agent.ServidorDePrueba
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The app's own data layer against the stand-in server: sign-in, session and realtime. */
@RunWith(RobolectricTestRunner::class)
class ServidorSupabaseTest {
    private val sesion = SessionManager(ApplicationProvider.getApplicationContext())
    private val api = ApiClient(sesion)

    @Before
    fun antes() = ServidorDePrueba.preparar()

    @Test
    fun entrarConCorreoYClave() = runBlocking {
        // A wrong password must fail with a message containing "incorrect", in any case, and must
        // leave no session behind.
        val mal = api.login("asesor@zion.test", "otra")
        assertTrue(mal.exceptionOrNull()!!.message!!.contains("incorrect", ignoreCase = true))
        assertFalse(sesion.isLoggedIn)

        // The email still signs in when padded with spaces, and the stored userId must match the
        // id of the returned profile.
        val perfil = api.login(" asesor@zion.test ", "Asesor123!").getOrThrow()
        assertEquals("agent", perfil.role)
        assertTrue(sesion.isLoggedIn)
        assertEquals(perfil.id, sesion.userId)
    }

    @Test
    fun entrarConElRefreshDeLaHuella() = runBlocking {
        api.login("asesor@zion.test", "Asesor123!").getOrThrow()
        val refresh = sesion.refreshToken!!
        // The refresh token stored by the password login is enough to sign in on its own, as the
        // fingerprint flow does.
        assertEquals("agent", api.loginConHuella(refresh).getOrThrow().role)
        // The refresh token rotated: the used one is refused with the app's own message.
        val vencido = api.loginConHuella(refresh).exceptionOrNull()!!
        assertTrue(vencido.message!!.startsWith("Tu acceso con huella venció"))
    }

    @Test
    fun pedirElCorreoParaRecuperarLaClave() = runBlocking {
        // The email goes in padded and in mixed case, yet the stored request row holds it in lower
        // case and mentions restablecer.
        assertTrue(api.solicitarRecuperacionClave(" Asesor@Zion.test ").isSuccess)
        val pedido = ServidorDePrueba.filas("recovery_requests")
        assertTrue(pedido, pedido.contains("asesor@zion.test") && pedido.contains("restablecer"))
    }

    @Test
    fun lasConsultasDelArranqueDeSesion() = runBlocking {
        api.login("asesor@zion.test", "Asesor123!").getOrThrow()
        // Right after sign-in, fetchMiEstado must report the agent role and a franchise with a
        // name.
        val estado = api.fetchMiEstado().getOrThrow()
        assertEquals("agent", estado.rol)
        assertTrue(estado.franquicia?.nombre != null)
        assertTrue(api.fetchMisCodigos().getOrThrow().mio != null)
        assertTrue(api.fetchPuedeTrabajar().isSuccess)
        assertTrue(api.fetchMisAlertas().getOrThrow().alertas.isNotEmpty())
        assertTrue(api.consultarActualizacion(19, "1.0.19").isSuccess)
        // rpcCrudo hands back the raw HTTP status rather than a Result, so an unknown function
        // shows up as 404 instead of an exception.
        assertEquals(200, api.rpcCrudo("rpc_mi_codigo_de_registro", null).status)
        assertEquals(404, api.rpcCrudo("rpc_que_no_existe", null).status)
    }

    @Test
    fun elTokenVencidoSeRenuevaYLaSesionVencidaSeAvisa() = runBlocking {
        api.login("asesor@zion.test", "Asesor123!").getOrThrow()
        val token = sesion.accessToken
        // vencerAccesos invalidates only the access tokens, so the next call must still succeed
        // after a renewal that replaces sesion.accessToken.
        ServidorDePrueba.vencerAccesos()
        assertTrue(api.fetchMiEstado().isSuccess)
        assertTrue(sesion.accessToken != token)

        val antes = SesionVencida.eventos.value
        // vencerSesiones also invalidates the refresh, so renewal fails: the call reports failure,
        // SesionVencida.eventos goes up and the session is cleared.
        ServidorDePrueba.vencerSesiones()
        assertTrue(api.fetchMiEstado().isFailure)
        assertTrue(SesionVencida.eventos.value > antes)
        assertFalse(sesion.isLoggedIn)
    }

    @Test
    fun elCanalEnVivoAvisaCuandoLlegaUnaAlerta() = runBlocking {
        api.login("asesor@zion.test", "Asesor123!").getOrThrow()
        val aviso = api.fetchMiAvisoAlertas().getOrThrow()
        // unido counts down once the channel has joined and llego when an alert arrives; the alert
        // is created only after the join has been awaited.
        val unido = CountDownLatch(1)
        val llego = CountDownLatch(1)
        val canal = RealtimeAlertas(aviso.temas!!, aviso.evento!!, aviso.eventoPrueba!!,
            { llego.countDown() }, { unido.countDown() })
        canal.iniciar()
        try {
            assertTrue(unido.await(10, TimeUnit.SECONDS))
            ServidorDePrueba.crearAlerta("asesor@zion.test", "Equipo apagado", "critical")
            assertTrue(llego.await(10, TimeUnit.SECONDS))
        } finally {
            canal.detener()
        }
    }
}
