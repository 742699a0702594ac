package com.bravirel.agent.ui.guia

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Una sección de la guía: icono, título, la línea de [resumen] y los bloques de su [cuerpo].
 * [destacada] marca las secciones que se resaltan.
 */
internal data class Seccion(
  val icono: ImageVector,
  val titulo: String,
  val resumen: String,
  val cuerpo: List<Bloque>,
  val destacada: Boolean = false,
)
