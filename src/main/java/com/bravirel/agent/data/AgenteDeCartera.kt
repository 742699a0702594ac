package com.bravirel.agent.data

// Un/a cobrador/a de la cartera.
data class AgenteDeCartera(
    val id: String? = null,
    val nombre: String? = null,
)
