package com.bravirel.agent.ui.cobro

import android.content.Context
import android.content.Intent
import com.bravirel.agent.data.CobroEnCola
import com.bravirel.agent.data.CobrosLogica
import com.bravirel.agent.data.ConexionLogica
import com.bravirel.agent.data.Montos
import com.bravirel.agent.data.PortfolioClient
import com.bravirel.agent.data.ReciboPagoResult

/** Comparte el comprobante del pago aplicado por WhatsApp. */
fun shareReceiptWhatsApp(context: Context, recibo: ReciboPagoResult?, client: PortfolioClient) {
    val sep = "━".repeat(28)
    val b = mutableListOf(
        "🧾 *COMPROBANTE OFICIAL DE PAGO ZION*",
        sep,
        "*Recibo N°:* ${recibo?.numero ?: "—"}",
        "*Cliente:* ${recibo?.cliente?.nombre ?: client.fullName}"
    )
    // Un pago global puede cubrir varias cuotas: se listan todas las aplicadas.
    val aplicadas = recibo?.detalle.orEmpty()
    // Each applied installment is listed only when more than one was covered. With one or none,
    // the single `cuota.numero` is used, and the line is skipped if that is null.
    if (aplicadas.size > 1) {
        val total = recibo?.prestamo?.cuotasTotal ?: client.totalInstallments
        b += "*Cubre ${aplicadas.size} cuotas* (de $total):"
        for (a in aplicadas) {
            // A missing number prints as 0 and a missing amount as 0.0.
            b += "   • Cuota ${a.numero ?: 0} — ${Montos.usd(a.aplicadoUsd ?: 0.0)}"
        }
    } else {
        recibo?.cuota?.numero?.let { n ->
            val total = recibo.prestamo?.cuotasTotal ?: client.totalInstallments
            b += "*Cuota:* $n de $total"
        }
    }
    recibo?.montoLocal?.let { m -> b += "*Monto pagado:* ${Montos.conMoneda(m, recibo.moneda)}" }
    recibo?.acreditadoUsd?.let { u -> b += "*Acreditado:* ${Montos.usd(u)}" }
    recibo?.tasa?.aplicada?.let { t ->
        if (recibo.moneda != null && recibo.moneda != "USD") {
            b += "*Tasa aplicada:* ${Montos.num(t)}${recibo.tasa?.mercado?.let { " ($it)" } ?: ""}"
        }
    }
    recibo?.prestamo?.saldoRestanteUsd?.let { sr -> b += "*Saldo restante:* ${Montos.usd(sr)}" }
    recibo?.cobrador?.let { b += "*Asesor:* $it" }
    b += sep
    recibo?.firma?.let { b += "_Verificación: $it_" }
    b += "_Gracias por mantener tu cuenta al día con Zion._"

    val message = b.joinToString("\n")
    val waIntent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, message)
        // Pinning the package makes startActivity throw when WhatsApp is absent, which sends the
        // flow to the chooser below.
        `package` = "com.whatsapp"
    }
    try {
        context.startActivity(waIntent)
    } catch (_: Exception) {
        // WhatsApp no instalado: usar el selector de apps.
        val chooser = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, message) }
        context.startActivity(Intent.createChooser(chooser, "Compartir Recibo de Pago"))
    }
}

/**
 * The code comes from `llave`, so it stays stable until the official numbered receipt exists.
 */
fun shareComprobanteProvisional(context: Context, cobro: CobroEnCola, client: PortfolioClient) {
    val sep = "━".repeat(28)
    val b = mutableListOf(
        "*COMPROBANTE PROVISIONAL DE COBRO ZION*",
        sep,
        "*Código:* ${CobrosLogica.codigoProvisional(cobro.llave)}",
        "*Cliente:* ${cobro.cliente ?: client.fullName}"
    )
    // A `cuotaNumero` of zero or less means no specific installment, so the line is omitted.
    if (cobro.cuotaNumero > 0) {
        b += "*Cuota:* ${cobro.cuotaNumero} de ${client.totalInstallments}"
    }
    b += "*Monto recibido:* ${CobrosLogica.montoTexto(cobro)}"
    b += "*Hora:* ${ConexionLogica.horaLocal(cobro.cobradoAtMs)}"
    b += sep
    b += "_Este NO es el recibo oficial. El recibo numerado llega cuando el cobro se registre en el sistema de Zion._"

    val message = b.joinToString("\n")
    val whatsapp = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, message)
        `package` = "com.whatsapp"
    }
    try {
        context.startActivity(whatsapp)
    } catch (_: Exception) {
        val chooser = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, message)
        }
        context.startActivity(Intent.createChooser(chooser, "Compartir comprobante provisional"))
    }
}
