package com.bravirel.agent.data

/** "Lo que falta": lo que cada asesor del equipo tiene pendiente, y sus textos. */
object LoQueFalta {

    /** Lo que espera al supervisor (pago, corte o entrega) pasa a urgente tras un día esperando. */
    private const val ESPERA_MAX_MS = 24 * 60 * 60 * 1000L

    /**
     * Una tarjeta por asesor con algo pendiente, sacado de las alertas sin atender, los pagos
     * reportados, los cortes, los datos de cada cobrador y sus clientes sin pagar. Un pago
     * reportado sale una sola vez: su alerta no se repite; si los pagos no se pudieron leer
     * (null), queda su alerta. Las urgentes van primero, luego la que más rojas tiene y, a
     * igualdad, la que lleva más tiempo esperando; dentro de cada una, lo rojo arriba.
     */
    fun armar(
        cobradores: List<CobradorDelEquipo>,
        alertas: List<AgentAlert>,
        cortes: List<AsesorCortes>,
        pagosPendientes: List<PagoReportado>?,
        nowMs: Long,
        clientesEnFalta: List<ClienteEnFalta>,
    ): List<TarjetaAsesor> {
        val filas = linkedMapOf<String, MutableList<FilaFalta>>()
        fun anotar(agentId: String?, f: FilaFalta) {
            if (agentId != null) filas.getOrPut(agentId) { mutableListOf() } += f
        }
        fun alSupervisor(desde: String?) =
            if (aMs(desde)?.let { nowMs - it > ESPERA_MAX_MS } == true) Gravedad.ROJO else Gravedad.AMBAR

        val alertasDePagos = pagosPendientes.orEmpty().mapNotNull { it.alertId }.toSet()
        alertas.filter { it.atendida != true && it.id !in alertasDePagos }.forEach { a ->
            val critica = a.severity == "critical"
            anotar(a.agentId, FilaFalta(
                if (critica) TipoFalta.ALERTA_CRITICA else TipoFalta.ALERTA, a.title ?: "Alerta", a.message,
                if (critica) Gravedad.ROJO else Gravedad.AMBAR, a.createdAt,
                a.cliente, telefonoLimpio(a.telefono) ?: telefonoLimpio(a.telefonoAlterno), a.metadata?.alertId,
            ))
        }
        pagosPendientes.orEmpty().forEach { p ->
            val agente = alertas.find { it.id == p.alertId }?.agentId
                ?: clientesEnFalta.find { it.clientId == p.clientId }?.agentId
            anotar(agente, FilaFalta(
                TipoFalta.PAGO_POR_CONFIRMAR, "Pago reportado por confirmar",
                "${Montos.conMoneda(p.monto, p.moneda)} por ${p.formaTexto}", alSupervisor(p.reportadoAt), p.reportadoAt,
                p.cliente, telefonoLimpio(p.telefono),
            ))
        }
        cortes.forEach { ac ->
            if (CortesLogica.loResuelveElAsesor(ac.estado)) anotar(ac.agentId, FilaFalta(
                TipoFalta.CORTE_SIN_HACER, "Debe su corte del ${CortesLogica.diaCorto(ac.estado?.diaPendiente)}",
                ac.zPedidoPendiente?.let { CierreCorteLogica.textoPedidoPendiente(it) }, Gravedad.ROJO, null,
            ))
            ac.porCerrar.orEmpty().forEach { c ->
                anotar(ac.agentId, FilaFalta(
                    TipoFalta.CORTE_POR_CERRAR, "Corte ${CortesLogica.tipo(c.tipo)} del ${CortesLogica.diaCorto(c.dia)} por cerrar",
                    CierreCorteLogica.renglon(c), alSupervisor(c.enviadoAt), c.enviadoAt,
                ))
            }
        }
        // Una entrega que va con un corte por cerrar ya sale en ese corte.
        val entregasDeCortes = CortesLogica.entregasDeCortes(cortes)
        cobradores.forEach { c ->
            c.entregaPendiente?.takeIf { it.deliveryId !in entregasDeCortes }?.let { e ->
                anotar(c.agentId, FilaFalta(
                    TipoFalta.ENTREGA_POR_FIRMAR, "Entrega de efectivo por firmar",
                    "Declaró ${Montos.usd(e.declaradoUsd)}" + if (e.fueraDeHora) " fuera de hora" else "",
                    alSupervisor(e.declaradoAt), e.declaradoAt,
                ))
            }
            if (c.sobreElTope) anotar(c.agentId, FilaFalta(
                TipoFalta.SOBRE_EL_TOPE, "Pasó su tope de caja",
                "Lleva ${Montos.usd(c.efectivoEnManoUsd)}; su tope es ${Montos.usd(c.topeCajaUsd)}", Gravedad.ROJO, null,
            ))
            if (!c.expedienteCompleto) anotar(c.agentId, FilaFalta(
                TipoFalta.SIN_EXPEDIENTE, "Expediente incompleto", null, Gravedad.AMBAR, null,
            ))
        }
        clientesEnFalta.forEach { cl ->
            val rojo = cl.semaforo == "rojo" || cl.debeBloquear || cl.compromisoVencido
            anotar(cl.agentId, FilaFalta(
                TipoFalta.CLIENTE_SIN_PAGAR, "Cliente sin pagar",
                listOf(
                    HistorialLogica.plural(cl.cuotasVencidas, "cuota vencida", "cuotas vencidas"),
                    HistorialLogica.usd(cl.montoVencidoUsd),
                    HistorialLogica.plural(cl.diasAtraso, "día de atraso", "días de atraso"),
                ).joinToString(" · "),
                if (rojo) Gravedad.ROJO else Gravedad.AMBAR, null,
                cl.cliente, telefonoLimpio(cl.telefono) ?: telefonoLimpio(cl.telefonoAlterno),
            ))
        }

        val porId = cobradores.associateBy { it.agentId }
        return filas.map { (id, fs) ->
            val c = porId[id]
            val a = alertas.find { it.agentId == id }
            val rojas = fs.count { it.gravedad == Gravedad.ROJO }
            TarjetaAsesor(
                id, c?.nombre ?: a?.cobrador ?: "", telefonoLimpio(c?.telefono ?: a?.telefonoCobrador),
                if (rojas > 0) Gravedad.ROJO else Gravedad.AMBAR,
                fs.sortedWith(compareBy({ it.gravedad }, { it.tipo }, { aMs(it.desde) ?: Long.MAX_VALUE })),
                c?.esDeMiEquipo ?: false, rojas, fs.mapNotNull { aMs(it.desde) }.minOrNull(),
            )
        }.sortedWith(compareBy({ it.gravedad }, { -it.rojas }, { it.masViejaMs ?: Long.MAX_VALUE }))
    }

    /** El instante ISO (con offset o Z) en ms, o null si no vino o no se deja leer. */
    fun aMs(iso: String?): Long? = ActivosLogica.instante(iso)

    /** Solo los dígitos (y el + inicial); null si no queda ningún dígito. */
    fun telefonoLimpio(telefono: String?): String? {
        val t = telefono?.trim() ?: return null
        val digitos = t.filter { it.isDigit() }
        if (digitos.isEmpty()) return null
        return if (t.startsWith("+")) "+$digitos" else digitos
    }

    /** "ahora mismo" · "hace 12 min" · "hace 3 h" · "hace 2 días"; "" si no hay fecha. */
    fun textoHace(iso: String?, ahoraMs: Long): String {
        val ms = aMs(iso) ?: return ""
        val min = (ahoraMs - ms) / 60_000
        return when {
            min < 1 -> "ahora mismo"
            min < 60 -> "hace $min min"
            min < 24 * 60 -> "hace ${min / 60} h"
            min < 48 * 60 -> "hace 1 día"
            else -> "hace ${min / (24 * 60)} días"
        }
    }
}
