/*
 * Checks a selfie against the typed ID number through VerificarSelfie.verificar, then turns the
 * result into a message and pass flag in estadoSelfie. The photo stays in selfieKyc unless no face
 * was found.
 */
package com.bravirel.agent.ui.login

import androidx.compose.runtime.MutableState
import com.bravirel.agent.data.VerificarSelfie

/**
 * Revisa la selfie con el documento y deja el resultado en [estadoSelfie].
 */
internal suspend fun verificarSelfieCara(
    nueva: ByteArray,
    revisandoSelfie: MutableState<Boolean>,
    cedula: MutableState<String>,
    selfieKyc: MutableState<ByteArray?>,
    estadoSelfie: MutableState<Pair<String, Boolean>>,
) {
    revisandoSelfie.value = true
    // The number is trimmed, so stray spaces typed in the field do not affect the match.
    val r = VerificarSelfie.verificar(nueva, cedula.value.trim())
    revisandoSelfie.value = false
    when {
        r.cara == false -> {
            selfieKyc.value = null
            estadoSelfie.value = "No se ve tu cara en esa foto. Tómala otra vez, de frente, con buena luz y el documento a la vista." to false
        }
        else -> {
            selfieKyc.value = nueva
            estadoSelfie.value = when {
                // This is checked first, so a photo that could not be reviewed is kept but marked
                // false.
                r.cara == null -> "No se pudo revisar la foto en este teléfono: la revisa la oficina." to false
                // A mismatch is reported only when a number was read and the field is not blank.
                // With a blank field, the result falls through to the branches below.
                r.numeroLeido != null && !r.coincide && cedula.value.isNotBlank() -> "En la foto se lee ${r.numeroLeido}, que no es el número que escribiste. Revísalo." to false
                r.coincide -> ("✓ Se ve tu cara y se lee tu número." to true)
                else -> ("✓ Se ve tu cara. Si puedes, acerca más el documento para que se lea." to true)
            }
        }
    }
}
