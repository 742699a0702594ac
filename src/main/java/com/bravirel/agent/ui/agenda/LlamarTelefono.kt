package com.bravirel.agent.ui.agenda

import android.content.Context

import com.bravirel.agent.data.Llamar

/**
 * Marca el número de teléfono indicado.
 */
internal class LlamarTelefono(private val context: Context) : (String) -> Unit {
    /**
     * The number goes to Llamar.marcar unchanged, with no checks here.
     */
    override fun invoke(tel: String) {
        Llamar.marcar(context, tel)
    }
}
