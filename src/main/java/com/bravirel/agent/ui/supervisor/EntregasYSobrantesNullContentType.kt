package com.bravirel.agent.ui.supervisor

/** contentType por defecto de los ítems: siempre null. */
internal val EntregasYSobrantesNullContentType: (Any?) -> Any? = { null }
