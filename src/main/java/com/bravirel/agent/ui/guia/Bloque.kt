package com.bravirel.agent.ui.guia

/**
 * Un bloque de contenido renderizable dentro de una sección de la guía.
 */
internal sealed interface Bloque {
  data class Texto(val t: String) : Bloque
  data class Puntos(val items: List<String>) : Bloque
  /**
   * Unlike Puntos, this block carries its own titulo, and buenas is a flag kept per block.
   */
  data class Frases(val titulo: String, val items: List<String>, val buenas: Boolean) : Bloque
  data class Fila(val izq: String, val der: String) : Bloque
}
