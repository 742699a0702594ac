package com.bravirel.agent.data

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Implementación de [AlmacenClaves] sobre un archivo propio de
 * preferencias cifradas (`zion_agent_copia_sin_conexion`). Si no se
 * puede abrir el almacén cifrado, las lecturas devuelven null y las
 * escrituras se ignoran.
 */
class AlmacenCopiaPrefs(context: Context) : AlmacenClaves {
    private val cifrado: SharedPreferences? = try {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            "zion_agent_copia_sin_conexion",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    } catch (e: Exception) {
        // Stays null for this instance's lifetime; opening is never retried.
        null
    }

    override fun leer(clave: String): String? = cifrado?.getString(clave, null)

    override fun escribir(clave: String, valor: String?) {
        val editor = cifrado?.edit() ?: return
        // A null value removes the key, so a later read returns null as for a key never written.
        if (valor == null) editor.remove(clave) else editor.putString(clave, valor)
        // apply() persists in the background; reads in this process see the new value at once.
        editor.apply()
    }
}
