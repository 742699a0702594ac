package com.bravirel.agent.ui.login

import androidx.compose.runtime.MutableState

/**
 * Lee los números del frente de la cédula y completa el campo de cédula si está vacío.
 */
internal suspend fun leerFrenteCedula(
    nueva: ByteArray,
    leyendoFrente: MutableState<Boolean>,
    leidosFrente: MutableState<List<String>>,
    cedula: MutableState<String>,
) {
    leyendoFrente.value = true
    // A null result counts as no numbers read, so the earlier list is cleared.
    val leidos = com.bravirel.agent.data.LectorCedula.leerJpeg(nueva).orEmpty()
    leidosFrente.value = leidos
    // Solo completa el campo si está vacío
    if (cedula.value.isBlank() && leidos.isNotEmpty()) cedula.value = leidos.first()
    leyendoFrente.value = false
}
