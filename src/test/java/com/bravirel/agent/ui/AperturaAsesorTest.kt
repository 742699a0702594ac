/*
 * Drives AperturaAsesor through two showings, switched by mutableStateOf flags, and counts calls
 * to its closing lambda in vistas. With primeraVez true, the Continuar button is still there after
 * five seconds on the main looper, and a click ends it. With primeraVez false it ends by itself
 * within five seconds, with no click.
 */
package com.bravirel.agent.ui

import com.bravirel.agent.reglaDePantalla
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AperturaAsesorTest {
    @get:Rule val regla = reglaDePantalla()

    /** Como en MainActivity: la primera vez espera al botón; después continúa sola. */
    @Test
    fun laPrimeraVezEsperaYLuegoContinuaSola() {
        var primeraVez by mutableStateOf(true)
        var mostrar by mutableStateOf(true)
        var vistas = 0
        regla.setContent {
            if (mostrar) AperturaAsesor(primeraVez) { mostrar = false; vistas++ }
        }
        // Time moves five seconds before the click, so the click also proves the first showing had
        // not ended on its own; had it ended, the button would be gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        regla.onNodeWithText("Continuar").performClick()
        assertEquals(1, vistas)

        primeraVez = false
        mostrar = true
        regla.waitForIdle()
        // Right after it is shown again, the button is present until time passes.
        regla.onNodeWithText("Continuar").assertExists()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        regla.onNodeWithText("Continuar").assertDoesNotExist()
        assertEquals(2, vistas)
    }
}
