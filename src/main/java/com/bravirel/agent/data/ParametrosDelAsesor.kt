package com.bravirel.agent.data

import android.content.Context

import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Carga y guarda los parámetros del asesor en la copia sin conexión
 * (tipo [TIPO]), con 12 h de vigencia y 30 min de espera entre intentos.
 */
object ParametrosDelAsesor {

    /** Tipo bajo el que se guardan en la copia sin conexión. */
    const val TIPO = "parametros_asesor"

    /** Vigencia de la copia: 12 h. */
    const val VIGENCIA_MS: Long = 12L * 60 * 60 * 1000

    /** Tras un intento, no se reintenta hasta pasado este tiempo (30 min). */
    const val ESPERA_TRAS_FALLO_MS: Long = 30L * 60 * 1000

    /** Respaldo si no hay copia válida. */
    val DEFECTO = ParametrosAsesor()

    @Volatile private var ultimoIntentoMs: Long = 0L

    /** Número finito del JSON, tolerando números o texto numérico; null si falta o no vale. */
    private fun numero(o: JsonObject, clave: String): Double? {
        val e = o.get(clave) ?: return null
        if (e.isJsonNull || !e.isJsonPrimitive) return null
        val p = e.asJsonPrimitive
        val v = when {
            p.isNumber -> p.asDouble
            p.isString -> p.asString.trim().toDoubleOrNull()
            else -> null
        }
        // Non-finite values fall back to the default before clamping.
        return v?.takeIf { !it.isNaN() && !it.isInfinite() }
    }

    /**
     * Lee los parámetros del JSON del servidor; acota cada campo a un rango sano y
     * cae al valor por defecto si falta o no es válido. Ignora las horas del compromiso
     * fuera de 0–23. Null si el cuerpo está vacío o no es un objeto JSON.
     */
    fun leerJson(cuerpo: String?): ParametrosAsesor? {
        if (cuerpo.isNullOrBlank()) return null
        val obj = try {
            JsonParser.parseString(cuerpo)?.takeIf { it.isJsonObject }?.asJsonObject
        } catch (_: Exception) { null } ?: return null

        // getAsJsonArray throws if the key is not an array; the default hours then apply.
        val horas = try {
            obj.getAsJsonArray("compromiso_horas")
                ?.mapNotNull { e ->
                    if (e.isJsonPrimitive && e.asJsonPrimitive.isNumber) e.asDouble.takeIf { it >= 0.0 && it < 24.0 }?.toInt()
                    else null
                }
                ?.distinct()?.sorted()
        } catch (_: Exception) { null }

        return ParametrosAsesor(
            cajaAvisoPct = (numero(obj, "caja_aviso_pct") ?: DEFECTO.cajaAvisoPct).coerceIn(1.0, 100.0),
            compromisoMaxDias = (numero(obj, "compromiso_max_dias")?.toInt() ?: DEFECTO.compromisoMaxDias).coerceIn(1, 365),
            compromisoHoras = horas?.takeIf { it.isNotEmpty() } ?: DEFECTO.compromisoHoras,
            cobroParcialTolerancia = (numero(obj, "cobro_parcial_tolerancia") ?: DEFECTO.cobroParcialTolerancia).coerceIn(0.5, 1.0),
            deServidor = true,
        )
    }

    /**
     * ¿Toca refrescar? Sí si no hay copia, o si la guardada ya caducó, y a la vez
     * no estamos en la espera de reintento por un intento reciente. Función pura.
     */
    fun hayQueRefrescar(guardadaMs: Long?, ultimoIntentoMs: Long, ahoraMs: Long): Boolean {
        val edadCopia = guardadaMs?.let { ahoraMs - it }
        // A negative age, as with a copy stamped in the future, also counts as expired. With 12 h
        // validity, a copy saved 13 h ago is refreshed.
        val sinVigencia = edadCopia == null || edadCopia !in 0..VIGENCIA_MS
        // Zero means no attempt yet. A negative elapsed time does not block, so moving the clock
        // back never stalls refreshing.
        val enEspera = ultimoIntentoMs > 0 && (ahoraMs - ultimoIntentoMs) in 0 until ESPERA_TRAS_FALLO_MS
        return sinVigencia && !enEspera
    }

    /** Devuelve los parámetros a usar: los de la copia guardada, o los de respaldo si no hay o no valen. */
    fun leer(context: Context, userId: String?): ParametrosAsesor {
        val copia = try {
            CopiaSinConexion.de(context).leer(userId, TIPO)
        } catch (_: Exception) { null } ?: return DEFECTO
        return leerJson(copia.json) ?: DEFECTO
    }

    /**
     * Si toca, refresca los parámetros del servidor y los guarda cuando la
     * respuesta es válida.
     */
    suspend fun asegurar(context: Context, api: ApiClient, userId: String?) {
        if (userId.isNullOrBlank()) return
        val copia = CopiaSinConexion.de(context)
        val guardadaMs = copia.leer(userId, TIPO)?.guardadaMs
        val ahora = System.currentTimeMillis()
        if (!hayQueRefrescar(guardadaMs, ultimoIntentoMs, ahora)) return
        // Marked before the call, so a failed or invalid reply also waits 30 min. The mark lives
        // only in memory.
        ultimoIntentoMs = ahora
        val v = CobrosLogica.clasificar(api.rpcCrudo("rpc_asesor_parametros", emptyMap<String, Any>()))
        // Only a body that parses is saved, so a bad reply never replaces a good copy.
        if (v is Veredicto.Ok && leerJson(v.cuerpo) != null) copia.guardar(userId, TIPO, v.cuerpo)
    }
}
