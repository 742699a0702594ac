package com.bravirel.agent

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start command's host (see the README): Robolectric creates ZionAgentApp and MainActivity
 * from the manifest, as a phone would, against the stand-in server, and what the window shows is
 * written to target/pantalla.png. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Arranque {
    @Test
    fun arrancar() {
        ServidorDePrueba.preparar()
        val actividad = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val ventana = actividad.window.decorView
        val imagen = Bitmap.createBitmap(ventana.width, ventana.height, Bitmap.Config.ARGB_8888)
        ventana.draw(Canvas(imagen))
        File("target/pantalla.png").outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("La app arrancó contra ${ServidorDePrueba.url}; su pantalla está en target/pantalla.png")
    }
}
