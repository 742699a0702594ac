package com.bravirel.agent.ui.login

import android.content.Context

import androidx.compose.runtime.MutableState

import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.FotoPerfilAsesor
import com.bravirel.agent.data.LimpiezaTemporales
import com.bravirel.agent.data.PaisesPostulacion

/**
 * Envía la postulación mediante [ApiClient.postularCobrador]. Los campos se
 * capturan ANTES de la llamada suspendida; el resultado se refleja en los
 * estados de éxito o de error del modal.
 */
internal suspend fun enviarPostulacion(
    apiClient: ApiClient,
    paisFinal: String,
    nombreState: MutableState<String>,
    cedulaState: MutableState<String>,
    telefonoState: MutableState<String>,
    zonaState: MutableState<String>,
    sinCodigoState: MutableState<Boolean>,
    codigoInvitacionState: MutableState<String>,
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
    direccionState: MutableState<String>,
    contactoEmergenciaNombreState: MutableState<String>,
    contactoEmergenciaTelefonoState: MutableState<String>,
    docFrenteState: MutableState<ByteArray?>,
    docReversoState: MutableState<ByteArray?>,
    selfieKycState: MutableState<ByteArray?>,
    reciboServiciosState: MutableState<ByteArray?>,
    fotoPerfilState: MutableState<ByteArray?>,
    isSubmittingState: MutableState<Boolean>,
    context: Context,
    successMessageState: MutableState<String>,
    errorMessageState: MutableState<String>
) {
    // Campos normalizados antes del envío.
    val nombre = nombreState.value.trim()
    // The ID number goes through PaisesPostulacion.limpiarNumero instead of trim, unlike the other
    // text fields.
    val cedula = PaisesPostulacion.limpiarNumero(cedulaState.value)
    val telefono = telefonoState.value.trim()
    val zona = zonaState.value.trim()
    // Sin código se envía null; con código se conservan solo letras y dígitos.
    val codigo = if (sinCodigoState.value) null
        else codigoInvitacionState.value.filter { it.isLetterOrDigit() }
    val email = emailState.value.trim()
    // The password is trimmed too, so spaces typed at either end are not sent.
    val password = passwordState.value.trim()
    // Los campos de identidad extra y los 5 documentos del expediente.
    val direccion = direccionState.value.trim()
    val contactoNombre = contactoEmergenciaNombreState.value.trim()
    val contactoTelefono = contactoEmergenciaTelefonoState.value.trim()
    // Any of the five documents may still be null here; they are passed to the call unchanged.
    val docFrente = docFrenteState.value
    val docReverso = docReversoState.value
    val selfieKyc = selfieKycState.value
    val reciboServicios = reciboServiciosState.value
    val fotoPerfil = fotoPerfilState.value

    // Every value is read before this suspending call, so edits to the states while it runs don't
    // change what is sent.
    val resultado = apiClient.postularCobrador(
        nombre, cedula, telefono, zona, codigo, email, password, paisFinal, direccion,
        contactoNombre, contactoTelefono, docFrente, docReverso, selfieKyc,
        reciboServicios, fotoPerfil
    )
    // Cleared on both outcomes, before either message is set.
    isSubmittingState.value = false

    // The expediente cache is emptied only on success. On failure it is left as it was, and a
    // fixed message is shown when the error has none.
    resultado.fold(
        onSuccess = { radicada ->
            // Persistir la foto de perfil con la ruta que asignó el servidor,
            // vinculada al UID del asesor.
            val fotoBytes = fotoPerfil
            val fotoRuta = radicada.fotoPerfilRuta
            if (fotoBytes != null && fotoRuta != null) {
                // The photo saved is the bytes sent, not the current state. It is
                // saved only when both it and the server path exist.
                FotoPerfilAsesor.guardar(context, radicada.uid, fotoBytes, fotoRuta)
            }
            // Postulación enviada: vaciar el caché del expediente.
            LimpiezaTemporales.vaciarExpediente(context)
            successMessageState.value = radicada.mensaje
        },
        onFailure = { error ->
            errorMessageState.value = error.message ?: "Error al registrar la postulación."
        }
    )
}
