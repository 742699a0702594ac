/*
 * Nine falta kinds; declaration order fixes each constant's ordinal and natural ordering.
 */
package com.bravirel.agent.data

enum class TipoFalta {
    ALERTA_CRITICA,
    ALERTA,
    PAGO_POR_CONFIRMAR,
    CORTE_SIN_HACER,
    CORTE_POR_CERRAR,
    ENTREGA_POR_FIRMAR,
    SOBRE_EL_TOPE,
    SIN_EXPEDIENTE,
    CLIENTE_SIN_PAGAR
}
