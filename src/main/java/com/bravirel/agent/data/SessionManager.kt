package com.bravirel.agent.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Almacenamiento de la sesión del agente. Usa EncryptedSharedPreferences y, si el
 * cifrado no está disponible, un archivo de preferencias plano de respaldo.
 */
class SessionManager(context: Context) {

    /** false → el almacén cifrado falló; los tokens viven sólo en memoria del proceso. */
    private var cifrado: Boolean = true

    /**
     * The store is chosen once per instance; if building the encrypted store throws, cifrado stays
     * false and tokens never touch this file.
     */
    private val prefs: SharedPreferences = try {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        EncryptedSharedPreferences.create(
            context,
            "zion_agent_secure_prefs",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    } catch (e: Exception) {
        // Si el Keystore falla, se usa el archivo plano de respaldo.
        cifrado = false
        // This file is also opened in init, so its name must stay the same in both places.
        context.getSharedPreferences("zion_agent_prefs_fallback", Context.MODE_PRIVATE)
    }

    /** La contraseña nunca debe quedar guardada: se borra de ambos almacenes si existiera. */
    init {
        // Both stores are checked because either one may hold a leftover password.
        if (prefs.contains(KEY_BIO_PASSWORD)) {
            prefs.edit().remove(KEY_BIO_PASSWORD).apply()
        }
        // Without encryption this is the same file as prefs, and the earlier removal has already
        // cleared it.
        val respaldo = context.getSharedPreferences("zion_agent_prefs_fallback", Context.MODE_PRIVATE)
        if (respaldo.contains(KEY_BIO_PASSWORD)) {
            respaldo.edit().remove(KEY_BIO_PASSWORD).apply()
        }
    }

    fun saveSession(
        accessToken: String,
        refreshToken: String,
        userId: String,
        email: String,
        fullName: String,
        role: String,
        agentId: String?,
        authUserId: String? = null
    ) {
        // Saving goes through guardarTokens so that, without encryption, tokens stay in memory;
        // here the write is asynchronous, unlike updateTokens.
        guardarTokens(accessToken, refreshToken, aplicarAlInstante = false)
        // A new login drops the fingerprint refresh kept by clearSession; a null agentId or
        // authUserId removes that key.
        prefs.edit()
            .remove(KEY_BIO_REFRESH)
            .putString(KEY_USER_ID, userId)
            .putString(KEY_USER_EMAIL, email)
            .putString(KEY_USER_FULL_NAME, fullName)
            .putString(KEY_USER_ROLE, role)
            .putString(KEY_AGENT_ID, agentId)
            .putString(KEY_AUTH_USER_ID, authUserId)
            .apply()
    }

    fun getAccessToken(): String? =
        if (cifrado) prefs.getString(KEY_ACCESS_TOKEN, null) else accesoEnMemoria

    fun getRefreshToken(): String? =
        if (cifrado) prefs.getString(KEY_REFRESH_TOKEN, null) else refrescoEnMemoria

    /** Con cifrado guarda el par de tokens en prefs (commit síncrono si [aplicarAlInstante]);
     *  sin cifrado los deja en memoria y borra cualquier copia en el archivo plano. */
    private fun guardarTokens(accessToken: String, refreshToken: String, aplicarAlInstante: Boolean) {
        if (cifrado) {
            val editor = prefs.edit()
                .putString(KEY_ACCESS_TOKEN, accessToken)
                .putString(KEY_REFRESH_TOKEN, refreshToken)
            // commit blocks until the rotated pair is written; apply returns before the write
            // finishes.
            if (aplicarAlInstante) editor.commit() else editor.apply()
        } else {
            accesoEnMemoria = accessToken
            refrescoEnMemoria = refreshToken
            // Removes any token copy already left in the plain file.
            prefs.edit().remove(KEY_ACCESS_TOKEN).remove(KEY_REFRESH_TOKEN).apply()
        }
    }

    fun setFranquicia(nombre: String?, ciudad: String?) {
        prefs.edit()
            .putString("franquicia_nombre", nombre)
            .putString("franquicia_ciudad", ciudad)
            .apply()
    }

    /** ¿Ya se mandó la notificación de esta alerta? */
    fun yaNotificada(id: String): Boolean =
        prefs.getStringSet(KEY_ALERTAS_NOTIFICADAS, emptySet())?.contains(id) == true

    /** Marca la alerta como ya notificada. Acota el conjunto a 200 IDs. */
    fun marcarComoNotificada(id: String) {
        // A copy is needed because the set returned by getStringSet must not be modified.
        val viejo = prefs.getStringSet(KEY_ALERTAS_NOTIFICADAS, emptySet())
            ?.toMutableSet() ?: mutableSetOf()
        viejo.add(id)
        // After adding, at most 201 IDs exist; at 201 one is dropped, chosen by the set's
        // iteration order, so 200 are saved.
        val acotado = if (viejo.size > 200) viejo.toList().takeLast(200).toSet() else viejo
        prefs.edit().putStringSet(KEY_ALERTAS_NOTIFICADAS, acotado).apply()
    }

    /** ¿Esta alerta ya sonó? */
    fun yaSono(id: String): Boolean =
        prefs.getStringSet(KEY_ALERTAS_SONADAS, emptySet())?.contains(id) == true

    /** Marca la alerta como ya sonada. Misma acotación que las notificadas. */
    fun marcarComoSonada(id: String) {
        val viejo = prefs.getStringSet(KEY_ALERTAS_SONADAS, emptySet())
            ?.toMutableSet() ?: mutableSetOf()
        viejo.add(id)
        // Same limit: 201 entries are cut to 200.
        val acotado = if (viejo.size > 200) viejo.toList().takeLast(200).toSet() else viejo
        prefs.edit().putStringSet(KEY_ALERTAS_SONADAS, acotado).apply()
    }

    fun getFranquiciaNombre(): String? = prefs.getString("franquicia_nombre", null)
    fun getFranquiciaCiudad(): String? = prefs.getString("franquicia_ciudad", null)

    fun updateTokens(accessToken: String, refreshToken: String) {
        guardarTokens(accessToken, refreshToken, aplicarAlInstante = true)
    }

    fun getUserId(): String? = prefs.getString(KEY_USER_ID, null)

    fun getUserEmail(): String? = prefs.getString(KEY_USER_EMAIL, null)

    fun getUserFullName(): String? = prefs.getString(KEY_USER_FULL_NAME, null)

    fun getUserRole(): String? = prefs.getString(KEY_USER_ROLE, null)

    fun getAgentId(): String? = prefs.getString(KEY_AGENT_ID, null)

    fun getAuthUserId(): String? = prefs.getString(KEY_AUTH_USER_ID, null)

    fun isAgent(): Boolean = getUserRole() == "agent"

    fun isSupervisor(): Boolean = getUserRole() == "supervisor"

    /**
     * Without encryption the token lives only in memory, so after the process restarts this
     * returns false. A stored role other than agent or supervisor also counts as logged out.
     */
    fun isLoggedIn(): Boolean {
        val token = getAccessToken()
        val role = getUserRole()
        return !token.isNullOrBlank() && (role == "agent" || role == "supervisor")
    }

    fun isSolarMode(): Boolean = prefs.getBoolean(KEY_SOLAR_MODE, false)

    fun setSolarMode(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_SOLAR_MODE, enabled).apply()
    }

