/*
 * Parses a payment preview JSON into a VistaPreviaPago and turns it into Spanish UI text.
 * interpretar(String) parses the text and hands the element to interpretar(JsonElement), and any
 * failure gives back an empty default preview. The text helpers then group the applied
 * installments by tipo, using "vencida", "hoy" and "adelantada", to build summary lines, advance
 * and surplus notices, and the confirm button label. No state is kept between calls.
 */
package com.bravirel.agent.ui.alerts

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.bravirel.agent.data.Montos
import java.util.Locale

object VistaPreviaPagoTexto {

    const val MAX_LISTADAS = 4

    fun interpretar(json: String?): VistaPreviaPago {
        // Null or blank input skips parsing and returns the default preview.
        if (json.isNullOrBlank()) return VistaPreviaPago()
        return try {
            interpretar(JsonParser.parseString(json))
        } catch (_: Exception) {
            VistaPreviaPago()
        }
    }

    fun interpretar(el: JsonElement?): VistaPreviaPago {
        // Anything that is not a JSON object, null included, gives back the default preview.
        val o = (el as? JsonObject) ?: return VistaPreviaPago()
        // An entry that is not an object or has no readable numero is dropped. A missing vence or
        // tipo becomes empty, and a missing usd becomes 0.0. Any other error empties the whole
        // list, but the top-level fields are still read.
        val aplica = try {
            (o.jArr("aplica")?.toList() ?: emptyList()).mapNotNull { e ->
                val c = e as? JsonObject ?: return@mapNotNull null
                CuotaAplicada(
                    numero = c.jInt("numero") ?: return@mapNotNull null,
                    vence = c.jStr("vence").orEmpty(),
                    usd = c.jDouble("usd") ?: 0.0,
                    tipo = c.jStr("tipo").orEmpty(),
                )
            }
        } catch (_: Exception) {
            emptyList()
        }
        return VistaPreviaPago(
            aplica = aplica,
            adelantaCuotas = o.jInt("adelanta_cuotas") ?: 0,
            adelantaUsd = o.jDouble("adelanta_usd") ?: 0.0,
            sobranteUsd = o.jDouble("sobrante_usd") ?: 0.0,
        )
    }

    private fun JsonObject.jArr(k: String) = get(k) as? JsonArray
    private fun JsonObject.jPrim(k: String) = get(k) as? JsonPrimitive
    private fun JsonObject.jDouble(k: String) = try { jPrim(k)?.asDouble } catch (_: Exception) { null }
    /**
     * Values are read as doubles and then truncated, so 3.9 becomes 3.
     */
    private fun JsonObject.jInt(k: String) = jDouble(k)?.toInt()
    private fun JsonObject.jStr(k: String) = try { jPrim(k)?.asString } catch (_: Exception) { null }

    // Formats with '.' as thousands separator and ',' as decimal separator.
    fun monto(v: Double): String =
        String.format(Locale.US, "%,.2f", v).replace(',', '#').replace('.', ',').replace('#', '.')

    private fun usd(v: Double) = Montos.usd(v)

    /**
     * Rounds to cents, half up; for example 2.006 becomes 200.6, then 201, then 2.01.
     */
    private fun redondo(v: Double): Double = Math.round(v * 100.0) / 100.0

    fun fechaCorta(vence: String): String {
        // Only a leading four-digit year, two-digit month and two-digit day prefix is matched and
        // turned into day/month. Any other text is returned trimmed.
        val m = Regex("^(\\d{4})-(\\d{2})-(\\d{2})").find(vence.trim()) ?: return vence.trim()
        return m.groupValues[3] + "/" + m.groupValues[2]
    }

    fun cubreVencido(v: VistaPreviaPago): Double =
        redondo(v.aplica.filter { it.tipo == "vencida" }.sumOf { it.usd })

    fun cubreHoy(v: VistaPreviaPago): Double =
        redondo(v.aplica.filter { it.tipo == "hoy" }.sumOf { it.usd })

    fun lineasResumen(v: VistaPreviaPago): List<String> = buildList {
        val vencido = cubreVencido(v)
        val hoy = cubreHoy(v)
        // The 0.004 threshold hides sums that would show as zero cents.
        if (vencido > 0.004) add("Cubre lo vencido: ${usd(vencido)}")
        if (hoy > 0.004) add("Cubre lo de hoy: ${usd(hoy)}")
    }

    fun cuotasAdelantadas(v: VistaPreviaPago): Int =
        if (v.adelantaCuotas > 0) v.adelantaCuotas
        else v.aplica.count { it.tipo == "adelantada" }

    fun avisoAdelanto(v: VistaPreviaPago): String? {
        if (!v.adelanta) return null
        val adel = v.aplica.filter { it.tipo == "adelantada" }
        val cantidad = cuotasAdelantadas(v)
        val base = "Este pago ADELANTA $cantidad cuota(s)"
        // With no itemized advanced entries, only the count and adelantaUsd are shown.
        if (adel.isEmpty()) return "$base: ${usd(v.adelantaUsd)}"
        val listadas = adel.take(MAX_LISTADAS).joinToString(" \u00b7 ") { c ->
            "cuota ${c.numero}" +
                (if (c.vence.isNotBlank()) " (vence ${fechaCorta(c.vence)})" else "") +
                " ${usd(c.usd)}"
        }
        // With six advanced entries, four are listed and " y 2 más" is appended. With four or
        // fewer, resto is not positive and nothing is appended.
        val resto = adel.size - MAX_LISTADAS
        return "$base: $listadas" + if (resto > 0) " y $resto más" else ""
    }

    fun avisoSobrante(v: VistaPreviaPago): String? =
        if (v.sobranteUsd > 0.004) "Sobran ${usd(v.sobranteUsd)}: más de lo que debe el crédito"
        else null

    fun textoBoton(cantidad: Double?, moneda: String, vista: VistaPreviaPago?): String {
        val adelanta = vista?.adelanta == true
        // A null or non-positive amount leaves the amount and currency out of the label.
        return if (cantidad != null && cantidad > 0.0) {
            (if (adelanta) "CONFIRMAR Y ADELANTAR " else "CONFIRMAR ") + "${monto(cantidad)} $moneda"
        } else if (adelanta) "CONFIRMAR Y ADELANTAR" else "CONFIRMAR PAGO"
    }
}
