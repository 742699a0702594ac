package com.bravirel.agent.data

import com.google.gson.JsonParser
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex

/**
 * Sends cobros from the local queue to the server. One mutex makes sure only one pass, normal or
 * supervisor, runs at a time.
 */
class EnviadorCobros(
    private val cola: ColaCobros,
    private val servidor: ServidorCobros,
    private val reloj: Reloj = RelojSistema,
    private val mutex: Mutex = Mutex(),
) {

    // Encola el cobro antes de cualquier red. Sin conexión se guarda sin enviar y se
    // sincroniza después; antes de guardarlo se revisan la tasa y los límites de la cola.
    suspend fun cobrar(
        d: DatosCobro,
        hayInternet: Boolean,
        topeSeg: Long = TOPE_INMEDIATO_SEG,
    ): ResultadoCobro {
        // The limits are read on every call, but they are only checked when there is no internet.
        val lim = cola.limites()
        val estimadoUsd = estimarUsd(d)

        // Sin tasa para estimar no se cobra, tampoco con conexión.
        CobrosLogica.motivoSinTasaParaGuardar(d.moneda, estimadoUsd)?.let {
            return ResultadoCobro.NoCabe(it)
        }

        if (!hayInternet) {
            // Por encima del límite: no se guarda.
            // The new cobro is checked against the user's unsent cobros, each with its estimated
            // USD from the last seen rate.
            val lima =
                CobrosLogica.motivoLimite(
                    CobrosLogica.conEstimado(cola.sinEnviarDe(d.userId)) { m -> cola.tasaVista(m) },
                    estimadoUsd,
                    lim,
                )
            if (lima != null) return ResultadoCobro.NoCabe(lima)
        }

        val cobro =
            CobroEnCola(
                llave = UUID.randomUUID().toString(),
                dueno = d.userId,
                agentId = d.agentId,
                cuotaId = d.cuotaId,
                clienteId = d.clienteId,
                cliente = d.cliente,
                cuotaNumero = d.cuotaNumero,
                monto = d.monto,
                moneda = d.moneda,
                montoUsdEstimado = estimadoUsd,
                forma = d.forma,
                referencia = d.referencia,
                cobradoAtMs = reloj.ahoraMs(),
                elapsedMs = reloj.elapsedMs(),
                tasaVista = d.tasaVista,
                lat = d.lat,
                lng = d.lng,
                estado = if (hayInternet) "enviando" else "pendiente",
                diferido = !hayInternet,
            )
        // The cobro is queued before any server call, so a crash or timeout during the send leaves
        // it in the queue instead of losing it.
        cola.agregar(cobro)

        if (!hayInternet) return ResultadoCobro.Guardado(cobro)

        return when (val u = enviarUno(cobro, topeSeg)) {
            is Uno.Asentado -> {
                // Only a final outcome removes it. Since this cobro is not diferido, no offline
                // notice is owed to the server.
                cola.quitar(cobro.llave)
                ResultadoCobro.Asentado(u.paymentId, u.reciboJson)
            }
            is Uno.Rechazado -> {
                cola.quitar(cobro.llave)
                ResultadoCobro.Rechazado(u.motivo)
            }
            else -> {
                // Quedó en cola (sin red / esperando / sesión). No se pierde nunca.
                val diferido = cola.actualizar(cobro.llave) { it.copy(diferido = true) }
                ResultadoCobro.Guardado(diferido ?: cobro)
            }
        }
    }

    // USD se toma tal cual. Otra divisa se estima con la tasa vista; sin tasa válida queda null.
    private fun estimarUsd(d: DatosCobro): Double? =
        if ("USD".equals(d.moneda, ignoreCase = true)) {
            d.monto
        } else {
            val tasa = d.tasaVista
            // A zero, negative or missing rate gives null, which avoids dividing by zero. For
            // example, monto 3650 with tasa 36.5 estimates 100.0 USD.
            if (tasa != null && tasa > 0) d.monto / tasa else null
        }

    // Despacha uno a la vez los pendientes del usuario cuyo turno llegó (o todos si se fuerza).
    // mutex.tryLock evita que dos lados despachen a la vez.
    suspend fun enviar(
        userId: String,
        forzar: Boolean,
    ): ResumenEnvio {
        // tryLock does not wait. A second caller returns ocupado at once, and unlock in finally
        // only runs for the caller that got the lock.
        if (!mutex.tryLock()) {
            return ResumenEnvio(ocupado = true)
        }
        cola.enviando.value = true

        var enviados = 0
        var rechazados = 0
        var sinRed = false
        var sesionVencida = false
        val tocados = mutableSetOf<String>()
        var seguidosSinRed = 0
        try {
            for (c in cola.deUsuario(userId)) {
                // Only pendiente cobros are sent. Those whose next attempt is still in the future
                // are skipped unless forzar is set.
                if (c.estado != "pendiente" || (!forzar && c.proximoIntentoMs > reloj.ahoraMs())) continue
                tocados += c.llave
                when (val u = enviarUno(c, null)) {
                    is Uno.Asentado -> {
                        enviados++
                        seguidosSinRed = 0
                    }
                    is Uno.Rechazado -> {
                        rechazados++
                        seguidosSinRed = 0
                    }
                    is Uno.Espera -> {
                        if (u.sinRed) sinRed = true
                        if (u.sesionVencida) sesionVencida = true
                        seguidosSinRed++
                    }
                }
                // Stops early on no network or an expired session. It also stops after three
                // Espera results in a row, even when neither flag is set, so a failing server is
                // not hit with the whole queue.
                if (sinRed || sesionVencida || seguidosSinRed >= 3) break
            }

            // Con red y sesión, avisa al servidor el resultado de los cobros diferidos que no
            // se tocaron en esta pasada. Sin red o sin sesión se corta y queda para después.
            if (!sinRed && !sesionVencida) {
                for (c in cola.deUsuario(userId)) {
                    // Cobros touched in the first loop are skipped here because enviarUnoInterno
                    // already tried to notify the server about deferred ones it settled or
                    // rejected. A failed notice keeps its flag false and is retried in a later
                    // pass.
                    if (c.llave in tocados) continue
                    val a = avisarPendientes(c)
                    if (a == Aviso.SIN_RED) {
                        sinRed = true
                        break
                    }
                    if (a == Aviso.SESION) {
                        sesionVencida = true
                        break
                    }
                }
            }

            // Pruning runs after both passes, so cobros are only pruned once their notices have
            // been attempted.
            cola.podar()
            return ResumenEnvio(enviados, rechazados, sinRed, sesionVencida)
        } finally {
            // Se avisa una sola vez al cerrar la pasada, no por cada éxito.
            if (enviados > 0) {
                // This sits in finally, so the count is published even if a later step throws.
                cola.recienEnviados.value = EnviadosRecientes(enviados, reloj.ahoraMs())
            }
            cola.enviando.value = false
            mutex.unlock()
        }
    }

    // Manda los cobros guardados de otras cuentas con el RPC del supervisor. Nunca toca los
    // propios (dueño == miId) ni los que no tienen agente o cuota.
    suspend fun enviarDeOtraCuenta(miId: String): ResumenEnvioSupervisor {
        if (!mutex.tryLock()) {
            return ResumenEnvioSupervisor(ocupado = true)
        }
        try {
            var enviados = 0
            var pendientes = 0
            var sinRed = false
            var sesionVencida = false
            var funcionAusente = false
            var ultimoMotivo: String? = null

            // Walks a snapshot of all items. Updates made inside the loop do not change the
            // iteration.
            for (c in cola.items.value) {
                if (c.dueno == miId || !CobrosLogica.estaSinEnviar(c)) continue
                val destino = c.agentId
                if (destino.isNullOrBlank()) continue
                val cuota = c.cuotaId
                if (cuota.isNullOrBlank()) continue

                // The supervisor call has no time limit.
                val rpc = servidor.llamar("rpc_supervisor_enviar_cobro_guardado", payloadSupervisor(c), null)
                when (val v = CobrosLogica.clasificar(rpc)) {
                    is Veredicto.Ok -> {
                        val paymentId = extraerPaymentId(v.cuerpo)
                        cola.actualizar(c.llave) {
                            it.copy(
                                estado = "enviado", paymentId = paymentId,
                                terminadoMs = reloj.ahoraMs(), asentadoAvisado = true, motivo = null,
                            )
                        }
                        enviados++
                    }
                    is Veredicto.FuncionNoExiste -> { funcionAusente = true }
                    is Veredicto.SesionVencida -> { sesionVencida = true }
                    is Veredicto.SinRed -> { sinRed = true }
                    is Veredicto.Rechazo -> {
                        // El servidor no acepta. Se queda pendiente para no perder el dinero.
                        cola.actualizar(c.llave) { it.copy(estado = "pendiente", motivo = v.motivo) }
                        // A rejection from the supervisor RPC leaves the cobro pendiente rather
                        // than rechazado, so it stays unsent and is retried later.
                        pendientes++; ultimoMotivo = v.motivo
                    }
                    is Veredicto.Reintentar -> { pendientes++; ultimoMotivo = v.motivo }
                    is Veredicto.Esperar -> { pendientes++; ultimoMotivo = v.motivo }
                }
                // These three conditions would fail the same way for every remaining cobro, so the
                // loop stops.
                if (funcionAusente || sinRed || sesionVencida) break
            }

            return ResumenEnvioSupervisor(
                enviados = enviados, noAceptados = pendientes, sinRed = sinRed,
                sesionVencida = sesionVencida, funcionAusente = funcionAusente,
                motivo = ultimoMotivo,
            )
        } finally {
            mutex.unlock()
        }
    }

    // ---- adentro ----

    // Corre en NonCancellable para que una cancelación no deje el cobro colgado en 'enviando'.
    private suspend fun enviarUno(
        c0: CobroEnCola,
        topeSeg: Long?,
    ): Uno =
        withContext(NonCancellable) {
            try {
                enviarUnoInterno(c0, topeSeg)
            } catch (e: Exception) {
                // Un fallo inesperado devuelve el cobro a 'pendiente' con el motivo del error.
                val siguiente = c0.intentos + 1
                // The count comes from c0, the same value the inner call used. The attempt is
                // counted once even if the failure happened after the cobro was marked enviando.
                volverAPendiente(c0, "Falló algo inesperado: ${e.message ?: e.javaClass.simpleName}", siguiente)
                Uno.Espera(motivo = "inesperado")
            }
        }

    private suspend fun enviarUnoInterno(
        c0: CobroEnCola,
        topeSeg: Long?,
    ): Uno {
        // El intento cuenta antes de enviar y el cobro queda marcado "enviando".
        val siguiente = c0.intentos + 1
        // If the cobro is no longer in the queue, nothing is sent and the caller gets an Espera.
        var c =
            cola.actualizar(c0.llave) {
                it.copy(estado = "enviando", intentos = siguiente)
            } ?: return Uno.Espera(motivo = "ya no está")

        // ¿Se movió el reloj del celular? Lo decide CobrosLogica y se guarda si cambió.
        val relojMovido =
            CobrosLogica.relojMovido(
                c,
                reloj.ahoraMs(),
                reloj.elapsedMs(),
                cola.limites().toleranciaRelojMin ?: CobrosLogica.TOLERANCIA_RELOJ_MIN_PRUDENCIA,
            )
        // The clock flag is written only when it changes.
        if (relojMovido != c.relojMovido) cola.actualizar(c.llave) { it.copy(relojMovido = relojMovido) }?.let { c = it }

        // Un cobro guardado sin conexión se anota primero en el servidor.
        if (c.diferido && !c.anotado) {
            when (val a = CobrosLogica.clasificar(servidor.llamar("rpc_cobro_sin_conexion_anotar", payloadAnotar(c), topeSeg))) {
                is Veredicto.SinRed -> {
                    volverAPendiente(c, "Sin conexión con el servidor", siguiente)
                    return Uno.Espera(motivo = "sin red", sinRed = true)
                }
                is Veredicto.SesionVencida -> {
                    // A wait of zero makes the cobro due again as soon as the session is renewed.
                    volverAPendiente(c, "Vuelve a iniciar sesión para enviarlo", siguiente, espera = 0)
                    return Uno.Espera(motivo = "sesión", sesionVencida = true)
                }
                is Veredicto.Ok -> {
                    val (anotado, estado) = leerAnotacion(a.cuerpo)
                    // The cobro is marked annotated only when the body has ok = true. Otherwise
                    // the annotation is tried again on the next attempt.
                    if (anotado) cola.actualizar(c.llave) { it.copy(anotado = true, revisar = estado == "por_revisar") }?.let { c = it }
                }
                else -> Unit // otro veredicto: sigue al cobro
            }
        }

        val r = servidor.llamar("rpc_record_payment", payloadCobro(c), topeSeg)
        return when (val v = CobrosLogica.clasificar(r, siguiente <= 3)) {
            is Veredicto.Ok -> {
                val paymentId = extraerPaymentId(v.cuerpo)
                // Con el payment_id busca el recibo. Mejor esfuerzo: si falla, queda null.
                var reciboJson: String? = null
                var recibo: String? = null
                if (paymentId != null) {
                    // Fetching the receipt does not change the outcome. The payment stays settled
                    // even if the receipt call fails.
                    val rv = CobrosLogica.clasificar(
                        servidor.llamar("rpc_recibo_pago", mapOf("p_payment_id" to paymentId), topeSeg),
                    )
                    if (rv is Veredicto.Ok) {
                        reciboJson = rv.cuerpo
                        recibo = leerNumeroDeRecibo(rv.cuerpo)
                    }
                }
                // If the cobro was removed meanwhile, the local copy is kept so the notice and
                // result can still be built.
                c = cola.actualizar(c.llave) { it.copy(estado = "enviado", motivo = null, paymentId = paymentId, recibo = recibo, terminadoMs = reloj.ahoraMs()) } ?: c
                // Notice errors are ignored here. If the notice fails, asentadoAvisado stays false
                // and avisarPendientes retries it on a later pass.
                if (c.diferido) avisarAsentado(c)
                Uno.Asentado(paymentId, reciboJson)
            }
            is Veredicto.Rechazo -> {
                c = cola.actualizar(c.llave) { it.copy(estado = "rechazado", motivo = v.motivo, terminadoMs = reloj.ahoraMs()) } ?: c
                if (c.diferido) avisarRechazo(c)
                Uno.Rechazado(v.motivo)
            }
            is Veredicto.SinRed -> { volverAPendiente(c, "Sin conexión con el servidor", siguiente); Uno.Espera(motivo = "sin red", sinRed = true) }
            is Veredicto.SesionVencida -> { volverAPendiente(c, "Vuelve a iniciar sesión para enviarlo", siguiente, espera = 0); Uno.Espera(motivo = "sesión", sesionVencida = true) }
            is Veredicto.Esperar -> { volverAPendiente(c, v.motivo, siguiente, espera = ESPERA_LARGA_MS); Uno.Espera(motivo = v.motivo) }
            // La función no existe en el servidor: el cobro vuelve a la cola con un motivo
            // claro para la oficina, distinto de un fallo de conexión.
            is Veredicto.FuncionNoExiste -> {
                volverAPendiente(c, "Al servidor le falta una actualización. Avísale a la oficina.", siguiente)
                Uno.Espera(motivo = "función ausente")
            }
            is Veredicto.Reintentar -> { volverAPendiente(c, v.motivo, siguiente); Uno.Espera(motivo = v.motivo) }
        }
    }

    private fun volverAPendiente(
        c: CobroEnCola,
        motivo: String,
        intentos: Int,
        espera: Long = CobrosLogica.esperaMs(intentos),
    ) {
        cola.actualizar(c.llave) {
            // The cobro is due again at now + espera. enviar skips it until then unless forzar is
            // set.
            it.copy(estado = "pendiente", motivo = motivo, intentos = intentos, proximoIntentoMs = reloj.ahoraMs() + espera)
        }
    }

    /**
     * The result of one send attempt. Espera carries flags telling the caller whether to stop the
     * pass.
     */
    private sealed class Uno {
        data class Asentado(val paymentId: String?, val reciboJson: String?) : Uno()
        data class Rechazado(val motivo: String) : Uno()
        data class Espera(val motivo: String, val sinRed: Boolean = false, val sesionVencida: Boolean = false) : Uno()
    }

    // Resultado de avisar al servidor el estado final de un cobro diferido.
    private enum class Aviso { HECHO, SIN_RED, SESION }

    // Solo los cobros diferidos ya enviados o rechazados y aún sin avisar generan un aviso.
    private suspend fun avisarPendientes(c: CobroEnCola): Aviso {
        if (!c.diferido) return Aviso.HECHO
        if (c.estado == "enviado" && !c.asentadoAvisado) return avisarAsentado(c)
        if (c.estado == "rechazado" && !c.rechazoAvisado) return avisarRechazo(c)
        return Aviso.HECHO
    }

    private suspend fun avisarAsentado(c: CobroEnCola): Aviso {
        // Without a paymentId there is nothing to send, so it is marked notified without calling
        // the server.
        val paymentId = c.paymentId ?: run {
            cola.actualizar(c.llave) { it.copy(asentadoAvisado = true) }
            return Aviso.HECHO
        }
        val params = mapOf("p_idempotency_key" to c.llave, "p_payment_id" to paymentId)
        val r = servidor.llamar("rpc_cobro_sin_conexion_asentado", params, null)
        return resolverAviso(c, CobrosLogica.clasificar(r)) { it.copy(asentadoAvisado = true) }
    }

    private suspend fun avisarRechazo(c: CobroEnCola): Aviso {
        val params = mapOf(
            "p_idempotency_key" to c.llave,
            "p_motivo" to (c.motivo ?: "El servidor no aceptó este cobro."),
        )
        val r = servidor.llamar("rpc_cobro_sin_conexion_rechazado", params, null)
        return resolverAviso(c, CobrosLogica.clasificar(r)) { it.copy(rechazoAvisado = true) }
    }

    // Un veredicto definitivo cierra con `marcar`; SIN_RED / SESION se devuelven sin marcar;
    // Reintentar / Esperar cuentan el intento y, al llegar al tope, se rinden marcándolo.
    private fun resolverAviso(
        c: CobroEnCola,
        v: Veredicto,
        marcar: (CobroEnCola) -> CobroEnCola,
    ): Aviso = when (v) {
        is Veredicto.SesionVencida -> Aviso.SESION
        is Veredicto.SinRed -> Aviso.SIN_RED
        is Veredicto.Reintentar, is Veredicto.Esperar -> {
            val siguiente = c.avisoIntentos + 1
            cola.actualizar(c.llave) { base ->
                (if (siguiente >= MAX_INTENTOS_AVISO) marcar(base) else base).copy(avisoIntentos = siguiente)
            }
            Aviso.HECHO
        }
        else -> {
            cola.actualizar(c.llave) { marcar(it) }
            Aviso.HECHO
        }
    }

    companion object {
        const val TOPE_INMEDIATO_SEG = 12L // tope del envío inmediato al cobrar
        /**
         * That is 15 × 60 000 = 900 000 ms.
         */
        const val ESPERA_LARGA_MS = 15L * 60_000L // espera tras un Veredicto.Esperar
        const val MAX_INTENTOS_AVISO = 5 // intentos de aviso antes de rendirse

        /**
         * ISO-8601 in UTC; for example, 0 gives "1970-01-01T00:00:00Z".
         */
        fun iso(ms: Long): String = Instant.ofEpochMilli(ms).toString()

        // Payload del supervisor: el mismo cobro, con el agente destino.
        fun payloadSupervisor(c: CobroEnCola): Map<String, Any?> =
            mapOf(
                "p_idempotency_key" to c.llave,
                "p_agent_id" to c.agentId,
                "p_installment_id" to c.cuotaId,
                "p_monto" to c.monto,
                "p_moneda" to c.moneda,
                "p_forma" to c.forma,
                "p_referencia" to (c.referencia ?: ""),
                "p_cobrado_at" to iso(c.cobradoAtMs),
                "p_tasa_vista" to c.tasaVista,
                "p_lat" to c.lat,
                "p_lng" to c.lng,
            )

        // Payload para anotar un cobro guardado sin conexión.
        fun payloadAnotar(c: CobroEnCola): Map<String, Any?> =
            mapOf(
                "p_idempotency_key" to c.llave,
                "p_installment_id" to c.cuotaId,
                "p_monto" to c.monto,
                "p_moneda" to c.moneda,
                "p_forma" to c.forma,
                "p_referencia" to (c.referencia ?: ""),
                "p_cobrado_at" to iso(c.cobradoAtMs),
                "p_tasa_vista" to c.tasaVista,
                "p_lat" to c.lat,
                "p_lng" to c.lng,
            )

        // El cobro de verdad. Reusa la misma llave del cobro en cola en cada reintento.
        fun payloadCobro(c: CobroEnCola): RecordPaymentParams {
            val cuota = c.cuotaId ?: ""
            val agent = c.agentId ?: ""
            // USD always goes with rate 1.0. Another currency with no tasaVista is also sent with
            // 1.0.
            val tasa = if ("USD".equals(c.moneda, true)) 1.0 else (c.tasaVista ?: 1.0)
            val forma = c.forma ?: "cash"
            return RecordPaymentParams(
                cuota, agent, c.monto, tasa, forma, c.referencia, c.llave, c.moneda ?: "USD",
            )
        }

        fun extraerPaymentId(cuerpo: String): String? = try {
            val el = JsonParser.parseString(cuerpo)
            when {
                // Lookup order is payment_id, then id, then a bare primitive body. A non-primitive
                // value makes asString throw, which ends as null.
                el.isJsonObject && el.asJsonObject.has("payment_id") -> el.asJsonObject["payment_id"].asString
                el.isJsonObject && el.asJsonObject.has("id") -> el.asJsonObject["id"].asString
                el.isJsonPrimitive -> el.asString
                else -> null
            }
        } catch (_: Exception) {
            null
        }

        // El número de recibo de un rpc_recibo_pago; ante cualquier forma inesperada, null.
        fun leerNumeroDeRecibo(cuerpo: String): String? = try {
            // A body that is not an object, or has no numero field, yields null.
            JsonParser.parseString(cuerpo).asJsonObject.get("numero")
                ?.takeIf { it.isJsonPrimitive }?.asString
        } catch (_: Exception) {
            null
        }

        // Lo que devuelve la anotación: (anotado, estado).
        fun leerAnotacion(cuerpo: String): Pair<Boolean, String?> =
            try {
                // A body that is not a JSON object throws and yields (false, null).
                val o = JsonParser.parseString(cuerpo).asJsonObject
                val anotado = o.get("ok")?.let { it.isJsonPrimitive && it.asBoolean } ?: false
                val estado = o.get("estado")?.takeIf { it.isJsonPrimitive }?.asString
                anotado to estado
            } catch (_: Exception) {
                false to null
            }
    }
}
