/*
 * Reads IMEI numbers from a photo and writes the outcome into the caller's Compose state: the raw
 * list, the first two values, a notice and the busy flag. Zero, one, two or more results each give
 * a different notice.
 */
package com.bravirel.agent.ui.imei

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.bravirel.agent.data.LectorImei

internal suspend fun leerFotoImei(
  context: Context,
  uri: Uri,
  leidos: MutableState<List<String>>,
  avisoLectura: MutableState<String>,
  imei1: MutableState<String>,
  imei2: MutableState<String>,
  soloUno: MutableState<Boolean>,
  leyendo: MutableState<Boolean>,
) {
  LectorImei.leer(context, uri).onSuccess { encontrados ->
    leidos.value = encontrados
    if (encontrados.isEmpty()) {
      avisoLectura.value = "No pude leer los números en la foto. Escríbelos mirando la pantalla del cliente; la foto se guarda igual como prueba."
    } else if (encontrados.size == 1) {
      imei1.value = encontrados[0]
      // Clears a second IMEI left over from an earlier photo; soloUno is left unchanged here.
      imei2.value = ""
      avisoLectura.value = "Leí un solo IMEI. Si el teléfono tiene dos SIM, la pantalla puede pedir elegir una o bajar: toma otra foto o escribe el segundo."
    } else {
      imei1.value = encontrados[0]
      imei2.value = encontrados[1]
      soloUno.value = false
      // For example, three results show "Leí 3 números válidos" and keep indexes 0 and 1.
      avisoLectura.value =
        if (encontrados.size > 2) {
          "Leí ${encontrados.size} números válidos; puse los dos primeros. Compruébalos con la pantalla."
        } else {
          "Leí los dos IMEI de la foto. Compruébalos con la pantalla antes de confirmar."
        }
    }
  }.onFailure {
    // On failure, leidos and both IMEI fields keep their earlier values.
    avisoLectura.value =
      "No pude leer la foto. Escribe los números mirando la pantalla del cliente."
  }
  // Runs after either branch, so the busy flag is cleared on success and on failure alike.
  leyendo.value = false
}
