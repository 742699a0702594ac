/*
 * Builds a fixed list of four sample ActivoMio records whose timestamps are computed backwards
 * from a caller-supplied epoch-millisecond "now", so the sample stays recent whenever it is
 * generated. A private helper turns day and hour offsets into instant strings, and generar calls
 * it for every entregado, vencimiento and devueltoEn value. The samples mix phones and
 * motorcycles. Two leave devueltoPor unset, while the other two close with "devuelto" and
 * "robado". One record has a null vencimiento.
 */
package com.bravirel.agent.data

import java.time.Instant

/** Datos DE EJEMPLO (ficticios) de activos con entregas y devoluciones. */
object EjemploActivos {

    /**
     * Subtracts dias × 86,400,000 ms and horas × 3,600,000 ms from ahoraMs, then formats the
     * result with Instant.toString in UTC with a trailing Z. For example, ahoraMs = 0 and dias = 1
     * give "1969-12-31T00:00:00Z". A negative horas moves the result forward, so hace(t, 40, horas
     * = -1) is one hour later than hace(t, 40). That is why each vencimiento lands one to three
     * hours after its matching entregado.
     */
    private fun hace(ahoraMs: Long, dias: Long, horas: Long = 0): String =
        Instant.ofEpochMilli(ahoraMs - dias * 86_400_000L - horas * 3_600_000L).toString()

    /** Las fechas se calculan en días (y horas) hacia atrás desde ahoraMs. */
    fun generar(ahoraMs: Long): List<ActivoMio> = listOf(
        ActivoMio(
            id = "ej-a1", tipo = "telefono",
            codigo = "356938035643809", marca = "Samsung", modelo = "Galaxy A14", color = "negro",
            entregado = hace(ahoraMs, 40), nombreAsignado = "Luisa Rojas",
            notas = "Sin golpes, con cargador y funda",
            vencimiento = hace(ahoraMs, 40, horas = -1),
            esEquipoCobro = true,
            fotoDelSistema = true,
            detallePropio = "Para usar la app de cobranza",
        ),
        ActivoMio(
            id = "ej-a2", tipo = "moto",
            codigo = "AB123CD", marca = "Honda", modelo = "CG 150", color = "roja",
            entregado = hace(ahoraMs, 1), nombreAsignado = "Carlos Méndez",
            notas = "Un rayón en el guardabarros izquierdo, tanque lleno",
            valorUsd = 12500.0, vencimiento = null, esEquipoCobro = true,
            fotoDelSistema = false,
        ),
        ActivoMio(
            id = "ej-a3", tipo = "telefono",
            codigo = "490154203237518", marca = "Xiaomi", modelo = "Redmi 9A", color = "gris",
            entregado = hace(ahoraMs, 120), nombreAsignado = "Luisa Rojas",
            notas = "Pantalla nueva",
            vencimiento = hace(ahoraMs, 120, horas = -2),
            esEquipoCobro = false, devueltoPor = "devuelto",
            devueltoEn = hace(ahoraMs, 30),
            fotoDelSistema = true,
            quienEsAhora = "Carlos Méndez", estadoDevolucion = "Buen estado, con su cargador",
        ),
        ActivoMio(
            id = "ej-a4", tipo = "moto",
            codigo = "XY987ZW", marca = "Yamaha", modelo = "FZ 150", color = "azul",
            entregado = hace(ahoraMs, 200), nombreAsignado = "Carlos Méndez",
            notas = "Como nueva",
            valorUsd = 800.0, vencimiento = hace(ahoraMs, 200, horas = -3),
            esEquipoCobro = false, devueltoPor = "robado",
            devueltoEn = hace(ahoraMs, 75),
            fotoDelSistema = false,
            quienEsAhora = "Carlos Méndez",
            denuncia = "Se la robaron frente a la oficina. Denuncia número 0000 (ejemplo).",
        ),
    )
}
