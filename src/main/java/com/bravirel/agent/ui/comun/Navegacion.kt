package com.bravirel.agent.ui.comun

/**
 * Reglas de a dónde vuelve cada pantalla y qué pestaña queda marcada, como funciones puras. El
 * punto de partida ([origen]) decide a dónde regresar y qué pestaña resaltar; `null` significa que
 * no hay pestaña de origen.
 *
 * Los índices de pestaña son los de [Pestanas].
 */
object Navegacion {

  /** La bandeja que muestra la ruta o el equipo, según quién entra. */
  const val PESTANA_AL_ENTRAR = 0

  /**
   * El índice de bandeja al que se vuelve. `null` significa que no hay pestaña de origen → se vuelve
   * a Más.
   */
  fun pestanaAlVolver(origen: Int?): Int = origen ?: Pestanas.MAS

  /**
   * El título de la flecha de vuelta: "Mi ruta" si se entró desde la pestaña inicial, "Más" en
   * cualquier otro caso (también sin origen).
   */
  fun tituloDeVuelta(origen: Int?): String = when (origen) {
    // This branch gives the same text as else. Only origen 0 yields "Mi ruta", e.g. origen 1 →
    // "Más".
    null -> "Más"
    // PESTANA_AL_ENTRAR and Pestanas.EQUIPO_O_RUTA are both 0; changing one without the other
    // breaks this branch.
    PESTANA_AL_ENTRAR -> "Mi ruta"
    else -> "Más"
  }

  /**
   * El índice de pestaña que debe quedar resaltado en la barra inferior. Si la pantalla actual es
   * "Más" y hay origen, se resalta la pestaña de origen; si no, la actual.
   */
  fun pestanaMarcada(actual: Int, origen: Int?): Int = if (actual == Pestanas.MAS && origen != null) origen else actual
}
