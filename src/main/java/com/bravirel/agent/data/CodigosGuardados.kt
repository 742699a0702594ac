package com.bravirel.agent.data

import android.content.Context
import com.google.gson.Gson

/**
 * La copia de mis Códigos guardada en el teléfono.
 *
 * Regla de validez: la copia vale 12 horas; pasado ese tiempo se pide de nuevo
 * al servidor. Si no se puede refrescar, se sigue usando la copia guardada.
 */
object CodigosGuardados {
    private val gson = Gson()

    const val TIPO = "mis_codigos"
    // 12 horas.
    const val VIGENCIA_MS = 12L * 60 * 60 * 1000

    /** Lee la copia guardada; null si no hay o no se puede leer. */
    fun leer(context: Context, userId: String?): MisCodigos? {
        val copia = CopiaSinConexion.de(context).leer(userId, TIPO) ?: return null
        // A stored copy that cannot be parsed returns null instead of throwing.
        return try { gson.fromJson(copia.json, MisCodigos::class.java) } catch (_: Exception) { null }
    }

    /** ¿Hay que preguntarle al servidor? Sí si no hay copia o ya venció. */
    fun hayQueRefrescar(guardadaMs: Long?, ahoraMs: Long): Boolean =
        guardadaMs == null || ahoraMs - guardadaMs > VIGENCIA_MS

    /** Devuelve los vigentes (refrescados si la copia ya venció y hay red). */
    suspend fun asegurar(context: Context, api: ApiClient, userId: String?): MisCodigos? {
        // With no user there is no copy to read and no request is made.
        if (userId.isNullOrBlank()) return null
        val almacen = CopiaSinConexion.de(context)
        val copia = almacen.leer(userId, TIPO)
        if (!hayQueRefrescar(copia?.guardadaMs, System.currentTimeMillis())) return leer(context, userId)

        // On failure the old copy is left untouched. The final read returns either the value just
        // saved or the previous copy.
        api.fetchMisCodigos().onSuccess { vigentes ->
            almacen.guardar(userId, TIPO, gson.toJson(vigentes))
        }
        // Si no se pudo refrescar (sin red/servidor) se usa la copia guardada.
        return leer(context, userId)
    }
}
