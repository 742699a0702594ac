/*
 * Renders one entry of a lazy list of route visits. For the given index it reads the VisitaRuta
 * and builds click callbacks that write the visit, or its equipment, into MutableState holders
 * owned by the caller. It also derives a location flag and a pending-charge flag, then hands
 * everything to TarjetaVisita. Callback objects live in the composer's remembered slots and are
 * rebuilt only when their inputs change. Every startReplaceableGroup must be matched by
 * endReplaceableGroup in the same order on each pass so remembered values stay aligned with their
 * slots.
 */
package com.bravirel.agent.ui.ruta

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.bravirel.agent.data.EquipoSinVerificar
import com.bravirel.agent.data.RutaDelDia
import com.bravirel.agent.data.VisitaRuta

/**
 * The list supplies an item scope and an index. items is read by that index, the two lookups set
 * the card flags, and the MutableState holders are only handed to action objects, except
 * rutaDelegate, which is read.
 */
class RutaScreenItemContent(
  private val items: List<VisitaRuta>,
  private val context: Context,
  private val equipoDeCliente: Map<String, EquipoSinVerificar>,
  private val cuotasConCobroPendiente: Set<String>,
  private val rutaDelegate: MutableState<RutaDelDia?>,
  private val cobrarADelegate: MutableState<VisitaRuta?>,
  private val visitaADelegate: MutableState<VisitaRuta?>,
  private val gestionADelegate: MutableState<VisitaRuta?>,
  private val verificarADelegate: MutableState<EquipoSinVerificar?>,
  private val ubicarADelegate: MutableState<VisitaRuta?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  public override operator fun invoke(
    item: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    sourceInformation(composer, "C148@6730L22:LazyDsl.kt#428nma")
    var dirty = changed
    // When the caller has not already reported whether item or index changed, the composer is
    // asked and the answer is recorded in dirty; the skip check below relies on these bits.
    if (changed and 14 == 0) dirty = dirty or if (composer.changed(item)) 4 else 2
    if (changed and 112 == 0) dirty = dirty or if (composer.changed(index)) 32 else 16
    // Nothing changed since the last composition: skip this item
    if (dirty and 731 == 146 && composer.skipping) {
      composer.skipToGroupEnd()
      return
    }
    if (isTraceInProgress()) {
      traceEventStart(-632812321, dirty, -1,
          "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)")
    }
    // index comes from the lazy list, so it should lie within items; an out-of-range index throws.
    val visita: VisitaRuta = items.get(index)
    composer.startReplaceableGroup(-207392165)
    sourceInformation(composer,
        "C*586@30493L15,587@30553L218,592@30816L15,593@30877L16,595@31027L19,596@31091L15,583@30317L934:RutaScreen.kt#i4r6k2")
    // False when there is no route yet or conUbicacion is null or false.
    val tieneUbicacion = rutaDelegate.value?.conUbicacion == true

    composer.startReplaceableGroup(-1633490746)
    sourceInformation(composer, "CC(remember):RutaScreen.kt#9igjgp")
    // A changed visit forces a new CobrarAction, so the callback never writes a previous row's
    // visit into cobrarADelegate.
    val cobrarChanged = composer.changed(visita)
    var alCobrar = composer.rememberedValue()
    if (cobrarChanged || alCobrar === Composer.Empty) {
      alCobrar = CobrarAction(visita, cobrarADelegate)
      composer.updateRememberedValue(alCobrar)
    }
    composer.endReplaceableGroup()

    composer.startReplaceableGroup(-1633490746)
    sourceInformation(composer, "CC(remember):RutaScreen.kt#9igjgp")
    // This callback also captures context, so a different Context instance rebuilds it;
    // changedInstance compares by identity.
    val visitarChanged = composer.changed(visita) or composer.changedInstance(context)
    var alVisitar = composer.rememberedValue()
    if (visitarChanged || alVisitar === Composer.Empty) {
      alVisitar = ContextAction(visita, context)
      composer.updateRememberedValue(alVisitar)
    }
    composer.endReplaceableGroup()

    composer.startReplaceableGroup(-1633490746)
    sourceInformation(composer, "CC(remember):RutaScreen.kt#9igjgp")
    val reportarChanged = composer.changed(visita)
    var alReportar = composer.rememberedValue()
    if (reportarChanged || alReportar === Composer.Empty) {
      alReportar = VisitaAction(visita, visitaADelegate)
      composer.updateRememberedValue(alReportar)
    }
    composer.endReplaceableGroup()

    composer.startReplaceableGroup(-1633490746)
    sourceInformation(composer, "CC(remember):RutaScreen.kt#9igjgp")
    val compromisosChanged = composer.changed(visita)
    var alVerCompromisos = composer.rememberedValue()
    if (compromisosChanged || alVerCompromisos === Composer.Empty) {
      alVerCompromisos = GestionAction(visita, gestionADelegate)
      composer.updateRememberedValue(alVerCompromisos)
    }
    composer.endReplaceableGroup()

    // Null when the client has no entry in the map; TarjetaVisita then receives null.
    val equipoSinVerificar = equipoDeCliente.get(visita.clientId)

    composer.startReplaceableGroup(5004770)
    sourceInformation(composer, "CC(remember):RutaScreen.kt#9igjgp")
    var alVerificarEquipo = composer.rememberedValue()
    // Built once and never rebuilt, since it captures only verificarADelegate; the equipment to
    // verify arrives as the call argument.
    if (alVerificarEquipo === Composer.Empty) {
      alVerificarEquipo = VerificarAction(verificarADelegate)
      composer.updateRememberedValue(alVerificarEquipo)
    }
    composer.endReplaceableGroup()

    composer.startReplaceableGroup(-1633490746)
    sourceInformation(composer, "CC(remember):RutaScreen.kt#9igjgp")
    val ubicarChanged = composer.changed(visita)
    var alUbicar = composer.rememberedValue()
    if (ubicarChanged || alUbicar === Composer.Empty) {
      alUbicar = UbicarAction(visita, ubicarADelegate)
      composer.updateRememberedValue(alUbicar)
    }
    composer.endReplaceableGroup()

    // The last flag is true only for a visit whose installmentId is in cuotasConCobroPendiente.
    // For example, installmentId "c1" with the set {"c1"} gives true, while a null installmentId
    // gives false without a lookup.
    TarjetaVisita(
        visita,
        tieneUbicacion,
        alCobrar as Function0<Unit>,
        alVisitar as Function0<Unit>,
        alReportar as Function0<Unit>,
        alVerCompromisos as Function0<Unit>,
        equipoSinVerificar,
        alVerificarEquipo as Function1<EquipoSinVerificar, Unit>,
        alUbicar as Function0<Unit>,
        (visita.installmentId != null && cuotasConCobroPendiente.contains(visita.installmentId)),
        composer,
        12582912,
        0
    )
    // Closes the group opened before the callbacks were built.
    composer.endReplaceableGroup()
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
