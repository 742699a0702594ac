package com.bravirel.agent.ui.comun

/**
 * Índices de las pestañas de la barra inferior.
 */
object Pestanas {
  /** "Mi ruta" o "Equipo", según quién entra. Es la pestaña 0 cuando se entra a la app. */
  const val EQUIPO_O_RUTA = 0
  /**
   * No tab uses index 3, so the later indices are not contiguous with CAJA.
   */
  const val CAJA = 1
  const val ALERTAS = 2
  const val AGENDA = 4

  /** Pestaña "Más". */
  const val MAS = 5
}
