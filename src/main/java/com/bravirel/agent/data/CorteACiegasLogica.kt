package com.bravirel.agent.data

import java.time.ZoneId
import kotlin.math.abs

/**
 * Lógica pura del corte a ciegas: el vendedor escribe el efectivo que contó, lo confirma
 * y recibe el resultado del corte ya calculado.
 */
object CorteACiegasLogica {

    /** Instrucción genérica de cierre de caja. */
    const val ESCRIBE_LO_CONTADO = "Escribe el efectivo que contaste (0 si no tienes)."

    sealed class Accion {
        data class Enviar(val monto: Double) : Accion()
        data class PedirConfirmacion(val monto: Double) : Accion()
        data class Error(val mensaje: String) : Accion()
    }

    /**
     * Decide qué hacer al pulsar el botón del formulario.
     * 1) Campo vacío o monto ilegible → error.
     * 2) El monto coincide en centavos con el ya confirmado → enviar.
     * 3) Si no → pedir confirmación de ese monto.
     */
    fun alPulsar(texto: String, confirmado: Double?): Accion {
        // Blank text is checked before parsing, so an empty field gets the general instruction
        // rather than the "can't read that amount" error.
        if (texto.isBlank()) return Accion.Error(ESCRIBE_LO_CONTADO)
        val m = MontoEscrito.leer(texto) ?: return Accion.Error(
            "No entiendo ese monto. Escríbelo sin puntos de miles: 50000 o, con centavos, 125,50."
        )
        // Comparing in cents makes "125,5" and "125,50" count as the same amount. With no
        // confirmed amount there is never a match, so the first press always asks for
        // confirmation.
        val coincide = confirmado != null && centavos(confirmado) == centavos(m)
        return if (coincide) Accion.Enviar(m) else Accion.PedirConfirmacion(m)
    }

    /**
     * Ante un cambio del campo de contar, conserva el monto confirmado solo si el texto nuevo
     * sigue valiendo lo mismo en centavos.
     */
    fun confirmadoTrasCambio(textoNuevo: String, confirmado: Double?): Double? {
        // Unreadable text drops the confirmation. A matching text keeps the originally confirmed
        // value, not the newly read one.
        val nuevo = MontoEscrito.leer(textoNuevo) ?: return null
        return if (confirmado != null && centavos(confirmado) == centavos(nuevo)) confirmado else null
    }

    /** Texto del botón según el estado. */
    fun textoBoton(confirmado: Double?, enviando: Boolean): String =
        if (enviando) "Enviando…"
        else if (confirmado == null) "Continuar"
        else "Confirmar: conté ${Montos.usd(confirmado)}"

    /** Paso de confirmación: el monto exacto que se va a enviar. */
    fun textoConfirmacion(monto: Double): String =
        "Vas a enviar que contaste ${Montos.usd(monto)}. Después de enviarlo no se puede cambiar. " +
            "Si no es lo que contaste, corrige el monto."

    /** Resumen sin montos: cantidad de cobros y desde cuándo. */
    fun resumenSinMontos(r: ResumenCorte?): String {
        // With no summary, the text reads as zero charges.
        val n = r?.cobros?.cantidad ?: 0
        val cobros = if (n == 1) "1 cobro" else "$n cobros"
        return "$cobros desde ${r?.desdeLocal?.takeIf { it.isNotBlank() } ?: "tu último corte"}."
    }

    /** Diferencia que vino en el resultado; si no vino, la de contado contra sistema. */
    fun diferencia(r: ResultadoCorte): Double? =
        r.diferenciaUsd ?: CortesLogica.diferencia(r.efectivoContadoUsd, r.efectivoSistemaUsd)

    enum class Tono { CUADRA, SOBRANTE, FALTANTE, SIN_DATO }

    /** Tarjeta con el resultado del corte: título, líneas de detalle y mensaje opcional. */
    data class TarjetaResultado(
        val tono: Tono,
        val titulo: String,
        val lineas: List<String>,
        val mensaje: String?
    )

