package com.bravirel.agent.ui.carnet

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader

import androidx.core.content.ContextCompat

import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder
import com.bravirel.agent.R

object QrDeMarca {

    // Paleta de la marca.
    private const val AZUL_HONDO = 0xFF2238C9.toInt()
    private const val AZUL = 0xFF3D7DFF.toInt()   // centro de los ojos
    private const val NOCHE = 0xFF0A1636.toInt()
    private const val ICONO_FONDO = 0xFF040A1E.toInt()

    /**
     * Zona libre central del QR para el logo, como FRACCIÓN del lado del código. Tiene que quedar
     * dentro de lo que cubre la corrección de errores (nivel H) para que el QR siga leyéndose.
     */
    const val FRACCION_LOGO = 0.26

    fun generar(context: Context, contenido: String, size: Int = 720): Bitmap? {
        return try {
            val hints = mapOf(EncodeHintType.CHARACTER_SET to "UTF-8")
            // Level H is needed because the modules under the logo are left out. Encoding
            // failures, such as too much content, land in the catch and give null.
            val matriz = Encoder.encode(contenido, ErrorCorrectionLevel.H, hints).matrix
            val n = matriz.width
            val zonaSilenciosa = 2
            // Module size in pixels, with two blank modules on each side. For n = 25 and size 720
            // this is 720 / 29 ≈ 24.8 px.
            val celda = size / (n + zonaSilenciosa * 2).toFloat()

            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.WHITE)

            val paintModulo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = LinearGradient(
                    0f, 0f, size.toFloat(), size.toFloat(),
                    NOCHE, AZUL_HONDO, Shader.TileMode.CLAMP
                )
            }
            val margen = zonaSilenciosa * celda

            for (y in 0 until n) {
                for (x in 0 until n) {
                    if (matriz[x, y].toInt() != 1) continue
                    // Finder patterns are skipped here and drawn whole below, so no dots overlap
                    // them.
                    if (esEsquina(x, y, n)) continue   // los ojos se pintan aparte, enteros
                    // No se pinta ningún punto bajo el logo.
                    if (enHueco(x, y, n)) continue
                    val cx = margen + (x + 0.5f) * celda
                    val cy = margen + (y + 0.5f) * celda
                    // El radio de 0.46 celdas deja un poco de aire entre puntos.
                    val r = celda * 0.46f
                    canvas.drawCircle(cx, cy, r, paintModulo)
                }
            }

            val grosor = celda

            val borde = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = grosor
                color = NOCHE
            }
            val centro = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = AZUL }
            // Pairs are (row, column): top-left, top-right and bottom-left, the same three 7×7
            // corners esEsquina skips.
            for ((cyMod, cxMod) in listOf(0 to 0, 0 to n - 7, n - 7 to 0)) {
                val ox = margen + cxMod * celda
                val oy = margen + cyMod * celda
                canvas.drawRoundRect(
                    RectF(ox + grosor / 2, oy + grosor / 2, ox + 7 * celda - grosor / 2, oy + 7 * celda - grosor / 2),
                    celda * 1.8f, celda * 1.8f, borde
                )
                val lado = 5 * celda
                canvas.drawRoundRect(
                    RectF(ox + celda * 2, oy + celda * 2, ox + lado, oy + lado),
                    celda, celda, centro
                )
            }

            val fraccion = n * FRACCION_LOGO
            // The pad is 94% of the logo fraction. For n = 25 that is 6.5 modules × 0.94.
            val ladoHueco = (fraccion * celda * 0.94).toFloat()
            val left = (size - ladoHueco) / 2f
            val top = (size - ladoHueco) / 2f
            val hueco = RectF(left, top, left + ladoHueco, top + ladoHueco)
            canvas.drawRoundRect(hueco, ladoHueco * 0.24f, ladoHueco * 0.24f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = ICONO_FONDO
            })
            // Without the drawable the pad stays plain and the bitmap is still returned.
            ContextCompat.getDrawable(context, R.drawable.ic_zion_boveda)?.let { dibujo ->
                val marca = ladoHueco * 0.17f
                dibujo.setBounds(
                    (hueco.left + marca).toInt(), (hueco.top + marca).toInt(),
                    (hueco.right - marca).toInt(), (hueco.bottom - marca).toInt()
                )
                dibujo.draw(canvas)
            }
            bitmap
        } catch (e: Exception) {
            null
        }
    }

    fun esEsquina(x: Int, y: Int, n: Int): Boolean {
        val esquinaSuperior = x < 7 && y < 7
        val esquinaBottom = x < 7 && y >= n - 7
        val esquinaDerecha = x >= n - 7 && y < 7
        return esquinaSuperior || esquinaBottom || esquinaDerecha
    }

    /**
     * Módulos que NO se pintan para dejar sitio al logo: un cuadrado centrado cuyo lado tiene la
     * misma paridad que el código, para que quede simétrico.
     */
    fun enHueco(x: Int, y: Int, n: Int): Boolean {
        // The side is rounded up, then grown by one if needed to match the parity of n. n = 25
        // gives 7 (start 9), and n = 21 gives 6 → 7 (start 7).
        val lado = kotlin.math.ceil(n * FRACCION_LOGO).toInt().let { if ((n - it) % 2 != 0) it + 1 else it }
        val ini = (n - lado) / 2
        return x in ini until ini + lado && y in ini until ini + lado
    }
}
