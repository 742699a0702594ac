package com.bravirel.agent.ui.alerts

import android.content.Context
import com.bravirel.agent.data.LugarLegible

/** Versión legible del lugar que trae el [mensaje] de una alerta. */
fun humanizarLugar(ctx: Context, mensaje: String) = LugarLegible.humanizar(ctx, mensaje)
