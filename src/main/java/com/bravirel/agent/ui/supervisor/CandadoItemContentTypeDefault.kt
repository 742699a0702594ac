package com.bravirel.agent.ui.supervisor

import com.bravirel.agent.data.CandadoPendiente

// Tipo de contenido por defecto de cada candado: ninguno.
internal val CandadoItemContentTypeDefault: (CandadoPendiente) -> Any? = { null }
