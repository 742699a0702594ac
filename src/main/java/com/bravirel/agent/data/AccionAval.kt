package com.bravirel.agent.data

// Una acción del gerente sobre un gasto o una gracia, con los textos de su confirmación.
// En las gracias el aval es opinión: la decisión es del socio.
enum class AccionAval(
    val titulo: String,
    val boton: String,
    val explicacion: String,
    val notaObligatoria: Boolean,
    val etiquetaNota: String,
) {
    /**
     * The only action whose note is optional; the other three require one.
     */
    AVALAR_GASTO(
        "Avalar este gasto", "Sí, avalar",
        "Tu aval lo pasa al socio. Aprobarlo o no lo decide él: tú no apruebas.",
        false, "Nota (opcional)",
    ),
    /**
     * Unlike grace actions, this one decides the outcome.
     */
    RECHAZAR_GASTO(
        "Rechazar este gasto", "Sí, rechazar",
        "El gasto queda rechazado con tu motivo y la persona que lo cargó lo verá. El socio puede revisar tu decisión.",
        true, "Motivo del rechazo",
    ),
    AVALAR_GRACIA(
        "Avalar esta gracia", "Sí, avalar",
        "Es tu opinión: la gracia NO se aprueba hasta que el socio decida, y él verá tu nota.",
        true, "Tu nota (para el socio)",
    ),
    NO_AVALAR_GRACIA(
        "No avalar esta gracia", "Sí, no avalarla",
        "Es tu opinión: no rechaza la solicitud. La decide el socio, y él verá tu nota.",
        true, "Tu nota (para el socio)",
    );

    /**
     * True only for the two expense actions; any new constant counts as a grace action unless
     * listed here.
     */
    val esGasto: Boolean get() = this == AVALAR_GASTO || this == RECHAZAR_GASTO
}
