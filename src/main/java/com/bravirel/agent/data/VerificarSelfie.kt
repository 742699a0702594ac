package com.bravirel.agent.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import java.io.ByteArrayOutputStream
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Validación on-device de la selfie:
 *
 *  - **Cara en la selfie** (ML Kit Face Detection, on-device).
 *  - **Número de cédula legible + coincide con el ingresado** (OCR ML Kit sobre el frame original y
 *    su espejo; ver [LectorCedula]).
 */
object VerificarSelfie {

    data class Resultado(
        /** ¿cara detectada? null = el detector no estuvo disponible. */
        val cara: Boolean?,
        /** Bounding box de la cara en el frame analizado. */
        val caraRect: Rect?,
        /** Número de cédula que se leyó en la selfie, o null. */
        val numeroLeido: String?,
        /** ¿el número leído coincide con el ingresado? false = no coincide o no se leyó. */
        val coincide: Boolean,
    )

    /**
     * Analiza la selfie. [numeroEscrito] es el número ingresado.
     * OCR doble: (a) el frame original, (b) el frame flipeado horizontalmente. Nos quedamos con la
     * lectura que coincide con el número escrito; si ninguna coincide, la del frame original si leyó
     * algo, y si no, la del espejo.
     */
    suspend fun verificar(jpeg: ByteArray, numeroEscrito: String): Resultado {
        /**
         * An undecodable JPEG skips OCR, leaving the face unknown and no match.
         */
        val bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
            ?: return Resultado(null, null, null, false)

        // Cara (suspend): detecta + rect.
        val det = detectarCara(bmp)

        var leidas = LectorCedula.leerJpeg(jpeg) ?: emptyList()
        /**
         * The second OCR pass on the mirror runs only when the first one is empty or doesn't
         * match.
         */
        if (leidas.isEmpty() || !LectorCedula.coincide(leidas, numeroEscrito)) {
            val espejo = voltear(bmp)
            if (espejo != null) {
                val l2 = LectorCedula.leerJpeg(espejo) ?: emptyList()
                // The mirror wins only if it matches. Otherwise any original reading is kept, and
                // the mirror is used only when the original read nothing.
                if (LectorCedula.coincide(l2, numeroEscrito) || leidas.isEmpty() || l2.isNotEmpty()) {
                    leidas = if (LectorCedula.coincide(l2, numeroEscrito)) l2 else leidas.ifEmpty { l2 }
                }
            }
        }
        val coincide = LectorCedula.coincide(leidas, numeroEscrito)
        val caraBool: Boolean? = when (det) {
            is Deteccion.Cara -> true
            Deteccion.Ninguna -> false
            Deteccion.NoDisponible -> null
        }
        val caraRect = (det as? Deteccion.Cara)?.rect
        /**
         * On a match, this returns the reading whose clave equals the typed one, not just the
         * first text read.
         */
        val numero = if (coincide) leidas.firstOrNull { LectorCedula.clave(it) == LectorCedula.clave(numeroEscrito) } else leidas.firstOrNull()
        return Resultado(cara = caraBool, caraRect = caraRect, numeroLeido = numero, coincide = coincide)
    }

    /** Detección de cara sobre un JPEG: (¿cara?, rect). */
    suspend fun buscarCara(jpeg: ByteArray): Pair<Boolean?, Rect?> {
        val bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) ?: return null to null
        return when (val d = detectarCara(bmp)) {
            is Deteccion.Cara -> true to d.rect
            Deteccion.Ninguna -> false to null
            Deteccion.NoDisponible -> null to null
        }
    }

    // ── internos ─────────────────────────────────────────────────────────────

    private sealed interface Deteccion {
        data class Cara(val rect: Rect) : Deteccion
        data object Ninguna : Deteccion
        data object NoDisponible : Deteccion
    }

    /**
     * Each resume is guarded by isActive, so a listener that fires after cancellation never
     * resumes twice. A throw from getClient or process is reported as NoDisponible, not
     * propagated.
     */
    private suspend fun detectarCara(bmp: Bitmap): Deteccion = suspendCancellableCoroutine { cont ->
        try {
            val detector = FaceDetection.getClient(
                FaceDetectorOptions.Builder()
                    .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                    .setMinFaceSize(0.12f)
                    .build(),
            )
            // Rotation 0 keeps the rect in decoded-bitmap coordinates, the same ones recortarCara
            // gets from decoding the same JPEG.
            detector.process(InputImage.fromBitmap(bmp, 0))
                .addOnSuccessListener { faces ->
                    detector.close()
                    // With several faces, the one with the largest box area is kept.
                    val mejor = faces.maxByOrNull { it.boundingBox.width() * it.boundingBox.height() }
                    if (cont.isActive) cont.resume(if (mejor != null) Deteccion.Cara(mejor.boundingBox) else Deteccion.Ninguna)
                }
                .addOnFailureListener {
                    detector.close()
                    if (cont.isActive) cont.resume(Deteccion.NoDisponible)
                }
        } catch (_: Throwable) {
            if (cont.isActive) cont.resume(Deteccion.NoDisponible)
        }
    }

    private fun voltear(bmp: Bitmap): ByteArray? = try {
        val m = Matrix().apply { preScale(-1f, 1f) }
        val flip = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
        ByteArrayOutputStream().use { baos ->
            flip.compress(Bitmap.CompressFormat.JPEG, 92, baos)
            baos.toByteArray()
        }
    } catch (_: Throwable) {
        null
    }

    /**
     * Recorta + escala la cara (con margen) desde el JPEG y la devuelve como JPEG chico (400px de ancho),
     * o null si falla.
     */
    fun recortarCara(jpeg: ByteArray, cara: Rect): ByteArray? = try {
        // A failed decode, an empty rect or an out-of-range crop throws and lands in the catch,
        // returning null.
        val src = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        // Example: a 200x250 face centred at (300,300) gives a 400 square at (100,100). In a
        // 450-wide image, the width is cut to 350.
        val tam = (maxOf(cara.width(), cara.height()) * 1.6f).toInt()
        val x = (cara.centerX() - tam / 2).coerceIn(0, maxOf(0, src.width - 1))
        val y = (cara.centerY() - tam / 2).coerceIn(0, maxOf(0, src.height - 1))
        val ancho = minOf(tam, src.width - x)
        val alto = minOf(tam, src.height - y)
        val recorte = Bitmap.createBitmap(src, x, y, ancho, alto)
        val objetivo = 400
        // Height keeps the crop's aspect. A 350x400 crop becomes 400x457, never below 1.
        val redim = Bitmap.createScaledBitmap(recorte, objetivo, (alto * objetivo.toFloat() / ancho).toInt().coerceAtLeast(1), true)
        ByteArrayOutputStream().use { baos ->
            redim.compress(Bitmap.CompressFormat.JPEG, 88, baos)
            baos.toByteArray()
        }
    } catch (_: Throwable) {
        null
    }
}