    /** Estado del turno, persistido para que sobreviva al proceso. */
    fun isShiftActive(): Boolean = prefs.getBoolean(KEY_SHIFT_ACTIVE, false)

    fun setShiftActive(active: Boolean) {
        prefs.edit().putBoolean(KEY_SHIFT_ACTIVE, active).apply()
    }

    // ─── Acceso con Huella (biometría) ───

    fun isBiometricEnabled(): Boolean = cifrado && prefs.getBoolean(KEY_BIOMETRIC_ENABLED, false)

    /**
     * Always false without encryption, because isBiometricEnabled requires cifrado.
     */
    fun hasBiometricCredentials(): Boolean {
        if (!isBiometricEnabled()) return false
        return !getSavedBioEmail().isNullOrBlank() && !getBiometricRefresh().isNullOrBlank()
    }

    fun saveBiometricCredentials(email: String) {
        // Without encryption nothing is stored, so fingerprint access stays off.
        if (!cifrado) return
        prefs.edit()
            .putBoolean(KEY_BIOMETRIC_ENABLED, true)
            .putString(KEY_BIO_EMAIL, email)
            .apply()
    }

    fun getBiometricEmail(): String? = getSavedBioEmail()

    /** Refresh token guardado para el acceso con huella. */
    fun getBiometricRefresh(): String? = prefs.getString(KEY_BIO_REFRESH, null)

