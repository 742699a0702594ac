package com.bravirel.agent.data

// Superficie minima de almacenamiento clave-valor.
interface AlmacenClaves {
    /**
     * A null valor removes the key in AlmacenColaPrefs.
     */
    fun escribir(clave: String, valor: String?)
    fun leer(clave: String): String?
}
