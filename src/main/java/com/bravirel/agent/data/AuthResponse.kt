package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/** Respuesta de /auth/v1/token: el par de tokens y el usuario de autenticación. */
data class AuthResponse(
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("refresh_token") val refreshToken: String,
    val user: Usuario,
) {
    data class Usuario(val id: String)
}