    /** Arma la tarjeta del resultado del corte; null si no hay resultado. */
    fun tarjetaResultado(r: ResultadoCorte?): TarjetaResultado? {
        if (r == null) return null
        val dif = diferencia(r)
        val tono = tono(r.resultado, dif)
        val tipo = CortesLogica.tipo(r.tipo)
        val titulo = when (tono) {
            Tono.CUADRA -> "Tu corte $tipo cuadra"
            // The amount is shown without a sign because the title already says surplus. If there
            // is no difference, the reported surplus is used, then zero.
            Tono.SOBRANTE -> "Te sobran ${Montos.usd(abs(dif ?: r.sobranteUsd ?: 0.0))}"
            Tono.FALTANTE -> "Te faltan ${Montos.usd(abs(dif ?: 0.0))}"
            Tono.SIN_DATO -> "Corte $tipo enviado"
        }
        val lineas = buildList {
            r.efectivoContadoUsd?.let { add("Contaste: ${Montos.usd(it)}") }
            r.efectivoSistemaUsd?.let { add("El sistema dice: ${Montos.usd(it)}") }
            // The difference line appears only when a difference exists and the tone came from
            // real data.
            if (dif != null && tono != Tono.SIN_DATO) add("Diferencia: ${conSigno(dif)}")
        }
        return TarjetaResultado(tono, titulo, lineas, r.mensaje?.takeIf { it.isNotBlank() })
    }

    /** Texto del aviso de corte Z pedido; null si no hay pedido. */
    fun textoPedidoZ(p: PedidoZ?, zona: ZoneId = ZoneId.systemDefault()): String? {
        if (p == null) return null
        // If the time can't be formatted or is blank, the date phrase is left out.
        val cuando = CortesLogica.fechaHoraLocal(p.pedidoAt, zona)?.takeIf { it.isNotBlank() }
        val fecha = cuando?.let { " el $it" } ?: ""
        val motivo = p.motivo?.trim()?.takeIf { it.isNotEmpty() }?.let { " Motivo: «$it»." } ?: ""
        return "${quienPidio(p)} te pidió un corte Z$fecha.$motivo " +
            "Tu próximo corte sale Z, con el resumen de tu semana."
    }

    /** Nombre de quien pidió el Z; si no vino, se dice el rol. */
    fun quienPidio(p: PedidoZ): String =
        p.pedidoPor?.takeIf { it.isNotBlank() }
            ?: if (p.pedidoPorRol == "socio") "El socio" else "Tu supervisor"

    /**
     * This uses the same half-cent band as the tone, so a tiny difference shows as zero with no
     * sign.
     */
    fun conSigno(v: Double): String = when {
        v >= 0.005 -> "+${Montos.usd(v)}"
        // This uses the Unicode minus sign, followed by the absolute value.
        v <= -0.005 -> "−${Montos.usd(-v)}"
        else -> Montos.usd(0.0)
    }

    /**
     * Resultado → tono. Usa el `resultado` del corte si se reconoce; si no, cae a la diferencia
     * con una banda de medio centavo.
     */
    fun tono(resultado: String?, diferencia: Double?): Tono = when (resultado) {
        "cuadra" -> Tono.CUADRA
        "sobrante" -> Tono.SOBRANTE
        "faltante" -> Tono.FALTANTE
        else -> when {
            // Differences strictly between −0.005 and 0.005 count as balanced. For example, 0.004
            // gives CUADRA and −0.005 gives FALTANTE.
            diferencia == null -> Tono.SIN_DATO
            diferencia >= 0.005 -> Tono.SOBRANTE
            diferencia <= -0.005 -> Tono.FALTANTE
            else -> Tono.CUADRA
        }
    }

    /** Monto → centavos redondeados, para comparar montos escritos de distinta forma. */
    private fun centavos(v: Double): Long = Math.round(v * 100.0)
}
