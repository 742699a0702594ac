/*
 * Draws the visit at index as a TarjetaVisita card padded 16dp sideways inside a lazy list item.
 * Equipment to verify comes from equipoDeCliente by the visit's clientId, and Cobrar is hidden
 * when the visit's installment is in the pending-collection set. Most action handlers pair the
 * visit with one caller-owned MutableState, so selection state lives outside this composable.
 */
package com.bravirel.agent.ui.ruta

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bravirel.agent.data.EquipoSinVerificar
import com.bravirel.agent.data.RutaDelDia
import com.bravirel.agent.data.VisitaRuta

/** Contenido de cada visita de la ruta dentro de la lista. */
@Composable
fun LazyItemScope.RutaItemContent(
    index: Int,
    items: List<VisitaRuta>,
    context: Context,
    equipoDeCliente: Map<String, EquipoSinVerificar>,
    cuotasConCobroPendiente: Set<String>,
    rutaDelDia: MutableState<RutaDelDia?>,
    cobrarA: MutableState<VisitaRuta?>,
    visitaA: MutableState<VisitaRuta?>,
    gestionA: MutableState<VisitaRuta?>,
    verificarA: MutableState<EquipoSinVerificar?>,
    ubicarA: MutableState<VisitaRuta?>,
) {
    // index must be within items; an out-of-range index throws IndexOutOfBoundsException.
    val ruta = items[index]
    Box(modifier = Modifier.padding(horizontal = 16.dp), contentAlignment = Alignment.TopStart) {
        // conUbicacion is false when rutaDelDia holds null, and a visit with a null installmentId
        // never hides Cobrar.
        TarjetaVisita(
            v = ruta,
            conUbicacion = rutaDelDia.value?.conUbicacion == true,
            onCobrar = CobrarVisitaPrimera(ruta, cobrarA),
            onContexto = LlamarPrimera(ruta, context),
            onVisita = VisitaAPrimera(ruta, visitaA),
            onGestion = GestionPrimera(ruta, gestionA),
            equipoVerificar = equipoDeCliente[ruta.clientId],
            onVerificarEquipo = VerificarPrimera(verificarA),
            onUbicar = UbicarPrimera(ruta, ubicarA),
            // Cobro en cola pendiente para esta cuota: ocultar el botón Cobrar.
            ocultarCobrar = ruta.installmentId?.let { it in cuotasConCobroPendiente } == true,
        )
    }
}
