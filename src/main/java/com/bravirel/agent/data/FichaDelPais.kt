package com.bravirel.agent.data

import android.content.Context
import com.google.gson.Gson

/**
 * Copia sin conexión de la ficha del país, guardada por usuario.
 */
object FichaDelPais {

    const val TIPO = "ficha_pais"
    private val gson = Gson()

    /**
     * Lee la ficha guardada del usuario; null si no hay o no se puede leer.
     */
    fun leer(context: Context, userId: String?): FichaPais? {
        val guardada = CopiaSinConexion.de(context).leer(userId, TIPO) ?: return null
        return try {
            gson.fromJson(guardada.json, FichaPais::class.java)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Cuánto vale una ficha guardada: 12 horas.
     */
    const val VIGENCIA_MS = 12L * 60 * 60 * 1000

    /**
     * Una ficha de otro país se refresca siempre. Si es del mismo país (o no
     * se sabe el actual), se deja quieta solo mientras siga vigente. Sin
     * ficha o sin marca de tiempo, se refresca.
     */
    fun hayQueRefrescar(
        guardada: FichaPais?, guardadaMs: Long?, ahoraMs: Long, paisActual: String?,
    ): Boolean {
        if (guardada == null || guardadaMs == null) return true // nunca leída
        // Strictly greater: a copy exactly 12 hours old still counts as current.
        if (ahoraMs - guardadaMs > VIGENCIA_MS) return true // vencida
        return !paisActual.isNullOrBlank() &&
            !paisActual.equals(guardada.codigo, ignoreCase = true) // se movió de país
    }

    suspend fun asegurar(context: Context, api: ApiClient, userId: String?, pais: String?) {
        if (userId.isNullOrBlank() || pais.isNullOrBlank()) return
        val conexion = CopiaSinConexion.de(context)
        val copia = conexion.leer(userId, TIPO)
        val guardada = copia?.let {
            // A copy that fails to parse counts as none, so it gets fetched again.
            try { gson.fromJson(it.json, FichaPais::class.java) } catch (e: Exception) { null }
        }
        val guardadaMs = copia?.guardadaMs

        // pais is non-blank here, so a copy from another country is always fetched again, even
        // while current.
        if (!hayQueRefrescar(guardada, guardadaMs, System.currentTimeMillis(), pais)) return
        api.fetchFichaDePais(pais).onSuccess { ficha ->
            if (ficha.codigo.isNotBlank()) {
                // A reply with a blank codigo is not stored; the previous copy stays.
                conexion.guardar(userId, TIPO, gson.toJson(ficha))
            }
        }
        // Sin red no falla: queda el último país conocido.
    }
}
