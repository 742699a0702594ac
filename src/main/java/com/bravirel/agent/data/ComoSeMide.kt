package com.bravirel.agent.data

/** Un componente del puntaje del nivel y cómo se mide. */
data class ComoSeMide(val nombre: String? = null, val texto: String? = null)
