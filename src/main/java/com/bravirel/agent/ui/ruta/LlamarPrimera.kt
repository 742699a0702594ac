/*
 * Callback that, when invoked, dials the visit's phone through Llamar.marcar, and does nothing
 * when telefono is null.
 */
package com.bravirel.agent.ui.ruta

import android.content.Context
import com.bravirel.agent.data.Llamar
import com.bravirel.agent.data.VisitaRuta

internal class LlamarPrimera(
    private val v: VisitaRuta,
    private val context: Context
) : () -> Unit { override fun invoke() { v.telefono?.let { Llamar.marcar(context, it) } } }
