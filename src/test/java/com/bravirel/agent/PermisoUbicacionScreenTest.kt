/*
 * Renders the location-permission screen under Robolectric, driven by a state flag in the way
 * MainActivity drives it. It then clicks through both stages and counts how often the request and
 * skip callbacks fire.
 */
package com.bravirel.agent

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PermisoUbicacionScreenTest {
    @get:Rule val regla = reglaDePantalla()

    /** Como MainActivity: pide lo que falta; al conceder la ubicación queda solo el aviso. */
    @Test
    fun pideLosPermisosQueFaltanYDejaOmitir() {
        // The request callback flips this flag, and the recomposition that follows drops the
        // location stage and leaves only the notifications prompt.
        var ubic by mutableStateOf(false)
        var pedidos = 0
        var omitidos = 0
        regla.setContent {
            // !ubic ties the location prompt to the flag, so after the first click the screen
            // changes to the notices text.
            PermisoUbicacionScreen(!ubic, true, { pedidos++; ubic = true }, { omitidos++ })
        }
        regla.onNodeWithText("Activa tu ubicación para trabajar").assertIsDisplayed()
        regla.onNodeWithText("Activar los dos permisos").performScrollTo().performClick()
        regla.onNodeWithText("Activa los avisos para trabajar").assertIsDisplayed()
        regla.onNodeWithText("Activar avisos").performScrollTo().performClick()
        regla.onNodeWithText("Omitir por ahora").performScrollTo().performClick()
        // There are two requests, one from each button, and the skip button fires only its own
        // callback.
        assertEquals(2, pedidos)
        assertEquals(1, omitidos)
    }
}
