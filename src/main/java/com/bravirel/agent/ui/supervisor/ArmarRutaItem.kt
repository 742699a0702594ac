/*
 * Draws one route-building row through FilaElegir, showing the client's position within the
 * current selection and disabled while enviando is true.
 */
package com.bravirel.agent.ui.supervisor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.bravirel.agent.data.ClienteParaRuta
import com.bravirel.agent.data.MiEquipoLogica

@Composable
internal fun LazyItemScope.ArmarRutaItem(
    items: List<ClienteParaRuta>,
    index: Int,
    seleccion: MutableState<List<String>>,
    enviando: MutableState<Boolean>,
    errorEnvio: MutableState<String?>,
) {
    val cliente = items[index]
    // Clients without a clientId draw nothing, since the selection is kept by id.
    val id = cliente.clientId ?: return
    val posicion = MiEquipoLogica.posicion(seleccion.value, id)
    val desbloqueado = !enviando.value
    // Keyed on id, so the handler survives recompositions and is rebuilt only when this row shows
    // another client.
    val alTocar = remember(id) { ArmarRutaDialogAlternarSeleccion(id, seleccion, errorEnvio) }
    FilaElegir(ruta = cliente, posicion = posicion, habilitado = desbloqueado, onClick = alTocar)
}
