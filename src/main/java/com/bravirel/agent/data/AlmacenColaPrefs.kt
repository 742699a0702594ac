package com.bravirel.agent.data

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

// Persistencia de la cola: EncryptedSharedPreferences con escritura
// sincrona (commit, no apply). Si [create] falla, cae a un respaldo en texto
// en vez de tirar la app.
class AlmacenColaPrefs(context: Context) : AlmacenClaves {

    private val respaldo: SharedPreferences =
        context.getSharedPreferences("zion_agent_cola_cobros_fallback", Context.MODE_PRIVATE)

    /**
     * Null when creating the key or file throws; prefs then uses the plaintext fallback.
     */
    private val cifrado: SharedPreferences? = try {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            "zion_agent_cola_cobros",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    } catch (e: Exception) {
        null
    }

    /**
     * Every read and write uses the encrypted store whenever it exists.
     */
    private val prefs: SharedPreferences get() = cifrado ?: respaldo

    override fun leer(clave: String): String? {
        // Si la cola quedo en el respaldo, se recupera hacia cifrado con fusion por id.
        cifrado?.let { destino -> rescatarDelRespaldo(destino, clave) }
        return prefs.getString(clave, null)
    }

    private fun rescatarDelRespaldo(destino: SharedPreferences, clave: String) {
        // Nothing to rescue without the key; a null merge leaves both stores unchanged.
        val textoViejo = respaldo.getString(clave, null) ?: return
        val unido = ColaLogica.unirPorLlave(destino.getString(clave, null), textoViejo)
            ?: return
        // Borrar del respaldo solo confirmado al escribir, para no perder la cola
        // si la escritura falla.
        if (destino.edit().putString(clave, unido).commit()) respaldo.edit().remove(clave).commit()
    }

    override fun escribir(clave: String, valor: String?) {
        val editor = prefs.edit()
        if (valor == null) editor.remove(clave) else editor.putString(clave, valor)
        // Synchronous, so this blocks until the disk write finishes or fails.
        editor.commit()
    }
}
