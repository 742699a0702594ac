package com.bravirel.agent.ui.comun

/**
 * Secciones de la pestaña "Más". Es lo que decide qué pantalla se ve sin salirse de la pestaña:
 * el menú principal o el detalle concreto elegido desde él.
 */
enum class DestinoMas {
  /**
   * MENU is the root of the tab; every other value is a detail reached from it.
   */
  MENU,
  CANDADOS,
  NIVEL,
  MI_PERFIL,
  MI_CARTERA,
  MI_CODIGO,
}
