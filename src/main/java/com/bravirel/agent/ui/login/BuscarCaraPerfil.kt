package com.bravirel.agent.ui.login

import androidx.compose.runtime.MutableState
import com.bravirel.agent.data.VerificarSelfie
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun buscarCaraPerfil(
    nueva: ByteArray,
    revisandoPerfil: MutableState<Boolean>,
    fotoPerfil: MutableState<ByteArray?>,
    estadoPerfil: MutableState<Pair<String, Boolean>>,
) {
    revisandoPerfil.value = true
    // tieneCara can be true, false or null. Null means this phone could not check.
    val (tieneCara, caraCrop) = VerificarSelfie.buscarCara(nueva)
    // A face found without a crop box falls to the last branch and is treated like an unchecked
    // photo.
    when {
        tieneCara == true && caraCrop != null -> {
            // Foto de perfil: solo la cara recortada; si no se puede recortar, la foto entera
            fotoPerfil.value = withContext(Dispatchers.Default) {
                VerificarSelfie.recortarCara(nueva, caraCrop)
            } ?: nueva
            estadoPerfil.value = ("✓ Se ve tu cara." to true)
        }
        tieneCara == false -> {
            fotoPerfil.value = null
            estadoPerfil.value = "No se vio tu cara en esa foto. Tómala otra vez, de frente y con buena luz." to false
        }
        else -> {
            // No se pudo revisar: la guarda igual, la revisa la oficina
            fotoPerfil.value = nueva
            estadoPerfil.value = "No se pudo revisar la foto en este teléfono: la revisa la oficina." to false
        }
    }
    revisandoPerfil.value = false
}
