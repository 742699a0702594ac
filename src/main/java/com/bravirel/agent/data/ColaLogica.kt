package com.bravirel.agent.data

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** Reglas puras de la cola de cobros guardada. */
object ColaLogica {
    private val gson = Gson()
    private val tipoLista = object : TypeToken<List<CobroEnCola?>>() {}.type

    /**
     * Une la cola del respaldo ([viejoJson]) con la de [destinoJson] por `llave`: lo del destino
     * gana y del respaldo entra lo que falte. Null si alguna de las dos no se deja leer (no se
     * escribe nada y el respaldo se conserva).
     */
    fun unirPorLlave(destinoJson: String?, viejoJson: String): String? {
        fun leer(json: String?): List<CobroEnCola>? = try {
            gson.fromJson<List<CobroEnCola?>>(json ?: "[]", tipoLista)?.filterNotNull()
                ?.filter { !it.llave.isNullOrBlank() } ?: emptyList()
        } catch (e: Exception) {
            null
        }
        val destino = leer(destinoJson) ?: return null
        val viejo = leer(viejoJson) ?: return null
        val llaves = destino.map { it.llave }.toSet()
        return gson.toJson(destino + viejo.filter { it.llave !in llaves })
    }
}
