package com.bravirel.agent.data

// Un cobro cargado que viaja por la cola.
data class CobroEnCola(
    // Identidad del cobro en la cola.
    val llave: String,
    val dueno: String? = null,
    val agentId: String? = null,
    val cuotaId: String? = null,
    val clienteId: String? = null,
    val cliente: String? = null,
    val cuotaNumero: Int = 0,
    // El monto y la moneda como se pagaron.
    val monto: Double = 0.0,
    val moneda: String? = null,
    val montoUsdEstimado: Double? = null,
    val forma: String? = null,
    val referencia: String? = null,
    val cobradoAtMs: Long = 0,
    val elapsedMs: Long = 0,
    val tasaVista: Double? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val estado: String? = null,
    val diferido: Boolean = false,
    val motivo: String? = null,
    val intentos: Int = 0,
    val proximoIntentoMs: Long = 0,
    val anotado: Boolean = false,
    val revisar: Boolean = false,
    val paymentId: String? = null,
    val recibo: String? = null,
    // Avisos locales ya disparados.
    val asentadoAvisado: Boolean = false,
    val rechazoAvisado: Boolean = false,
    val visto: Boolean = false,
    val terminadoMs: Long = 0,
    val relojMovido: Boolean = false,
    val avisoIntentos: Int = 0
)
