package com.bravirel.agent.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

/**
 * La foto de perfil del asesor guardada en el teléfono, por su UID de autenticación, junto con la
 * ruta que le asignó el servidor. La credencial la muestra.
 */
object FotoPerfilAsesor {
    private fun carpeta(context: Context) = File(context.filesDir, "perfil").apply { mkdirs() }

    fun guardar(context: Context, uid: String, bytes: ByteArray, ruta: String) {
        File(carpeta(context), "$uid.jpg").writeBytes(bytes)
        File(carpeta(context), "$uid.ruta").writeText(ruta)
    }

    /** La foto de ese UID, o null si no hay o no se deja leer. */
    fun cargar(context: Context, authUserId: String?): Bitmap? {
        if (authUserId.isNullOrBlank()) return null
        val f = File(carpeta(context), "$authUserId.jpg")
        return if (f.exists()) BitmapFactory.decodeFile(f.absolutePath) else null
    }
}
