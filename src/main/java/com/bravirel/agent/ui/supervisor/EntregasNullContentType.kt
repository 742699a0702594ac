package com.bravirel.agent.ui.supervisor

/** Tipo de contenido por defecto: null para cada item. */
private val EntregasNullContentType: (Any) -> Any? = { null }
