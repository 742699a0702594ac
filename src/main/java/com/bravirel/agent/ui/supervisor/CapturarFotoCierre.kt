package com.bravirel.agent.ui.supervisor

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import com.bravirel.agent.data.CajaSupervisorLogica
import com.bravirel.agent.data.FotoCierre
import com.bravirel.agent.data.FotoParaCierre
import com.bravirel.agent.data.LocationHelper
import com.bravirel.agent.ui.login.comprimirImagen
import java.io.File
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Procesa la foto de cierre (efectivo/planilla) recién tomada: la comprime, pide la
 * ubicación y sólo la guarda si la ubicación sirve. Si no se pudo abrir la foto o la
 * ubicación no vale (o es falsa), borra el archivo y muestra un aviso que explica qué hacer.
 * Si todo está bien, escribe los bytes comprimidos en el archivo y guarda la foto con
 * la hora y la ubicación.
 */
suspend fun capturarFotoCierre(
    cual: FotoCierre,
    archivo: File,
    context: Context,
    ubicandoDe: MutableState<FotoCierre?>,
    avisoEfectivo: MutableState<String?>,
    avisoPlanilla: MutableState<String?>,
    efectivo: MutableState<FotoParaCierre?>,
    planilla: MutableState<FotoParaCierre?>,
    errorEnvio: MutableState<String?>,
) {
    // Taken before compression and the location lookup, so it records when the photo was shot
    // rather than when it was saved.
    val tomadaEn = Instant.now()
    // Marks which section is waiting. Every exit below resets it to null.
    ubicandoDe.value = cual

    val bytes = withContext(Dispatchers.IO) { comprimirImagen(context, context.uriDe(archivo)) }
    if (bytes == null) {
        avisoCierre(cual, avisoEfectivo, avisoPlanilla, "No se pudo abrir la foto. Tómala otra vez.")
        archivo.delete()
        ubicandoDe.value = null
        return
    }

    val ubi = ubicacionDeLaFoto(context)
    // ubicacionSirve is checked only when there is a location. A mocked location gets its own
    // message below.
    val confiable = ubi != null && CajaSupervisorLogica.ubicacionSirve(
        ubi.lat, ubi.lng, ubi.edadMs, ubi.esFalsa,
    )
    if (ubi == null || !confiable) {
        val aviso = if (ubi != null && ubi.esFalsa) {
            "El teléfono dice que la ubicación es de prueba. Apaga las ubicaciones falsas y toma la foto otra vez."
        } else {
            "No pude saber dónde estás. Sal a un lugar abierto, revisa que el GPS esté encendido y toma la foto otra vez."
        }
        avisoCierre(cual, avisoEfectivo, avisoPlanilla, aviso)
        archivo.delete()
        ubicandoDe.value = null
        return
    }
    // Only photos with a usable location reach this point. The file's contents are replaced by the
    // compressed bytes, so the saved path matches the stored bytes.
    withContext(Dispatchers.IO) { archivo.writeBytes(bytes) }

    val foto = FotoParaCierre(
        bytes = bytes,
        tomadaAt = tomadaEn,
        lat = ubi.lat,
        lng = ubi.lng,
        dataUrl = null,
        archivo = archivo.absolutePath,
    )

    // Al repetir la foto se borra el archivo de la anterior.
    val anterior = if (cual == FotoCierre.EFECTIVO) efectivo.value else planilla.value
    if (cual == FotoCierre.EFECTIVO) efectivo.value = foto else planilla.value = foto
    anterior?.archivo?.let { File(it).delete() }
    // An accepted photo clears any earlier send error.
    errorEnvio.value = null
    ubicandoDe.value = null
}

/** El aviso de la foto de cierre se muestra en la sección que pidió la foto. */
private fun avisoCierre(
    cual: FotoCierre,
    avisoEfectivo: MutableState<String?>,
    avisoPlanilla: MutableState<String?>,
    mensaje: String,
) {
    if (cual == FotoCierre.EFECTIVO) {
        avisoEfectivo.value = mensaje
    } else {
        avisoPlanilla.value = mensaje
    }
}

/** Uri de un archivo propio para la cámara (FileProvider de la app). */
internal fun Context.uriDe(archivo: File): Uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", archivo)

/** Dónde estaba el teléfono al tomar la foto: la última ubicación conocida, su edad y si es simulada. */
private class UbicacionFoto(val lat: Double, val lng: Double, val edadMs: Long, val esFalsa: Boolean)

private suspend fun ubicacionDeLaFoto(context: Context): UbicacionFoto? = withContext(Dispatchers.IO) {
    LocationHelper.getLastKnownLocation(context)?.let {
        @Suppress("DEPRECATION")
        UbicacionFoto(it.latitude, it.longitude, System.currentTimeMillis() - it.time,
            if (Build.VERSION.SDK_INT >= 31) it.isMock else it.isFromMockProvider)
    }
}
