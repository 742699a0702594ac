package com.bravirel.agent.data

import android.content.Context
import android.net.Uri
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlin.Result
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Lee IMEIs desde una foto usando OCR on-device (ML Kit).
 *
 * Reconoce patrones de 15 dígitos y filtra los que NO son IMEI válido por
 * checksum Luhn.
 */
object LectorImei {

    /** Checksum Luhn (el mismo que usan los IMEI). Valida que sea un IMEI real. */
    fun esValido(imei: String): Boolean {
        if (imei.length != 15 || !imei.all { it.isDigit() }) return false
        // Rechaza secuencias inválidas típicas (todo ceros, todo iguales)
        if (imei.all { it == imei[0] }) return false
        var suma = 0
        for (i in 0 until 15) {
            var d = imei[i] - '0'
            // Luhn doubles the odd indices 1, 3, …, 13, so the check digit at index 14 is never
            // doubled. For example, 7 becomes 14 and then 14 - 9 = 5.
            if (i % 2 == 1) {     // se duplican las posiciones impares (índice base 0)
                d *= 2
                if (d > 9) d -= 9
            }
            suma += d
        }
        return suma % 10 == 0
    }

    /** Extrae IMEIs válidos y únicos de una lista de líneas de texto OCR. */
    fun extraer(lineas: List<String>): List<String> {
        // A linked set drops IMEIs repeated across lines and keeps them in the order they were
        // first found.
        val encontrados = linkedSetOf<String>()
        // Corrida de dígitos que puede venir con espacios/guiones intermedios.
        // De cada corrida solo se toman ventanas de EXACTAMENTE 15 dígitos.
        val corrida = Regex("\\d[\\d \\-]{13,24}\\d")
        for (linea in lineas) {
            // Normaliza confusiones del OCR ANTES de buscar: una O o l aisladas
            // entre dígitos se tratan como un 0 o un 1 mal leídos.
            val limpia = linea
                .replace(Regex("(?<=\\d)[Oo](?=\\d)"), "0")
                .replace(Regex("(?<=\\d)[Il|](?=\\d)"), "1")
            for (match in corrida.findAll(limpia)) {
                // Separators are dropped, leaving only the digit groups that windows are built
                // from.
                val digitos = match.value.split(' ', '-').filter { it.isNotEmpty() }
                // Une grupos consecutivos hasta juntar 15 dígitos; si la ventana
                // es válida se guarda y se sigue tras ella, si no se avanza un grupo.
                var i = 0
                while (i < digitos.size) {
                    val ventana = StringBuilder()
                    var j = i
                    // Groups are appended whole, so a window that passes 15 digits is rejected. A
                    // run of 16 or more contiguous digits never yields an IMEI.
                    while (j < digitos.size && ventana.length < 15) {
                        ventana.append(digitos[j])
                        j++
                    }
                    val candidato = ventana.toString()
                    if (candidato.length == 15 && esValido(candidato)) {
                        encontrados.add(candidato)
                        // Skipping the consumed groups stops the digits of an accepted IMEI from
                        // being reused in an overlapping window.
                        i = j
                    } else {
                        i++
                    }
                }
            }
        }
        return encontrados.toList()
    }

    /** Procesa una foto y devuelve los IMEIs válidos detectados (puede ser vacía). */
    suspend fun leer(context: Context, uri: Uri): Result<List<String>> =
        suspendCancellableCoroutine { cont ->
            try {
                val image = InputImage.fromFilePath(context, uri)
                val reconocedor = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
                reconocedor.process(image)
                    .addOnSuccessListener { texto ->
                        // Ordena las líneas de arriba a abajo según su posición en la foto.
                        val lineas = texto.textBlocks
                            .flatMap { it.lines }
                            .sortedBy { it.boundingBox?.top ?: 0 }
                            .map { it.text }
                        // Each read creates its own client, so it is closed in both the success
                        // and failure callbacks.
                        reconocedor.close()
                        // The guard skips resuming once the caller has cancelled.
                        if (cont.isActive) cont.resume(Result.success(extraer(lineas)))
                    }
                    .addOnFailureListener { e ->
                        reconocedor.close()
                        if (cont.isActive) cont.resume(Result.failure(e))
                    }
            } catch (t: Throwable) {
                // Errors thrown before a callback is registered, such as an unreadable URI, are
                // returned as a failure.
                if (cont.isActive) cont.resume(Result.failure(t))
            }
        }
}
