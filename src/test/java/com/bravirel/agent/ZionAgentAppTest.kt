/*
 * Boots the app under Robolectric and checks that the application class, its app_name string and a
 * session manager with no user id all come from the real manifest and resources.
 */
package com.bravirel.agent

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZionAgentAppTest {
    @Test
    fun laAplicacionArrancaConSuManifiestoYRecursos() {
        val app = ApplicationProvider.getApplicationContext<android.content.Context>()
        assertTrue(app is ZionAgentApp)
        assertEquals("Zion Agente", app.getString(R.string.app_name))
        assertTrue((app as ZionAgentApp).sessionManager.userId == null)
    }
}
