package com.bravirel.agent.data

/** Resultado de una postulacion radicada: el mensaje y el uid del agente. */
data class PostulacionRadicada(
    val mensaje: String,
    val uid: String,
    // Ruta de la foto de perfil del agente; puede ser null.
    val fotoPerfilRuta: String?
)
