package com.bravirel.agent.ui.login

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

import com.bravirel.agent.data.LimpiezaTemporales

/** Vacía el caché del expediente al salir de la pantalla. */
internal class VaciarExpedienteOnDispose(private val context: Context) : DisposableEffectResult {
    /**
     * This runs whenever the effect is disposed, so the cache is also emptied when leaving without
     * submitting.
     */
    override fun dispose() { LimpiezaTemporales.vaciarExpediente(context) }
}
