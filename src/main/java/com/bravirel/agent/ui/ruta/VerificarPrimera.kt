package com.bravirel.agent.ui.ruta

import androidx.compose.runtime.MutableState
import com.bravirel.agent.data.EquipoSinVerificar

/**
 * One-argument callback that stores the EquipoSinVerificar it receives in the verificarA state it
 * was built with.
 */
internal class VerificarPrimera(
    private val verificarA: MutableState<EquipoSinVerificar?>
) : (EquipoSinVerificar) -> Unit { override fun invoke(equipo: EquipoSinVerificar) { verificarA.value = equipo } }
