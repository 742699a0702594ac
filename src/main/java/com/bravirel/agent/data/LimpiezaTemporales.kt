package com.bravirel.agent.data

import android.content.Context
import android.net.Uri
import java.io.File

/** Limpieza del caché de archivos temporales sensibles. */
object LimpiezaTemporales {
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, which is one hour. A file exactly this old is kept, because
     * the comparison is strictly greater.
     */
    const val EDAD_MAXIMA_MS = 60 * 60 * 1000L
    private val CARPETAS = listOf("kyc", "imei", "cierre")

    /**
     * ¿Un archivo con `ultimaModificacion` supera [edadMaxima] respecto de [ahora]?
     */
    fun esVieja(ultimaModificacion: Long, ahora: Long, edadMaxima: Long = EDAD_MAXIMA_MS) =
        ahora - ultimaModificacion > edadMaxima

    /**
     * Borra del caché propio los temporales con más de [EDAD_MAXIMA_MS] de vida.
     *
     * @return cantidad de archivos borrados (para diagnóstico).
     */
    fun barrer(context: Context, ahora: Long = System.currentTimeMillis()): Int {
        var borrados = 0
        for (carpeta in CARPETAS) {
            // Each folder has its own try, so a failure in one folder does not stop the others.
            try {
                val dir = File(context.cacheDir, carpeta)
                // A missing folder gives null and is skipped. Subfolders are never descended into.
                dir.listFiles()?.forEach { f ->
                    if (f.isFile && esVieja(f.lastModified(), ahora) && f.delete()) borrados++
                }
            } catch (_: Exception) { /* best-effort */ }
        }
        return borrados
    }

    /**
     * ¿Esta URI apunta a un temporal PROPIO de la app (FileProvider propio)?
     * SOLO los `content://` de nuestro FileProvider son borrables.
     */
    fun esUriPropia(authority: String?, paquete: String): Boolean =
        authority == "$paquete.fileprovider"

    /**
     * Borra el temporal de un `content://` propio (ver [esUriPropia]);
     * best-effort, un fallo no propaga.
     */
    fun borrarSiEsPropia(context: Context, uri: Uri?): Boolean {
        // Content URIs from other authorities are never deleted.
        if (uri == null || !esUriPropia(uri.authority, context.packageName)) return false
        return try { context.contentResolver.delete(uri, null, null) > 0 } catch (_: Exception) { false }
    }

    /**
     * Borra de inmediato TODO el expediente del caché (`cacheDir/kyc/`), sin
     * respetar la edad como [barrer].
     *
     * @return cantidad de archivos borrados (para diagnóstico).
     */
    fun vaciarExpediente(context: Context): Int {
        var borrados = 0
        // If an exception occurs partway through, the count of files deleted so far is returned.
        try {
            val files = File(context.cacheDir, "kyc").listFiles() ?: return 0
            for (f in files) if (f.isFile && f.delete()) borrados++
        } catch (_: Exception) { /* best-effort */ }
        return borrados
    }
}
