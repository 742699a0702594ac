/*
 * Shows the collection guide dialog behind a boolean state and checks that the close button and
 * system back both run its dismiss callback, which is the only thing that clears the flag. It also
 * checks that the highlighted section starts open and a folded one opens on a tap.
 */
package com.bravirel.agent.ui.guia

import com.bravirel.agent.reglaDePantalla
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.bravirel.agent.ui.theme.ZionAgentTheme
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GuiaCobranzaTest {
    @get:Rule val regla = reglaDePantalla()

    @Test
    fun laGuiaSeLeeYSeCierraConSuBotonYConAtras() {
        // The flag is declared outside setContent so the test can set it back to true and reopen
        // the dialog.
        var ventanaGuia by mutableStateOf(true)
        regla.setContent { ZionAgentTheme { if (ventanaGuia) GuiaCobranzaDialog({ ventanaGuia = false }) } }

        // The highlighted section opens by itself; a folded one opens on a tap.
        regla.onNodeWithText("¿Cuánto me abona hoy?", substring = true).assertExists()
        regla.onNodeWithText("Cuándo NO sigues tú").performScrollTo().performClick()
        regla.onNodeWithText("Escalar no es fallar. Fallar es insistir en algo que no te toca resolver a ti.").assertExists()

        regla.onNodeWithContentDescription("Cerrar").performClick()
        // waitForIdle lets the click's callback run and recomposition finish before the flag is
        // read.
        regla.waitForIdle()
        assertFalse(ventanaGuia)

        ventanaGuia = true
        regla.onNodeWithText("Guía de cobranza").assertExists()
        // Back is sent through the activity's dispatcher, so the dialog has to handle back with
        // the same dismiss callback.
        regla.runOnUiThread { regla.activity.onBackPressedDispatcher.onBackPressed() }
        regla.waitForIdle()
        assertFalse(ventanaGuia)
        regla.onNodeWithText("Guía de cobranza").assertDoesNotExist()
    }
}