    /** Olvida el refresh token guardado para la huella. */
    fun olvidarHuella() {
        // The flag and email remain; hasBiometricCredentials is false until clearSession stores a
        // refresh again.
        prefs.edit()
            .remove(KEY_BIO_REFRESH)
            .apply()
    }

    fun getSavedBioEmail(): String? = prefs.getString(KEY_BIO_EMAIL, null)

    /** Borra la sesión conservando el modo solar y la configuración de huella; si la
     *  huella está activa, el refresh token actual queda como refresh de la huella. */
    fun clearSession() {
        // Everything kept is read before clear(), which wipes every key.
        val modoSolar = isSolarMode()
        val huellaActiva = isBiometricEnabled()
        val bioEmail = getSavedBioEmail()
        // Read before the in-memory tokens are nulled; without encryption huellaActiva is false,
        // so this is null.
        val bioRefresh = if (huellaActiva) getRefreshToken() else null
        accesoEnMemoria = null
        refrescoEnMemoria = null
        prefs.edit().clear().apply()
        // A null bioEmail or bioRefresh removes its key instead of storing a value.
        prefs.edit()
            .putBoolean(KEY_SOLAR_MODE, modoSolar)
            .putBoolean(KEY_BIOMETRIC_ENABLED, huellaActiva)
            .putString(KEY_BIO_EMAIL, bioEmail)
            .putString(KEY_BIO_REFRESH, bioRefresh)
            .apply()
    }

    // Los llamadores leen la sesión como propiedades; cada una usa la función de arriba.
    val accessToken: String? @JvmName("accessToken") get() = getAccessToken()
    val refreshToken: String? @JvmName("refreshToken") get() = getRefreshToken()
    val userId: String? @JvmName("userId") get() = getUserId()
    val userEmail: String? @JvmName("userEmail") get() = getUserEmail()
    val userFullName: String? @JvmName("userFullName") get() = getUserFullName()
    val userRole: String? @JvmName("userRole") get() = getUserRole()
    val agentId: String? @JvmName("agentId") get() = getAgentId()
    val authUserId: String? @JvmName("authUserId") get() = getAuthUserId()
    val franquiciaNombre: String? @JvmName("franquiciaNombre") get() = getFranquiciaNombre()
    val franquiciaCiudad: String? @JvmName("franquiciaCiudad") get() = getFranquiciaCiudad()
    val isSupervisor: Boolean @JvmName("esSupervisor") get() = isSupervisor()
    val isLoggedIn: Boolean @JvmName("haySesion") get() = isLoggedIn()
    val isBiometricEnabled: Boolean @JvmName("huellaActiva") get() = isBiometricEnabled()
    var isSolarMode: Boolean
        @JvmName("modoSolar") get() = isSolarMode()
        @JvmName("ponerModoSolar") set(valor) = setSolarMode(valor)

    /**
     * The companion holds the in-memory tokens, so every SessionManager in the process shares one
     * pair and it is lost when the process ends.
     */
    companion object {
        /**
         * These strings are the stored key names; renaming one orphans data already saved under
         * it.
         */
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_USER_EMAIL = "user_email"
        private const val KEY_USER_FULL_NAME = "user_full_name"
        private const val KEY_USER_ROLE = "user_role"
        private const val KEY_AGENT_ID = "agent_id"
        private const val KEY_AUTH_USER_ID = "auth_user_id"
        private const val KEY_SHIFT_ACTIVE = "shift_active"

        // Clave sólo para borrar restos: la contraseña nunca se escribe.
        private const val KEY_BIO_PASSWORD = "bio_password"
        /**
         * These three bio keys and KEY_SOLAR_MODE are restored by clearSession; any key added here
         * is wiped unless it is added there too.
         */
        private const val KEY_BIOMETRIC_ENABLED = "biometric_enabled"
        private const val KEY_BIO_EMAIL = "bio_email"
        private const val KEY_BIO_REFRESH = "bio_refresh_token"

        private const val KEY_SOLAR_MODE = "solar_mode"

        private const val KEY_ALERTAS_NOTIFICADAS = "alertas_ya_notificadas"
        private const val KEY_ALERTAS_SONADAS = "alertas_que_ya_sonaron"

        // Tokens en memoria cuando el almacén cifrado no está disponible.
        @Volatile
        private var accesoEnMemoria: String? = null

        @Volatile
        private var refrescoEnMemoria: String? = null
    }
}
