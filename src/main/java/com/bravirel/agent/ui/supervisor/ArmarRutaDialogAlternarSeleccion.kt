/*
 * Click handler for one stop id: it replaces the selection with the result of
 * MiEquipoLogica.alternar for that id, then clears any send error so it no longer shows.
 */
package com.bravirel.agent.ui.supervisor

import com.bravirel.agent.data.MiEquipoLogica

internal class ArmarRutaDialogAlternarSeleccion(
    private val id: String,
    private val seleccionState: androidx.compose.runtime.MutableState<List<String>>,
    private val errorEnvioState: androidx.compose.runtime.MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        seleccionState.value = MiEquipoLogica.alternar(seleccionState.value, id)
        errorEnvioState.value = null
    }
}
