package com.bravirel.agent.data

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

// Lee un documento de identidad con OCR ON-DEVICE (ML Kit Latin).
//
// La imagen se procesa en el propio celular y sólo se devuelven los números candidatos.
// Formatos que se buscan (sirven para varios países/idiomas):
//   • V-12.345.678 / E-81234567 / V12345678 → cédula con prefijo
//   • Dígitos con separadores (12.345.678, 12345678-9)
//   • CURP mexicana (18 caracteres fijos)
object LectorCedula {

    // Palabras que indican que la línea trae un número de documento.
    private val palabrasClave = listOf(
        "C.I", "CI ", "CEDULA", "CÉDULA", "IDENTIDAD", "DNI", "DOCUMENTO",
        "NUIP", "RUN", "RUT", "C.C", "CURP"
    )

    // CURP mexicana: formato estricto (18 chars), difícil de confundir.
    private val curp = Regex("\\b[A-Z]{4}\\d{6}[HM][A-Z]{5}[A-Z0-9]\\d\\b")

    // Cédula: grupos con punto/espacio (12.345.678 / 5 123 456) o 6–12 dígitos sueltos,
    // con prefijo opcional V/E y dígito verificador opcional (-9 / -K).
    private val numero = Regex("(?:\\b([VE])\\s*[-.]?\\s*)?(?<!\\d)(\\d{1,3}(?:[.\\s]\\d{3}){1,3}|\\d{6,12})(?:\\s*-\\s*([0-9Kk]))?\\b")

    // Devuelve candidatos de identidad, ordenados por probabilidad de ser el número de la persona.
    fun extraer(lineas: List<String>): List<String> {
        val candidatos = mutableListOf<Pair<Int, String>>() // (prioridad, texto) — menor = mejor
        lineas.forEachIndexed { idx, raw ->
            // Corrige confusión de OCR SOLO entre dígitos (letra O/I ↔ cero/uno) dentro de secuencias numéricas.
            val corregida = raw.replace(Regex("(?<=\\d)[Oo](?=\\d)"), "0").replace(Regex("(?<=\\d)[Il|](?=\\d)"), "1")
            val l = corregida.uppercase()

            curp.findAll(l).forEach { candidatos += (0 to it.value) } // identificador fuerte y sin ambigüedad

            // The clue only counts for numbers found on the same line.
            val tienePista = palabrasClave.any { l.contains(it) }
            numero.findAll(corregida).forEach { m ->
                val cuerpo = m.groupValues[2].filter { it.isDigit() }
                // Grouped forms like "1.234" match the pattern but reduce to 4 digits, so they are
                // dropped here.
                if (cuerpo.length !in 6..12) return@forEach            // muy corto (año/codigo postal) o muy largo
                if (cuerpo.all { it == cuerpo[0] }) return@forEach     // relleno repetido (0000000, 9999999)
                val prefijo = m.groupValues[1].uppercase()
                val verif = m.groupValues[3].uppercase()
                val valor = buildString {
                    if (prefijo.isNotEmpty()) append(prefijo).append('-')
                    append(cuerpo)
                    if (verif.isNotEmpty()) append('-').append(verif)
                }
                // Prioridad: con prefijo (V/E) suma 0 (si no, 10); con pista en la línea suma 0 (si no, 5).
                val base = (if (prefijo.isNotEmpty()) 0 else 10) + (if (tienePista) 0 else 5)
                candidatos += (base + idx) to valor // a igual prioridad, el de más arriba en la lámina
            }
        }
        // distinct() runs after sorting, so a value read more than once keeps only its best-ranked
        // place.
        return candidatos.sortedBy { it.first }.map { it.second }.distinct()
    }

    // Clave canónica para comparar: deja sólo A-Z 0-9 y, en forma cédula, quita el prefijo de
    // letras y los ceros iniciales. Permite comparar el dato OCR con el que la persona tipeó.
    fun clave(texto: String): String {
        val u = texto.uppercase()
        var c = u.filter { it in 'A'..'Z' || it in '0'..'9' }
        if (c.isEmpty()) return ""
        // Forma cédula: [letras] + dígitos + [letra final opcional].
        if (Regex("^[A-Z]{0,4}[0-9]+[A-Z]?$").matches(c)) {
            // Example: "V-012.345.678" gives "12345678", and "12345678-k" gives "12345678K". A
            // CURP does not have this shape and is kept whole.
            c = c.replace(Regex("^[A-Z]{0,4}"), "").trimStart('0')
            // If only zeros remain, or zeros and a final letter, a single zero is put back so the
            // key is never empty or just a letter.
            if (c.isEmpty() || Regex("^[A-Z]$").matches(c)) c = "0$c"
        }
        return c
    }

    // true si alguno de los candidatos coincide con lo escrito.
    fun coincide(leidos: List<String>, escrito: String): Boolean {
        // Blank or symbol-only input never matches anything.
        val e = clave(escrito); if (e.isEmpty()) return false
        return leidos.any { clave(it) == e }
    }

    suspend fun leerJpeg(jpeg: ByteArray): List<String>? = suspendCancellableCoroutine { cont ->
        try {
            val bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
                ?: run { cont.resume(null); return@suspendCancellableCoroutine }
            val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
            recognizer.process(InputImage.fromBitmap(bmp, 0))
                .addOnSuccessListener { visionText ->
                    val lineas = visionText.textBlocks
                        .flatMap { it.lines }
                        .sortedBy { it.boundingBox?.top ?: 0 }
                        .map { it.text }
                    recognizer.close()
                    // The result is only delivered while the coroutine is active, so a callback
                    // that arrives after cancellation changes nothing.
                    if (cont.isActive) cont.resume(extraer(lineas))
                }
                .addOnFailureListener { _ ->
                    recognizer.close()
                    if (cont.isActive) cont.resume(null)
                }
        } catch (e: Throwable) {
            // Any exception becomes null, the same as an OCR failure.
            if (cont.isActive) cont.resume(null)
        }
    }

    // Lee la lámina de una imagen (URI local de la app). Nunca lanza: resuelve Result.
    suspend fun leer(context: Context, uri: Uri): Result<List<String>> = suspendCancellableCoroutine { cont ->
        try {
            val image = InputImage.fromFilePath(context, uri)
            val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
            recognizer.process(image)
                .addOnSuccessListener { visionText ->
                    // Junta todas las líneas de todos los bloques.
                    val lineas = visionText.textBlocks
                        .flatMap { it.lines }
                        // Orden de lectura: arriba → abajo.
                        .sortedBy { it.boundingBox?.top ?: 0 }
                        .map { it.text }
                    recognizer.close()
                    if (cont.isActive) cont.resume(Result.success(extraer(lineas)))
                }
                .addOnFailureListener { e ->
                    recognizer.close()
                    if (cont.isActive) cont.resume(Result.failure(e))
                }
        } catch (e: Throwable) { if (cont.isActive) cont.resume(Result.failure(e)) }
    }
}
