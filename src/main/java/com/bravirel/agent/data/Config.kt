package com.bravirel.agent.data

/**
 * Dónde está el servidor. Son ajustes del arranque (propiedades del sistema `zion.supabase.url`,
 * `zion.supabase.anon_key` y `zion.reset_password_url`), para que cada instalación, prueba o
 * corrida local apunte a su servidor. Sin ellos la app quedó mal armada: leer Config lanza
 * IllegalStateException "... no configurada", que ApiClient.traducirFallo reconoce.
 */
object Config {
    val SUPABASE_URL: String = ajuste("zion.supabase.url").trimEnd('/')
    val SUPABASE_ANON_KEY: String = ajuste("zion.supabase.anon_key")
    /** Página a la que lleva el enlace del correo para restablecer la contraseña. */
    val RESET_PASSWORD_URL: String = ajuste("zion.reset_password_url")
    /** Página de la Torre que verifica el QR de la credencial (`zion.verify_url`); vacía si falta. */
    val VERIFY_URL: String = System.getProperty("zion.verify_url").orEmpty().trimEnd('/')

    private fun ajuste(clave: String): String =
        System.getProperty(clave)?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("$clave no configurada")
}
