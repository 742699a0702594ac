/*
 * Immutable record pairing an AccionAval with an id, a subject and optional detail text.
 */
package com.bravirel.agent.ui.supervisor

import com.bravirel.agent.data.AccionAval

internal data class AccionPendiente(
  val accion: AccionAval,
  val id: String,
  val sujeto: String,
  val detalle: String?,
)
