/*
 * Fills in the application form opened from the login screen, feeds it five photos from a fake
 * camera, and checks what the test server stored. The fake ActivityResultRegistryOwner is provided
 * through LocalActivityResultRegistryOwner, so every launch the screen makes reaches onLaunch,
 * which writes a JPEG into the Uri it receives and reports true at once. The helpers restrict
 * matches to nodes inside a dialog because the login screen behind it has fields with the same
 * labels. A second test checks the reading of an ID number from text lines.
 */
package com.bravirel.agent.ui.login

import com.bravirel.agent.esperarQue
import com.bravirel.agent.esperarTexto
import com.bravirel.agent.reglaDePantalla
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.bravirel.agent.ServidorDePrueba
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.FotoPerfilAsesor
import com.bravirel.agent.data.LectorCedula
import com.bravirel.agent.data.SessionManager
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PostulacionModalTest {
    @get:Rule val regla = reglaDePantalla()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    /** La cámara de prueba: escribe una foto en el archivo que le pasan y responde que sí. */
    private val camara = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                // The input is cast to Uri, so this fake serves only contracts whose input is the
                // output file; any other contract throws ClassCastException.
                ctx.contentResolver.openOutputStream(input as Uri)!!.use {
                    // A blank 640 by 480 bitmap compressed as a JPEG at quality 90 is enough to
                    // give the screen a real image file.
                    Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
                }
                // The result goes straight to the registered callback, with no real activity
                // involved.
                dispatchResult(requestCode, true)
            }
        }
    }

    private fun enModal(texto: String) = hasText(texto) and hasAnyAncestor(isDialog())
    private fun escribir(etiqueta: String, texto: String) =
        regla.onNode(enModal(etiqueta) and hasSetTextAction()).performScrollTo().performTextInput(texto)
    private fun esperar(texto: String) = regla.esperarTexto(texto)

    @Test
    fun sePostulaConCodigoDatosYLasCincoFotos() {
        ServidorDePrueba.preparar()
        val sesion = SessionManager(ctx)
        regla.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides camara) {
                LoginScreen(ApiClient(sesion), sesion) {}
            }
        }
        regla.onNodeWithText("¿Quieres ser asesor o supervisor? Postúlate aquí").performScrollTo().performClick()
        esperar("+58")
        regla.onNodeWithText("Venezuela").performClick()

        // The invitation code is checked with Revisar and must resolve to a franchise before the
        // rest of the form is filled in.
        escribir("Código que te dieron", "ZION2025")
        regla.onNodeWithText("Revisar").performClick()
        esperar("✓ Zion Caracas Centro")

        escribir("Nombre completo", "Luisa Marín")
        escribir("Número de tu V/E", "30111222")
        escribir("Teléfono", "+584141234567")
        escribir("Zona o barrio donde vives", "La Pastora")
        escribir("Correo electrónico", "luisa@zion.test")
        escribir("Contraseña", "Luisa12345!")
        repeat(5) {
            // This always taps the first "Tomar foto" node; five taps yield five documents only
            // because each slot stops showing that label once it has its photo.
            regla.onAllNodes(hasText("Tomar foto"))[0].performScrollTo().performClick()
            // Waits out each photo review before the next tap, so the shots do not overlap.
            regla.esperarQue { regla.onAllNodes(hasText("Revisando la foto…")).fetchSemanticsNodes().isEmpty() }
        }
        // The photo review cannot run under Robolectric and shows this notice, and the test still
        // expects the application to be sent.
        esperar("No se pudo revisar la foto en este teléfono")

        regla.onNodeWithText("Enviar postulación").performScrollTo().performClick()
        esperar("Recibimos tu postulación")

        val postulacion = JsonParser.parseString(ServidorDePrueba.filas("applications")).asJsonArray
            .map { it.asJsonObject }.single { it["cedula"].asString == "30111222" }
        assertEquals("ZION2025", postulacion["codigo_invitacion"].asString)
        assertEquals(5, postulacion["documentos"].asJsonObject.size())
        // The profile photo must be stored locally under the auth user id the server gave the new
        // application.
        assertNotNull(FotoPerfilAsesor.cargar(ctx, postulacion["auth_user_id"].asString))
    }

    /** The front of the ID reads to its number, and a longer run of digits gives no piece of itself. */
    @Test
    fun delFrenteSeLeeLaCedulaYNoUnTrozoDeOtroNumero() {
        // The dots are dropped and the V- prefix kept; the long serial run, though it contains
        // eight-digit stretches, yields nothing.
        assertEquals(listOf("V-12345678"),
            LectorCedula.extraer(listOf("CÉDULA DE IDENTIDAD V-12.345.678", "SERIAL 041412345678901")))
    }
}
