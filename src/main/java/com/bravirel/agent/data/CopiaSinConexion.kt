package com.bravirel.agent.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * La "copia sin conexión" de lo que el asesor ve en pantalla: guarda, por
 * pestaña, la última respuesta JSON junto con la hora en que se guardó.
 * Las copias son de una sola cuenta: si entra otra, se borran todas.
 */
class CopiaSinConexion(
    private val almacen: AlmacenClaves,
    private val reloj: Reloj = RelojSistema,
) {
    companion object {
        /** Últimas N agendas que se conservan; más viejas se desechan. */
        const val MAX_AGENDAS = 3

        const val AGENDA = "agenda"
        const val RUTA = "ruta"
        const val CAJA = "caja"
        const val MI_CARTERA = "mi_cartera"
        const val COBROS_HOY = "cobros_hoy"

        private const val CLAVE_CLAVES = "claves"
        private const val CLAVE_DUENO = "dueno"

        /**
         * Volatile plus the second null check inside synchronized keeps two threads from building
         * two instances with separate locks.
         */
        @Volatile
        private var instancia: CopiaSinConexion? = null

        fun de(context: Context): CopiaSinConexion =
            instancia ?: synchronized(this) {
                // The application context is stored, so the singleton never keeps an Activity
                // alive.
                instancia ?: CopiaSinConexion(AlmacenCopiaPrefs(context.applicationContext))
                    .also { instancia = it }
            }
    }

    /**
     * Defaults let Gson leave missing fields as 0 and null. Reading treats either as no copy.
     */
    private data class Entrada(val ms: Long = 0L, val json: String? = null)

    private val gson = Gson()
    private val lock = Any()

    fun guardar(userId: String?, tipo: String, json: String, detalle: String = ""): Boolean {
        synchronized(lock) {
            if (userId.isNullOrBlank() || json.isBlank()) return false
            // Monitors are reentrant, so this nested synchronized call is fine. It runs before any
            // write, so a new account's data never mixes with the previous owner's.
            borrarSiEsDeOtro(userId)
            val clave = clave(tipo, detalle)
            val claves = leerClaves().toMutableList()
            if (clave !in claves) claves.add(clave)
            almacen.escribir(CLAVE_DUENO, userId)
            almacen.escribir(clave, gson.toJson(Entrada(reloj.ahoraMs(), json)))

            // Poda: con más de MAX_AGENDAS agendas guardadas, las más viejas
            // se desechan.
            val agendas = claves.filter { it.startsWith("$AGENDA|") }
            if (agendas.size > MAX_AGENDAS) {
                // Entries that can't be read sort as time 0 and go first. With 4 agendas, exactly
                // 1 is dropped.
                val viejas = agendas
                    .sortedBy { entradaDe(it)?.ms ?: 0L }
                    .take(agendas.size - MAX_AGENDAS)
                viejas.forEach {
                    almacen.escribir(it, null)
                    claves.remove(it)
                }
            }
            // The key list is written last, after pruning, so it names only entries still stored.
            almacen.escribir(CLAVE_CLAVES, gson.toJson(claves))
        }
        return true
    }

    /** Devuelve la copia de esa pestaña, o null si no hay ninguna guardada
     *  para esta cuenta. */
    fun leer(userId: String?, tipo: String, detalle: String = ""): CopiaGuardada? {
        synchronized(lock) {
            if (userId.isNullOrBlank()) return null
            borrarSiEsDeOtro(userId)
            // The owner can still be null here when nothing was ever saved.
            if (almacen.leer(CLAVE_DUENO) != userId) return null
            val e = entradaDe(clave(tipo, detalle)) ?: return null
            val json = e.json
            return if (e.ms > 0L && !json.isNullOrBlank()) CopiaGuardada(json, e.ms) else null
        }
    }

    /** Si las copias guardadas son de otra cuenta, se borran todas. */
    fun borrarSiEsDeOtro(userId: String?) {
        synchronized(lock) {
            val dueno = almacen.leer(CLAVE_DUENO)
            // A null userId with a stored owner also erases everything.
            if (dueno != null && dueno != userId) borrarTodo()
        }
    }

    fun borrarTodo() {
        synchronized(lock) {
            // Only keys recorded in the list are erased.
            leerClaves().forEach { almacen.escribir(it, null) }
            almacen.escribir(CLAVE_CLAVES, null)
            almacen.escribir(CLAVE_DUENO, null)
        }
    }

    /**
     * For example "agenda|x", or "agenda|" with no detail. Pruning relies on this "agenda|"
     * prefix.
     */
    private fun clave(tipo: String, detalle: String) = "$tipo|$detalle"

    private fun entradaDe(clave: String): Entrada? {
        val crudo = almacen.leer(clave) ?: return null
        return try {
            gson.fromJson(crudo, Entrada::class.java)
        } catch (_: Exception) {
            null
        }
    }

    private fun leerClaves(): List<String> {
        val crudo = almacen.leer(CLAVE_CLAVES) ?: return emptyList()
        return try {
            gson.fromJson<List<String>>(crudo, object : TypeToken<List<String>>() {}.type)
                ?.filterNotNull() ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }
}
