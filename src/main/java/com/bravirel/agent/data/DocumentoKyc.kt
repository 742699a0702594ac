/*
 * Lists the KYC documents, each with the tipo string used to identify it and flags for how its
 * photo may be captured.
 */
package com.bravirel.agent.data

// Los documentos del kit KYC.
enum class DocumentoKyc(val tipo: String, val permiteGaleria: Boolean, val camaraFrontal: Boolean) {
    CEDULA_FRENTE("cedula-frente", permiteGaleria = false, camaraFrontal = false),
    CEDULA_REVERSO("cedula-reverso", permiteGaleria = false, camaraFrontal = false),
    /**
     * Selfie and profile use the front camera.
     */
    SELFIE("selfie", permiteGaleria = false, camaraFrontal = true),
    PERFIL("perfil", permiteGaleria = false, camaraFrontal = true),
    /**
     * This is the only document that allows a gallery pick.
     */
    RECIBO("recibo-servicios", permiteGaleria = true, camaraFrontal = false),
}
